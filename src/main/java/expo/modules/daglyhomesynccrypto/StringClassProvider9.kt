/*
 * A stateless Function0 whose invoke returns the KType for the non-nullable String type.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider9 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
