package expo.modules.daglyhomesynccrypto

import android.content.Context
import ble.session.RollbackSealKat

/**
 * run() catches nothing, so exceptions from runKatPhase reach the executing thread.
 */
internal class ContextStringTask(
    private val context: Context,
    private val value: String,
) : Runnable {
    override fun run() {
        RollbackSealKat.INSTANCE.runKatPhase(context, value)
    }
}
