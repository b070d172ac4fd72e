/*
 * Function0 singleton that answers every invoke with the KType describing a non-null String.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider13 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
