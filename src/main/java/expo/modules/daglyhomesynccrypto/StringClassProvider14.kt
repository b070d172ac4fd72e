/*
 * Calling invoke on this object returns typeOf<String>(), a KType without nullability.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider14 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
