/*
 * Builds the recovery key provider when the native library proves itself and the device's custody
 * qualifies, and otherwise yields null. The native proof is read once through a lazy value.
 * createCustody combines it with the key store's protection level, a DeviceProfile built from
 * Build fields and the journal check, and asks CustodyPolicy for evidence. It wraps the stores in
 * a RecoveryKeyProvider only when that evidence is qualified.
 */
package expo.modules.daglyhomesynccrypto;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CustodyProvider {

    private CustodyProvider() {
    }

    /**
     * Kotlin's default lazy runs loadProof once under a lock and keeps its result, a null
     * included, so a proof that fails on first use is not tried again while the class stays
     * loaded.
     */
    private static final Lazy<CustodyPolicy.NativeProof> lazyProof =
            LazyKt.lazy(CustodyProvider::loadProof);

    private final CustodyPolicy.NativeProof getProof() {
        return lazyProof.getValue();
    }

    @Nullable
    private static final CustodyPolicy.NativeProof loadProof() {
        final DaglyHomeSyncRecoveryNative recoveryNative = DaglyHomeSyncRecoveryNative.INSTANCE;

        if (!recoveryNative.isLibraryLoaded())
            return null;

        // Any failure of the native calls leaves the proof unavailable.
        try {
            return new CustodyPolicy.NativeProof(recoveryNative.buildId(), recoveryNative.selfTest(), recoveryNative.katVectorCount()
            );
        } catch (Throwable exception) {
            return null;
        }
    }

    public static final CustodyProvider INSTANCE = new CustodyProvider();

    @NonNull
    public final CustodyPolicy.DeviceProfile getDeviceProfile() {
        // Each Build field becomes "" when null, because the DeviceProfile constructor throws on
        // null.
        final String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        final String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        final String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        final String model = Build.MODEL == null ? "" : Build.MODEL;
        final String brand = Build.BRAND == null ? "" : Build.BRAND;
        final String device = Build.DEVICE == null ? "" : Build.DEVICE;
        return new CustodyPolicy.DeviceProfile(hardware, fingerprint, product, model, brand, device);
    }

    @Nullable
    public final ProviderSupport.NativeProvider createCustody(@NonNull ProviderSupport.ProviderOwner owner) {
        // Any exception or error from the proof read, the stores or the policy ends in null and
        // never reaches the caller.
        try {

            final CustodyPolicy.NativeProof proof = getProof();

            // Checking the proof first means the key and recovery stores are not created when the
            // native library is unavailable.
            if (proof == null)
                return null;

            final Context context = owner.getApplicationContext();
            final CustodyKeyStore custodyKeyStore = new CustodyKeyStore(context);
            final RecoveryStore recoveryStore = new RecoveryStore(context);
            final CustodyPolicy.CustodyLevel custodyLevel = custodyKeyStore.protectionLevel();

            Log.i("ExampleHomeSyncCustody", "recovery-envelope-custody-v1=" + custodyLevel);

            final ProviderSupport.QualificationEvidence evidence = CustodyPolicy.INSTANCE.buildQualificationEvidence(
                    proof,
                    custodyLevel,
                    getDeviceProfile(),
                    recoveryStore.isJournalValid()
            );
            return evidence.isQualified() ? new RecoveryKeyProvider(custodyKeyStore, recoveryStore, evidence) : null;

        } catch (Throwable throwable) {
            return null;
        }
    }
}
