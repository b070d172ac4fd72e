/*
 * Function0 implementation that takes no arguments and returns the KType for non-nullable String.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider20 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
