/*
 * Stateless object: each call to invoke yields typeOf<String>(), the non-nullable String KType.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider10 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
