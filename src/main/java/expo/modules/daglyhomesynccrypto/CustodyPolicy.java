/*
 * Decides whether a device's key custody counts as hardware backed and turns a native self-test
 * result into qualification evidence. isEmulator screens the build identifiers in a DeviceProfile,
 * and isHardwareBacked joins that screen with the custody level. buildQualificationEvidence reads
 * bits of a NativeProof mask through hasFlag and feeds them, with the hardware check, into a
 * ProviderSupport.QualificationEvidence. Beyond its fixed board and marker tables the class holds
 * no state and is used through INSTANCE.
 */
package expo.modules.daglyhomesynccrypto;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class CustodyPolicy {

    private CustodyPolicy() {
    }

    public static final CustodyPolicy INSTANCE = new CustodyPolicy();

    /**
     * Only TRUSTED_ENVIRONMENT and STRONGBOX can pass, and even those fail on a device that
     * isEmulator flags; ABSENT and SOFTWARE give false on any device.
     */
    public final boolean isHardwareBacked(
            @NonNull CustodyLevel custodyLevel,
            @NonNull DeviceProfile deviceProfile
    ) {
        return (custodyLevel == CustodyLevel.TRUSTED_ENVIRONMENT || custodyLevel == CustodyLevel.STRONGBOX)
                && !isEmulator(deviceProfile);
    }

    /**
     * Two checks run in order: an exact match of the lower-cased hardware name against
     * EMULATOR_BOARDS, then a substring search for EMULATOR_MARKERS in the other five fields. For
     * example, hardware "Ranchu" becomes "ranchu" and matches a board, and a model
     * "sdk_gphone64_arm64" matches the marker "sdk_gphone". Empty fields are allowed and match
     * nothing.
     */
    public final boolean isEmulator(@NonNull DeviceProfile deviceProfile) {
        final String lowerCase = deviceProfile.getHardware().toLowerCase(Locale.ROOT);

        if (EMULATOR_BOARDS.contains(lowerCase))
            return true;

        // Lower-cased build identifiers joined so that a marker can be searched in all of them at once.
        final String joinedProfile = Stream.of(deviceProfile.getFingerprint(), deviceProfile.getProduct(), deviceProfile.getModel(), deviceProfile.getBrand(), deviceProfile.getDevice())
                .map(CustodyPolicy::toLowerCaseRoot)
                .collect(Collectors.joining("|"));

        // The first marker found returns true; since no marker contains the separator, each match
        // lies within a single field.
        for (String marker : EMULATOR_MARKERS) {
            if (joinedProfile.contains(marker))
                return true;
        }

        return false;
    }

    @NonNull
    public final ProviderSupport.QualificationEvidence buildQualificationEvidence(
            @NonNull NativeProof nativeProof,
            @NonNull CustodyLevel custodyLevel,
            @NonNull DeviceProfile deviceProfile,
            boolean envelopeJournalPersistent
    ) {
        final int provenMask = nativeProof.getProvenMask();
        final boolean hasFlag1 = hasFlag(provenMask, 1);
        final boolean hasFlag2 = hasFlag(provenMask, 2);
        // The vector count is passed on only when bits 1 and 2 are both set and is 0 otherwise;
        // mask 35 (1+2+32) keeps it, and mask 33 gives 0.
        final int vectorCount = hasFlag1 && hasFlag2 ? nativeProof.getKatVectorCount() : 0;
        final boolean hasFlag32 = hasFlag(provenMask, 32);

        // The build id is only reported when all seven proof bits (127) are set.
        return new ProviderSupport.QualificationEvidence(
                (provenMask == 127) ? nativeProof.getBuildId() : "",
                hasFlag(provenMask, 8),
                hasFlag1,
                hasFlag1,
                hasFlag1,
                hasFlag2,
                hasFlag(provenMask, 16) && hasFlag32,
                hasFlag32 && isHardwareBacked(custodyLevel, deviceProfile),
                hasFlag32 && hasFlag(provenMask, 4) && hasFlag(provenMask, 64),
                envelopeJournalPersistent, vectorCount, vectorCount, vectorCount
        );
    }

    /**
     * True only when every bit set in the second argument is also set in the mask: hasFlag(35, 2)
     * is true since 35 & 2 = 2, hasFlag(35, 4) is false since 35 & 4 = 0, and a bit value of 0
     * passes any mask.
     */
    public final boolean hasFlag(int provenMask, int bit) {
        return (provenMask & bit) == bit;
    }

    private static CharSequence toLowerCaseRoot(String value) {
        final String lowerCase = value.toLowerCase(Locale.ROOT);
        return lowerCase;
    }

    /**
     * Compared with the whole lower-cased hardware value, so a board name counts only as an exact
     * match.
     */
    private static final Set<String> EMULATOR_BOARDS =
            SetsKt.setOf(new String[]{"goldfish", "ranchu", "gce_x86", "cutf_cvm", "cutf_cvm_arm64", "vsoc_x86", "vsoc_x86_64", "vsoc_arm64",});


    /**
     * Searched as substrings of the joined fingerprint, product, model, brand and device, in list
     * order.
     */
    private static final List<String> EMULATOR_MARKERS =
            CollectionsKt.listOf(new String[]{"generic", "sdk_gphone", "sdk_google", "emulator", "android sdk", "sdk built for", "cuttlefish", "vbox86", "genymotion",});

    /**
     * Key protection levels that a key store reports; isHardwareBacked accepts only the last two.
     */
    public enum CustodyLevel {

        ABSENT,

        SOFTWARE,

        TRUSTED_ENVIRONMENT,

        STRONGBOX;
    }

    /**
     * Immutable snapshot of six build identifiers; the constructor rejects each null with a
     * NullPointerException naming the field, so isEmulator can lower-case every field without null
     * checks.
     */
    public static final class DeviceProfile {

        public DeviceProfile(String hardware, String fingerprint, String product, String model, String brand, String device) {
            Objects.requireNonNull(hardware, "hardware");
            Objects.requireNonNull(fingerprint, "fingerprint");
            Objects.requireNonNull(product, "product");
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(brand, "brand");
            Objects.requireNonNull(device, "device");
            this.hardware = hardware;
            this.fingerprint = fingerprint;
            this.product = product;
            this.model = model;
            this.brand = brand;
            this.device = device;
        }

        public final String getHardware() {
            return hardware;
        }

        private final String hardware;

        public final String getFingerprint() {
            return fingerprint;
        }

        private final String fingerprint;

        public final String getProduct() {
            return product;
        }

        private final String product;

        public final String getModel() {
            return model;
        }

        private final String model;

        public final String getBrand() {
            return brand;
        }

        private final String brand;

        public final String getDevice() {
            return device;
        }

        private final String device;

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof DeviceProfile))
                return false;
            final DeviceProfile deviceProfile = (DeviceProfile) obj;

            if (!hardware.equals(deviceProfile.hardware))
                return false;
            if (!fingerprint.equals(deviceProfile.fingerprint))
                return false;
            if (!product.equals(deviceProfile.product))
                return false;
            if (!model.equals(deviceProfile.model))
                return false;
            if (!brand.equals(deviceProfile.brand))
                return false;
            if (!device.equals(deviceProfile.device))
                return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = hardware.hashCode();
            result = result * 31 + (fingerprint.hashCode());
            result = result * 31 + (product.hashCode());
            result = result * 31 + (model.hashCode());
            result = result * 31 + (brand.hashCode());
            result = result * 31 + (device.hashCode());
            return result;
        }

        @NonNull
        @Override
        public final String toString() {
            return "DeviceProfile(" +
                    "hardware=" + hardware +
                    ", fingerprint=" + fingerprint +
                    ", product=" + product +
                    ", model=" + model +
                    ", brand=" + brand +
                    ", device=" + device +
                    ')';
        }
    }

    /**
     * Result of the native self-test: a non-null build id, the bit mask read by
     * buildQualificationEvidence, and a vector count, all three used by equals and hashCode.
     */
    public static final class NativeProof {

        public NativeProof(String buildId, int provenMask, int katVectorCount) {
            Objects.requireNonNull(buildId, "buildId");
            this.buildId = buildId;
            this.provenMask = provenMask;
            this.katVectorCount = katVectorCount;
        }

        public final String getBuildId() {
            return buildId;
        }

        private final String buildId;

        public final int getProvenMask() {
            return provenMask;
        }

        private final int provenMask;

        public final int getKatVectorCount() {
            return katVectorCount;
        }

        private final int katVectorCount;

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof NativeProof))
                return false;
            final NativeProof nativeProof = (NativeProof) obj;
            if (!buildId.equals(nativeProof.buildId))
                return false;
            if (provenMask != nativeProof.provenMask)
                return false;
            if (katVectorCount != nativeProof.katVectorCount)
                return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = buildId.hashCode();
            result = result * 31 + (Integer.hashCode(provenMask));
            result = result * 31 + (Integer.hashCode(katVectorCount));
            return result;
        }

        @NonNull
        public final String toString() {
            return "NativeProof(" +
                    "buildId=" + buildId +
                    ", provenMask=" + provenMask +
                    ", katVectorCount=" + katVectorCount +
                    ')';
        }
    }
}
