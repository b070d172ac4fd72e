/*
 * Runs a TLS qualification phase on a named background thread when a matching broadcast arrives.
 * goAsync keeps the broadcast pending until that thread calls finish. finish is called even if
 * registering TlsQualifier or running the phase throws.
 */
package expo.modules.daglyhomesynctransport

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import ble.session.TlsQualification

/**
 * Debug-only receiver that runs a physical TLS qualification phase on a background
 * thread. It is rejected in non-debuggable builds.
 */
internal class DaglyHomeSyncTlsQualificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
      Log.e("DaglyPhysicalTlsReceiver", "rejected physical TLS hook in non-debuggable build")
      return
    }
    val phase = intent.getStringExtra("dagly_home_sync_rollback_qualification")
    if (phase == null || !qualificationPattern.matches(phase)) {
      Log.e("DaglyPhysicalTlsReceiver", "rejected invalid physical TLS phase")
      return
    }
    // goAsync must be called inside onReceive, before the thread starts.
    val pendingResult = goAsync()
    Thread(
        {
          try {
            TlsQualifier.instance.register()
            TlsQualification.INSTANCE.runPhase(context.applicationContext, phase)
          } finally {
            pendingResult.finish()
          }
        },
        "DaglyPhysicalTlsQualification",
      )
      .start()
  }

  private companion object {
    /**
     * Accepts, for example, ephemeral_tls_dialer_v1:tls13:host.local:8443 or
     * ephemeral_tls_listener_v1:tls12:443. The host is optional, and the port has 1 to 5 digits
     * with no leading zero.
     */
    val qualificationPattern = Regex(
      "^ephemeral_tls_(listener|dialer)_v1:tls1[23]:(?:[A-Za-z0-9.-]{1,253}:)?[1-9][0-9]{0,4}$"
    )
  }
}
