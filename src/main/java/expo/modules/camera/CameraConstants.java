/*
 * Holds the camera module's fixed event names and the runtime permissions it requests; the
 * permission list is chosen once, when the class loads.
 */
package expo.modules.camera;

import expo.modules.core.utilities.VRUtilities;

public abstract class CameraConstants {

  private static final String[] eventNames = new String[]{
          "onCameraReady",
          "onMountError",
          "onBarcodeScanned",
          "onFacesDetected",
          "onFaceDetectionError",
          "onPictureSaved",
          "onAvailableLensesChanged"
  };

  // Horizon OS devices need an extra permission for the headset cameras.
  private static final String[] permissions = VRUtilities.Companion.isQuest() ?
          new String[]{"android.permission.CAMERA", "horizonos.permission.HEADSET_CAMERA"} :
          new String[]{"android.permission.CAMERA"};

  /**
   * Returns the same shared array on each call, so a caller that writes into it changes what every
   * later caller sees.
   */
  public static final String[] getEventNames() {
    return eventNames;
  }

  public static final String[] getPermissions() {
    return permissions;
  }
}
