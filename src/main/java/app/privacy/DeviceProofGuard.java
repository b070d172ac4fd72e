/*
 * Throws IllegalArgumentException for an emulator that lacks an isolated loopback-test key; real
 * devices, and emulators that have the key, pass silently.
 */
package app.privacy;

public final class DeviceProofGuard {
  public static final DeviceProofGuard INSTANCE = new DeviceProofGuard();

  private DeviceProofGuard() {}

  public void requireLoopbackKeyForSimulator(boolean isEmulator, boolean hasIsolatedLoopbackKey) {
    if (isEmulator && !hasIsolatedLoopbackKey) {
      throw new IllegalArgumentException(
          "DAGLY_DEVICE_PROOF_SIMULATOR_DISALLOWED: isolated loopback-test key required");
    }
  }
}
