/*
 * Tests DaglyGoogleCalendarAuthorization through Host. Host's consent field plays the user on the
 * consent screen: true accepts, false cancels, and null leaves the screen open. Consent must yield
 * a non-blank token for three scopes. getAccessTokenAsync must resolve null until consent is given
 * and again after revoke. Interactive authorization and revoke must refuse when there is no
 * current activity, and the other calls must refuse while a consent screen is still waiting.
 */
package expo.modules.daglycalendarauth

import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaglyGoogleCalendarAuthorizationModuleTest {
  private val host = Host.start()
  /**
   * assertEquals compares lists, so grantedScopes must come back in exactly this order.
   */
  private val scopes = listOf(
    "openid",
    "https://www.googleapis.com/auth/calendar.events",
    "https://www.googleapis.com/auth/calendar.calendarlist.readonly",
  )

  @After fun destroy() = host.destroy()

  private fun call(function: String) = host.call("DaglyGoogleCalendarAuthorization.$function")

  /**
   * The outcome is included in the failure message so a rejection shows its code.
   */
  private fun authorize(): Map<*, *> = call("authorizeInteractiveAsync").also { assertTrue("$it", it.resolved) }.value as Map<*, *>

  @Test fun consentGivesTokenForTheThreeScopes() {
    val result = authorize()
    assertEquals(scopes, result["grantedScopes"])
    assertTrue((result["accessToken"] as String).isNotBlank())
  }

  @Test fun cancelledConsentRejects() {
    host.consent = false
    assertEquals("E_GOOGLE_CANCELLED", call("authorizeInteractiveAsync").code)
    // A cancelled consent leaves no grant, so the silent call resolves null instead of rejecting.
    assertEquals(Host.Outcome(true, null), call("getAccessTokenAsync"))
  }

  @Test fun silentTokenOnlyAfterConsent() {
    assertEquals(Host.Outcome(true, null), call("getAccessTokenAsync"))
    val token = authorize()["accessToken"]
    assertEquals(token, (call("getAccessTokenAsync").value as Map<*, *>)["accessToken"])
  }

  @Test fun revokeEndsTheGrant() {
    // Revoking with no grant still resolves null.
    assertEquals(Host.Outcome(true, null), call("revokeAsync"))
    val token = authorize()["accessToken"]
    assertEquals(Host.Outcome(true, null), call("revokeAsync"))
    assertEquals(Host.Outcome(true, null), call("getAccessTokenAsync"))
    // A new consent after revoke issues a different token.
    assertNotEquals(token, authorize()["accessToken"])
  }

  @Test fun refusesWithoutActivityOrWhileConsentShows() {
    val activity = host.appContext.currentActivity
    host.appContext.currentActivity = null
    assertEquals("E_NO_ACTIVITY", call("authorizeInteractiveAsync").code)
    assertEquals("E_NO_ACTIVITY", call("revokeAsync").code)
    host.appContext.currentActivity = activity
    host.consent = null
    val first = Host.HostPromise()
    // The call goes straight to the module with its own promise, so the test is not blocked
    // waiting for it to settle.
    host.modules.getValue("DaglyGoogleCalendarAuthorization").call("authorizeInteractiveAsync", emptyList(), first)
    val deadline = System.currentTimeMillis() + 10_000
    // Idles until the activity has started the consent screen or ten seconds pass. With consent
    // null, Host leaves the screen unanswered.
    while (shadowOf(host.activity).lastIntentSenderRequest == null && System.currentTimeMillis() < deadline) host.idle()
    assertEquals("E_GOOGLE_IN_PROGRESS", call("getAccessTokenAsync").code)
    assertEquals("E_GOOGLE_IN_PROGRESS", call("revokeAsync").code)
    host.consent = true
    // settle keeps idling; with consent now true, Host answers the pending screen and the first
    // call resolves.
    assertTrue(host.settle(first).resolved)
  }
}
