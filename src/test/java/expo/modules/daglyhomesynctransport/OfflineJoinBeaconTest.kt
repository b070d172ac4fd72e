/*
 * Checks that the offline join beacon moves an offer from the owner host to the joiner host over
 * the mDNS that NearbyLan passes between them. The tests also cover starting and stopping, the
 * limits on ttl and offer format, and dropping an offer whose advertised sha256 attribute does not
 * match it.
 */
package expo.modules.daglyhomesynctransport

import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class OfflineJoinBeaconTest {
  private val lan = NearbyLan()
  private val owner = Host.start()
  private val joiner = Host.start()
  /**
   * 3000 random bytes in base64url, new for each test instance.
   */
  private val offer = Base64Url.instance.encodeBase64Url(Random.nextBytes(3000))

  @After
  fun tearDown() {
    lan.close()
    owner.destroy()
    joiner.destroy()
  }

  private fun Host.advertise(offer: String, ttlMillis: Double) = call("DaglyNearbyCarrier.advertiseOfflineJoinBeaconAsync", offer, ttlMillis).value
  private fun Host.discover() = call("DaglyNearbyCarrier.discoverOfflineJoinBeaconAsync").value

  @Test
  fun anAdvertisedOfferIsDiscoveredOnTheOtherDeviceUntilStopped() {
    // After stop, discovery finds nothing. A second advertise is accepted, and its offer is found
    // exactly.
    assertEquals(true, owner.advertise(offer, 60_000.0))
    owner.call("DaglyNearbyCarrier.stopOfflineJoinBeaconAsync")
    assertEquals(emptyList<String>(), joiner.discover())
    assertEquals(true, owner.advertise(offer, 60_000.0))
    assertEquals(listOf(offer), joiner.discover())
  }

  @Test
  fun offersPastTheirLimitsAreNotAdvertised() {
    // 999.0 and 900_001.0 lie just outside the range allowed, 1_500.5 is not a whole number and
    // NaN is no number, so each returns false. The strings are empty, two characters long, contain
    // a '+' outside the base64url alphabet, or are 2_097_153 characters long.
    for (ttl in listOf(999.0, 900_001.0, 1_500.5, Double.NaN)) assertEquals(false, owner.advertise(offer, ttl))
    for (bad in listOf("", "AB", "A+B", "A".repeat(2_097_153))) assertEquals(false, owner.advertise(bad, 60_000.0))
    assertEquals(true, owner.advertise(offer, 60_000.0))
    // A second advertise while one is active returns false.
    assertEquals(false, owner.advertise(offer, 60_000.0))
  }

  @Test
  fun anOfferThatDoesNotMatchItsAdvertisedDigestIsDropped() {
    assertEquals(true, owner.advertise(offer, 60_000.0))
    // The single registered service gets a different 32-byte sha256 attribute, so the joiner must
    // drop the offer.
    lan.services().single().setAttribute("sha256", Base64Url.instance.encodeBase64Url(ByteArray(32)))
    assertEquals(emptyList<String>(), joiner.discover())
  }
}
