// Stand-in for the Expo modules runtime (expo-modules-core): tells whether the app runs on a
// Meta Quest headset (Horizon OS), from the device's build information.
package expo.modules.core.utilities

import android.os.Build

class VRUtilities {
  companion object {
    fun isQuest() = Build.MODEL.contains("Quest") && Build.MANUFACTURER.lowercase() in setOf("oculus", "meta")
  }
}
