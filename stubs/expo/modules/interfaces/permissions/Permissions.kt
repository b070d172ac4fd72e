// Stand-in for the Expo modules runtime (expo-modules-core): runtime permissions.
// It answers from the platform's grant state, as the system dialog would have left it:
// granted, or denied and askable again while the activity should show a rationale.
package expo.modules.interfaces.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

class Permissions(private val context: Context, private val activity: () -> Activity?) {
  fun askForPermissions(listener: PermissionsResponseListener, vararg permissions: String) {
    val result = permissions.associateWith { permission ->
      if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        PermissionsResponse(PermissionsStatus.GRANTED, true)
      } else {
        PermissionsResponse(
          PermissionsStatus.DENIED,
          activity()?.shouldShowRequestPermissionRationale(permission) == true,
        )
      }
    }
    listener.onResult(result)
  }
}

enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}
