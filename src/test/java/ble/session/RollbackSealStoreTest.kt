/*
 * Tests RollbackSealStore as a compare-and-advance register holding one record hash per seal
 * alias. An advance names the predecessor it expects, absent or a hash, and the next hash, and it
 * succeeds only if the predecessor matches what is stored. Repeating a request exactly returns the
 * stored answer. Reusing a request id with different content quarantines the seal, after which
 * reads and advances report integrity_failure. Each test sets seal first so that it gets its own
 * alias.
 */
package ble.session

import example.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RollbackSealStoreTest {
  private val host = Host.start()
  private val store = RollbackSealStore(RuntimeEnvironment.getApplication())

  @After fun stop() = host.destroy()

  /**
   * hash(n) is 32 bytes all equal to n in base64url, so hash(1) and hash(2) are distinct.
   */
  private fun hash(value: Int) = PossessionKeys.base64Url(ByteArray(32) { value.toByte() })

  // Quarantine outlives a test in this process, so each test takes its own seal.
  private var seal = ""

  /**
   * An id or seal digit is repeated 64 times: id 4 gives "request_" and 64 fours, and seal "3"
   * gives "seal_" and 64 threes.
   */
  private fun request(id: Int) = JSONObject().put("version", 1).put("requestId", "request_" + id.toString().repeat(64))
    .put("homeId", "home_" + "1".repeat(64)).put("authorityRealmId", "realm_" + "2".repeat(64)).put("sealAlias", "seal_" + seal.repeat(64))

  /**
   * A null predecessor becomes {"state":"absent"}; otherwise the expected hash is sent as present.
   */
  private fun advance(id: Int, predecessor: String?, next: String) = store.advanceSealAsync(PossessionKeys.canonicalJson(request(id)
    .put("predecessorSeal", if (predecessor == null) JSONObject().put("state", "absent") else JSONObject().put("state", "present").put("recordHashBase64Url", predecessor))
    .put("nextRecordHashBase64Url", next)))

  /**
   * Reads use request id 9, which no advance in these tests uses.
   */
  private fun read() = JSONObject(store.readSealAsync(PossessionKeys.canonicalJson(request(9))))

  private fun String.field(name: String) = JSONObject(this).get(name).toString()

  @Test
  fun sealAdvancesOnlyFromItsCurrentHashAndReplaysExactly() {
    seal = "3"
    assertEquals("absent", read().getJSONObject("seal").getString("state"))
    val first = advance(4, null, hash(1))
    assertEquals("true", first.field("ok"))
    assertEquals(hash(1), read().getJSONObject("seal").getString("recordHashBase64Url"))
    // Same id and same content: the stored answer comes back unchanged.
    assertEquals(first, advance(4, null, hash(1)))
    // A new id still expects absent, but hash(1) is now stored.
    assertEquals("seal_mismatch", advance(5, null, hash(2)).field("errorCode"))
    assertEquals("true", advance(6, hash(1), hash(2)).field("ok"))
    // hash(1) is stale once the seal holds hash(2), so the stored value stays hash(2).
    assertEquals("seal_mismatch", advance(7, hash(1), hash(3)).field("errorCode"))
    assertEquals(hash(2), read().getJSONObject("seal").getString("recordHashBase64Url"))
  }

  @Test
  fun aChangedReplayQuarantinesTheSealForGood() {
    seal = "4"
    advance(4, null, hash(1))
    // Id 4 with a different next hash is a changed replay, and it quarantines the alias.
    assertEquals("integrity_failure", advance(4, null, hash(2)).field("errorCode"))
    assertEquals("integrity_failure", read().getString("errorCode"))
    // Even a correct predecessor is refused once the seal is quarantined.
    assertEquals("integrity_failure", advance(5, hash(1), hash(2)).field("errorCode"))
  }
}
