/*
 * Exposes a Comparator over raw objects, casting each one to a Map.Entry with a BigInteger value.
 */
package expo.modules.daglyhomesynctransport

import java.math.BigInteger
import java.util.Comparator

// Orders map entries by descending BigInteger value.
internal class BigIntegerEntryComparator : Comparator<Any> {
  @Suppress("UNCHECKED_CAST")
  override fun compare(first: Any, second: Any): Int {
    val firstEntry = first as Map.Entry<*, BigInteger>
    val secondEntry = second as Map.Entry<*, BigInteger>
    // The arguments are swapped, so values 3 and 7 give a positive result and 7 sorts first.
    return compareValues(secondEntry.value, firstEntry.value)
  }
}
