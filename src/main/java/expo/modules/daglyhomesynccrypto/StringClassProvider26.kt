/*
 * Provides the non-null String KType each time invoke runs, and stores no state between calls.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider26 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
