/*
 * Singleton with no fields; invoke answers with the reflection type of non-null String.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider4 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
