/*
 * A function object that returns the reflected KType of String.
 */
package expo.modules.daglyhomesynctransport

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeSupplier23 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
