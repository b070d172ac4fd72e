/*
 * Verifies the user data purge end to end. The first test seeds each kind of store the purge is
 * expected to touch: a scheduled spoken reminder, preference files, one secure-store key, files, a
 * keystore key and Wear items. It then runs the purge through the host and checks the reported
 * counts and the emptiness of every store. The second test drives PrivacyPurger directly, showing
 * that it refuses to run without its contributors and that it fails when a Wear path survives
 * deletion.
 */
package expo.modules.daglynownextwidget

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.privacy.ContributorRegistry
import app.privacy.PrivacyPurger
import app.privacy.WearDataLayer
import app.privacy.WearPurgeContributor
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import example.Host
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPurgeTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host.start()

  @After fun stop() = host.destroy()

  private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

  /**
   * Lists the paths of all current Wear data items; the first test expects only the tombstone path
   * to remain.
   */
  private fun wearPaths() = Wearable.getDataClient(app).dataItems.result.map { it.uri.path }

  @Test fun purgeClearsEveryStoreAndPublishesTheWearTombstone() {
    val reminder = JSONObject().put("notificationId", "r").put("spokenText", "Hei")
      .put("fireAtEpochMs", System.currentTimeMillis() + 60_000).toString()
    assertTrue(host.call("DaglyReminderAudio.scheduleSpokenReminder", reminder).resolved)
    listOf("dagly_now_next", "dagly_wear_agenda", "dagly-home-sync-public-certificates-v1").forEach {
      prefs(it).edit().putString("k", "v").commit()
    }
    // Only the OAuth token key should be removed from SecureStore, and "other" must survive the
    // purge.
    prefs("SecureStore").edit().putString("no.dagly.app.calendar.google.oauth-token", "t").putString("other", "o").commit()
    File(app.filesDir, "home-sync-device-grant-secrets-v1/secret").apply { parentFile!!.mkdirs(); writeText("s") }
    File(app.cacheDir, "dictation.wav").writeText("w")
    // Generates a real keystore key under the origin alias, so the purge has an alias to delete.
    KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
      initialize(KeyGenParameterSpec.Builder("no.dagly.home-sync.origin", KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).build())
    }.generateKeyPair()
    listOf("/dagly/now-next", "/dagly/agenda", "/dagly/analytics/e1").forEach {
      Wearable.getDataClient(app).putDataItem(PutDataRequest.create(it).setData(byteArrayOf(1)))
    }

    val result = JSONObject(host.call("DaglyNowNextWidget.purgeUserDataAsync").value as String)
    assertEquals("purgeUserDataAsync", result.getString("method"))
    // Reads the four counters in the order of the key names and compares them as one list, so a
    // mismatch shows all four values at once.
    assertEquals(listOf(12, 3, 1, 3), listOf("clearedPreferences", "deletedFiles", "deletedKeyAliases", "deletedWearPaths").map(result::getInt))
    // The alarm of the reminder scheduled above must have been cancelled.
    assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    listOf("dagly_spoken_reminders_v1", "dagly_now_next", "dagly_wear_agenda", "dagly-home-sync-public-certificates-v1").forEach {
      assertTrue(it, prefs(it).all.isEmpty())
    }
    assertEquals(setOf("other"), prefs("SecureStore").all.keys)
    assertFalse(File(app.filesDir, "home-sync-device-grant-secrets-v1").exists())
    // The whole cache directory, dictation.wav included, must be empty.
    assertTrue(app.cacheDir.list()!!.isEmpty())
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("no.dagly.home-sync.origin"))
    // All three seeded Wear items are gone, and the purge's tombstone is the only item left.
    assertEquals(listOf("/dagly/privacy-purge/v1"), wearPaths())
  }

  @Test fun purgeFailsWithoutEveryContributorOrWhenWearPathsSurvive() {
    // A registry built without arguments lacks the contributors, and the message names the three
    // missing ones in a fixed order.
    val missing = assertThrows(IllegalStateException::class.java) { PrivacyPurger(ContributorRegistry()).purgeUserData(app) }
    assertEquals("Native privacy purge contributors are unavailable: now-next-widget, alarm-speech, wear", missing.message)

    // With an empty list passed in and only the Wear contributor registered, the purge gets past
    // the contributor check and reaches the Wear step, as the expected readback message shows.
    val registry = ContributorRegistry(emptyList()).apply { register(WearPurgeContributor.INSTANCE) }
    // A fake data layer whose deletePath does nothing, so the listed path is still present when
    // the purge reads the paths back.
    val undeletable = object : WearDataLayer {
      override fun listPaths() = listOf("/dagly/actions/a")
      override fun publishTombstone(data: ByteArray) = Unit
      override fun deletePath(value: String) = Unit
    }
    val readback = assertThrows(IllegalStateException::class.java) {
      PrivacyPurger(registry, wearDataFactory = { undeletable }).purgeUserData(app)
    }
    assertEquals("Privacy purge Wear readback failed", readback.message)
  }
}
