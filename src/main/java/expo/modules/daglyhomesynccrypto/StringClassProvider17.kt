/*
 * invoke returns the KType for String; the nullable String? form is never produced.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider17 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
