// Stand-in for the Expo modules runtime (expo-modules-core): activity-result contracts that a
// module registers and launches against the current activity. Intent-sender requests start the
// sender, as androidx's StartIntentSenderForResult does; results come back through
// AppContext.onActivityResult.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.result.IntentSenderRequest
import expo.modules.kotlin.AppContext
import java.io.Serializable

/**
 * Each launch files its callback in the AppContext under a new request code from a counter all
 * launchers share; the result for that code is parsed by the contract, reaches the callback once
 * and is dropped.
 */
interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

internal class PendingActivityResult(val deliver: (Int, Intent?) -> Unit)

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  fun launch(input: I, callback: (O) -> Unit) {
    val activity = appContext.currentActivity ?: throw IllegalStateException("No current activity")
    val intent = contract.createIntent(activity, input)
    val requestCode = nextRequestCode++
    appContext.pendingResults[requestCode] =
      PendingActivityResult { resultCode, data -> callback(contract.parseResult(input, resultCode, data)) }
    if (intent.action == ACTION_INTENT_SENDER_REQUEST) {
      @Suppress("DEPRECATION")
      val request = intent.getParcelableExtra<IntentSenderRequest>(EXTRA_INTENT_SENDER_REQUEST)
        ?: throw IllegalArgumentException("Intent sender request is missing")
      activity.startIntentSenderForResult(
        request.intentSender, requestCode, request.fillInIntent, request.flagsMask, request.flagsValues, 0,
      )
    } else {
      activity.startActivityForResult(intent, requestCode)
    }
  }

  private companion object {
    const val ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
    const val EXTRA_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    var nextRequestCode = 0x4500
  }
}

class AppContextActivityResultCaller(private val appContext: AppContext) {
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
  ): AppContextActivityResultLauncher<I, O> = AppContextActivityResultLauncher(appContext, contract)
}
