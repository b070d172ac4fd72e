package ble.session

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** isValid*Json answer true when the text breaks the rules. */
class JsonStructureCheckerTest {
  private val checker = JsonStructureChecker.INSTANCE

  /** One object of exactly [bytes] bytes. */
  private fun sized(bytes: Int) = "{\"a\":\"" + "x".repeat(bytes - 8) + "\"}"

  private fun members(count: Int) = (0 until count).joinToString(",", "{", "}") { "\"k$it\":0" }

  @Test
  fun eachProfileHasItsOwnLimits() {
    assertFalse(checker.isValidSmallJson(sized(131072)))
    assertTrue(checker.isValidSmallJson(sized(131073)))
    assertFalse(checker.isValidMediumJson(sized(262144)))
    assertTrue(checker.isValidMediumJson(sized(262145)))
    assertFalse(checker.isValidJson(sized(2100000)))
    assertTrue(checker.isValidJson(sized(2100001)))
    assertFalse(checker.isValidSmallJson(members(4096)))
    assertTrue(checker.isValidJson(members(4097)))
    assertFalse(checker.isValidBulkJson(members(4097)))
    assertTrue(checker.isValidBulkJson(members(131073)))
  }

  @Test
  fun onlyOneObjectWithDistinctPlainKeysPasses() {
    assertFalse(checker.isValidSmallJson("{\"a\":1,\"nested\":{\"a\":[2,{}]},\"value\":\"\\\\u0061\"}"))
    listOf(
      "{\"a\":1,\"a\":2}",
      "{\"\\u0061\":1}",
      "{\"a\":1}{\"b\":2}",
      "[{\"a\":1}]",
      "{\"a\":1} x",
      "{\"a\":\"\u0001\"}",
      "{\"a\":1]",
      "{\"a\":" + "[".repeat(64) + "0" + "]".repeat(64) + "}",
    ).forEach { assertTrue(it, checker.isValidSmallJson(it)) }
  }
}
