/*
 * A function object that returns the reflected KType of Double.
 */
package expo.modules.daglyhomesynctransport

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleTypeSupplier : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
