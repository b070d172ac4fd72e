/*
 * Each invocation computes typeOf<String>(), giving the KType of String without a nullable mark.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider19 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
