/*
 * Stateless provider; invoke hands back typeOf<String>(), which describes a non-null String.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider21 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
