/*
 * Tests the speech capture module through host calls named under DaglyWhisperSpeech, on a device
 * made to report an arm64-v8a ABI before each test. It covers the model probe report and the four
 * microphone permission answers. It also covers the order of checks before a capture starts, and
 * session calls that answer when no capture is running.
 */
package expo.modules.daglynownextwidget

import android.Manifest.permission.RECORD_AUDIO
import example.Host
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = Host.start()

  /**
   * Each test starts on a 64-bit ARM ABI; the permission test shows that switching to x86_64 makes
   * the permission answer unavailable.
   */
  @Before fun arm64Device() = ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))

  @After fun stop() = host.destroy()

  /**
   * Prefixes the module name, so tests pass only the function name.
   */
  private fun call(function: String, vararg args: Any?) = host.call("DaglyWhisperSpeech.$function", *args)

  @Test fun probeReportsTheBundledModelAsUnverified() {
    ShadowStatFs.registerStats(app.noBackupFilesDir, 100_000, 100_000, 100_000)
    val report = JSONObject(call("probeModel", "nb-NO").value as String)
    assertEquals("unknown", report.getString("permission"))
    assertTrue(report.getBoolean("recognizerAvailable") && report.getBoolean("localeSupported"))
    // The bundled model is reported as not installed, with failed verification as the reason.
    assertFalse(report.getBoolean("modelInstalled"))
    assertEquals("model_verification_failed", report.getString("modelUnavailableReason"))
  }

  @Test fun microphonePermissionIsGrantedDeniedBlockedOrUnavailable() {
    val packages = shadowOf(app.packageManager)
    // Without a grant, a rationale to show gives denied and no rationale gives blocked; the probe
    // reports the same blocked state.
    packages.setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
    assertEquals("denied", call("requestMicrophonePermission").value)
    packages.setShouldShowRequestPermissionRationale(RECORD_AUDIO, false)
    assertEquals("blocked", call("requestMicrophonePermission").value)
    assertEquals("blocked", JSONObject(call("probeModel", "en").value as String).getString("permission"))
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    assertEquals("granted", call("requestMicrophonePermission").value)
    // Even with the permission granted, an x86_64-only ABI answers unavailable.
    ShadowBuild.setSupported64BitAbis(arrayOf("x86_64"))
    assertEquals("unavailable", call("requestMicrophonePermission").value)
  }

  @Test fun captureNeedsValidParamsThePermissionAndTheModel() {
    // Checks run in order: bad params fail first, then the missing permission, then the missing
    // model, and each change in setup moves the code to the next check.
    assertEquals("E_DAGLY_WHISPER_PARAMS", call("captureUtteranceWithParams", "s", "{\"maxDurationMs\":\"long\"}").code)
    assertEquals("E_DAGLY_WHISPER_PERMISSION", call("captureUtterance", "s").code)
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    assertEquals("E_DAGLY_WHISPER_MODEL_MISSING", call("captureUtterance", "s").code)
    assertEquals("E_DAGLY_WHISPER_MODEL_MISSING", call("captureUtteranceWithParams", "s", "{\"speechEndMs\":800}").code)
  }

  @Test fun sessionCallsAnswerWithoutACaptureAndDiscardStaysInTheCaptureFolder() {
    assertEquals("{\"isHearingSpeech\":false}", call("captureSpeechState", "s").value)
    assertTrue(call("reviewReadyMonotonicMs").value is Long)
    assertTrue(call("stopCapture", "s").resolved && call("abortCapture", "s").resolved)
    val capture = File(app.cacheDir, "dagly-speech-captures/capture-s-1.wav").apply { parentFile!!.mkdirs(); writeText("x") }
    assertTrue(call("discardCapture", "file://${capture.path}").resolved)
    assertFalse(capture.exists())
    val outside = File(app.cacheDir, "capture-s-2.wav").apply { writeText("x") }
    // A path outside the capture folder resolves false and the file is kept.
    assertFalse(call("discardCapture", outside.path).resolved)
    assertTrue(outside.exists())
  }
}
