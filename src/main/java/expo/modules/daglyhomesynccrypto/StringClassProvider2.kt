/*
 * The singleton's only behaviour is that invoke returns the reflected KType of non-null String.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider2 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
