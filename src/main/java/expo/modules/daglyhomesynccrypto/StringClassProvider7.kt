/*
 * Shared Function0 instance that returns the KType for non-null String on each invoke.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider7 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
