/*
 * Zero-argument function object whose invoke result is typeOf<String>(), the non-nullable String
 * KType.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider5 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
