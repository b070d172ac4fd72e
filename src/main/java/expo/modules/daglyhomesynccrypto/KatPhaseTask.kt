/*
 * Adapts RollbackSealKat.INSTANCE.runKatPhase to Runnable, so the stored context and phase are
 * passed along when it runs.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import ble.session.RollbackSealKat

internal class KatPhaseTask(
    private val context: Context,
    private val phase: String,
) : Runnable {
    override fun run() {
        RollbackSealKat.INSTANCE.runKatPhase(context, phase)
    }
}
