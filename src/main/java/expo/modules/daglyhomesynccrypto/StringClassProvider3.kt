/*
 * invoke on this Function0 object returns the KType describing a plain non-nullable String.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider3 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
