// Stand-in for the Expo modules runtime (expo-modules-core): what a module sees of its host.
// The host (the example, the tests) sets the context and the current activity and forwards
// activity results here, as the React Native activity does on a device.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.PendingActivityResult
import java.util.concurrent.Executors

class AppContext(val reactContext: Context?, var currentActivity: Activity?) {
  val permissions: Permissions? = reactContext?.let { Permissions(it) { currentActivity } }

  internal val pendingResults = HashMap<Int, PendingActivityResult>()

  // Each app context runs its modules' AsyncFunction bodies on its own queue.
  internal val asyncQueue by lazy { Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") } }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.deliver(resultCode, data)
  }
}
