/*
 * Checks JsonStructureChecker's profiles at their edges: a byte-size bound for the small, medium
 * and default profiles, and member-count bounds for the default, small and bulk profiles. Only a
 * single object with distinct, unescaped keys and shallow nesting passes.
 */
package ble.session

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** violates*JsonLimits answer true when the text breaks the rules. */
class JsonStructureCheckerTest {
  private val checker = JsonStructureChecker.INSTANCE

  /** One object of exactly [bytes] bytes. */
  private fun sized(bytes: Int) = "{\"a\":\"" + "x".repeat(bytes - 8) + "\"}"

  /**
   * members(3) gives {"k0":0,"k1":0,"k2":0}, so only the count of members grows.
   */
  private fun members(count: Int) = (0 until count).joinToString(",", "{", "}") { "\"k$it\":0" }

  @Test
  fun eachProfileHasItsOwnLimits() {
    // Each pair straddles a bound: the first size passes and one byte more fails, so every limit
    // is inclusive.
    assertFalse(checker.violatesSmallJsonLimits(sized(131072)))
    assertTrue(checker.violatesSmallJsonLimits(sized(131073)))
    assertFalse(checker.violatesMediumJsonLimits(sized(262144)))
    assertTrue(checker.violatesMediumJsonLimits(sized(262145)))
    assertFalse(checker.violatesJsonLimits(sized(2100000)))
    assertTrue(checker.violatesJsonLimits(sized(2100001)))
    // 4096 members pass the small profile and 4097 fail the default one, while bulk allows 4097
    // and refuses 131073.
    assertFalse(checker.violatesSmallJsonLimits(members(4096)))
    assertTrue(checker.violatesJsonLimits(members(4097)))
    assertFalse(checker.violatesBulkJsonLimits(members(4097)))
    assertTrue(checker.violatesBulkJsonLimits(members(131073)))
  }

  @Test
  fun onlyOneObjectWithDistinctPlainKeysPasses() {
    // This passes even though "a" appears in two objects, because keys only need to be distinct
    // within one object, and the escape sits in a value.
    assertFalse(checker.violatesSmallJsonLimits("{\"a\":1,\"nested\":{\"a\":[2,{}]},\"value\":\"\\\\u0061\"}"))
    // In order, these fail for: a duplicate key, an escape inside a key, two top-level values, a
    // top-level array, trailing text, a raw control character, a mismatched bracket, and arrays
    // nested 64 deep.
    listOf(
      "{\"a\":1,\"a\":2}",
      "{\"\\u0061\":1}",
      "{\"a\":1}{\"b\":2}",
      "[{\"a\":1}]",
      "{\"a\":1} x",
      "{\"a\":\"\u0001\"}",
      "{\"a\":1]",
      "{\"a\":" + "[".repeat(64) + "0" + "]".repeat(64) + "}",
    ).forEach { assertTrue(it, checker.violatesSmallJsonLimits(it)) }
  }
}
