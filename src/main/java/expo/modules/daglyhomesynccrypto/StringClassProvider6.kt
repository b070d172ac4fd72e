/*
 * The object's invoke method returns the KType of String, with nullability left unmarked.
 */
package expo.modules.daglyhomesynccrypto

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassProvider6 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
