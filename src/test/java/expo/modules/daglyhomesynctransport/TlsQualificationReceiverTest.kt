/*
 * Sends rollback qualification broadcasts to DaglyHomeSyncTlsQualificationReceiver and checks its
 * logs. A listener phase and a dialer phase on the same loopback port must both pass in a
 * debuggable build. A phase sent from a non-debuggable build, or one that does not match the
 * pattern, must be logged as rejected. The listener is known to be up when /proc/net/tcp or tcp6
 * shows its port in the listening state, and only then is the dialer phase sent.
 */
package expo.modules.daglyhomesynctransport

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TlsQualificationReceiverTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun debugBuild(debuggable: Boolean) {
    // Clears the debuggable flag first, so the flag ends up set only when asked for, whatever it
    // was before.
    val flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    app.applicationInfo.flags = if (debuggable) flags or ApplicationInfo.FLAG_DEBUGGABLE else flags
  }

  private fun broadcast(phase: String) {
    app.sendBroadcast(
      Intent().setClassName(app, DaglyHomeSyncTlsQualificationReceiver::class.java.name)
        .putExtra("dagly_home_sync_rollback_qualification", phase),
    )
    // Runs the pending main-looper work, so the receiver has handled the broadcast before any log
    // is read.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

  private fun waitFor(condition: () -> Boolean) {
    // Polls every 50 ms for up to 40 seconds, then returns without failing, so the assertion that
    // follows reports the outcome.
    val deadline = System.currentTimeMillis() + 40_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
  }

  // Linux lists listening sockets (state 0A) with their local port in hex.
  private fun listening(port: Int) = listOf("/proc/net/tcp", "/proc/net/tcp6").any { path ->
    File(path).readLines().drop(1).map { it.trim().split(Regex("\\s+")) }.any { it[1].endsWith(":%04X".format(port)) && it[3] == "0A" }
  }

  @Test
  fun listenerAndDialerPhasesPassOverLoopbackAndAreLogged() {
    debugBuild(true)
    // Opens and closes a socket only to learn a free port number.
    val port = ServerSocket(0).use { it.localPort }
    val listener = "ephemeral_tls_listener_v1:tls13:$port"
    val dialer = "ephemeral_tls_dialer_v1:tls13:127.0.0.1:$port"
    broadcast(listener)
    // The dialer phase is sent only once the listener's socket is listening.
    waitFor { listening(port) }
    broadcast(dialer)
    // Waits for both phases to log a result.
    waitFor { logged("DaglyRollbackSealKAT").size == 2 }
    assertEquals(setOf("$listener=passed", "$dialer=passed"), logged("DaglyRollbackSealKAT").toSet())
  }

  @Test
  fun phasesOutsideADebugBuildOrThePatternAreRejected() {
    // Three rejections in order: one phase from a non-debuggable build, then two malformed phases,
    // one missing the pattern's parts and one with tls11 in place of tls13.
    debugBuild(false)
    broadcast("ephemeral_tls_listener_v1:tls13:4433")
    debugBuild(true)
    broadcast("ephemeral_mutual_tls_v1")
    broadcast("ephemeral_tls_listener_v1:tls11:4433")
    assertEquals(
      listOf("rejected physical TLS hook in non-debuggable build") + List(2) { "rejected invalid physical TLS phase" },
      logged("DaglyPhysicalTlsReceiver"),
    )
  }
}
