/*
 * Runs a one-time known-answer test of the labeled hash, AES-GCM, HPKE seal and open, and P-256
 * signing routines, and caches whether it passed. The first call to isSelfTestPassed forces the
 * lazy value, which runs runSelfTest on the singleton. Any failed check throws, and the catch
 * turns that into false. Two checks use fixed expected hex values. The HPKE and signature checks
 * use freshly generated keys, so they test a round trip and the output layout rather than fixed
 * bytes. The static fields are declared in the order instance, selfTestResult, halfOrder, and all
 * three are set before the lazy body can run.
 */
package ble.session;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;

public final class PrimitiveSelfTest {
    public static final PrimitiveSelfTest instance = new PrimitiveSelfTest();
    /**
     * Kotlin's default lazy is synchronized, so the test body runs at most once per class load,
     * and every caller gets the same cached Boolean.
     */
    private static final Lazy selfTestResult = LazyKt.lazy(() -> computeSelfTestResult());
    // half of the P-256 group order, upper bound of a low-S signature value
    private static final BigInteger halfOrder = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16).shiftRight(1);

    private PrimitiveSelfTest() {
    }

    private final boolean selfTestPassed() {
        return ((Boolean) selfTestResult.getValue()).booleanValue();
    }

    /**
     * Reads two hex digits per output byte, so "6d20" gives {0x6d, 0x20}. Output length is
     * str.length() / 2, so a trailing odd character would be ignored.
     */
    private final byte[] hexToBytes(String str) {
        byte[] result = new byte[str.length() / 2];
        int i = 0;
        for (int i2 = 0; i2 < result.length; i2++) {
            String hex = str.substring(i, i + 2);
            result[i2] = (byte) Integer.parseInt(hex, CharsKt.checkRadix(16));
            i += 2;
        }
        return result;
    }

    // known-answer checks of the hashing, AES-GCM, HPKE and signature primitives
    private final boolean runSelfTest() {
        try {
            PossessionKeys possessionKeys = PossessionKeys.INSTANCE;
            byte[] headerJson = "{\"a\":1}".getBytes(Charsets.UTF_8);
            // The header JSON is hashed under a label and compared as lowercase hex. The result is
            // reused later as HPKE context and wiped at the end.
            byte[] routeKeyHash = possessionKeys.labeledHash("relay-route-header", new byte[][]{headerJson});
            String expectedRouteKeyHash = "59d86eb3eef7114f9b6b45b1149b7fc4a8753654c5d4c57f416b85336c9f31ee";
            if (!Objects.equals(toHex(routeKeyHash), expectedRouteKeyHash)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // Builds a fixed 32-byte input where every byte is 34 (0x22), and hashes it under a
            // second label to get the binding that is later signed.
            byte[] routeHash = new byte[32];
            for (int i = 0; i < routeHash.length; i++) {
                routeHash[i] = 34;
            }
            byte[] outerRouteBinding = possessionKeys.labeledHash("relay-route-signature", new byte[][]{routeHash});
            String expectedBinding = "c93fcc741770aa5fc8ca4f1a109d1154b572ddc52238026d49a34d37e31d8c80";
            if (!Objects.equals(toHex(outerRouteBinding), expectedBinding)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            byte[] aesKey = new byte[32];
            for (int i = 0; i < aesKey.length; i++) {
                aesKey[i] = (byte) i;
            }
            // The IV values 160..171 wrap when cast to byte, so 160 becomes -96, which is 0xa0.
            byte[] iv = new byte[12];
            for (int i = 0; i < iv.length; i++) {
                iv[i] = (byte) (160 + i);
            }
            byte[] aad = hexToBytes("6d202461d846321285d3794ee5df5af1515affd130241f7dd004166c6ca581b2");
            byte[] plaintext = "Dagly relay primitive KAT v1".getBytes(Charsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag means doFinal appends 16 tag bytes after the ciphertext, and the two
            // splits below rely on that.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
            byte[] ciphertextAndTag = cipher.doFinal(plaintext);
            // The 28-byte UTF-8 plaintext gives a 44-byte result. Bytes 0..27 are the ciphertext,
            // and the last 16 bytes are the tag.
            byte[] ciphertext = ArraysKt.copyOfRange(ciphertextAndTag, 0, ciphertextAndTag.length - 16);
            String expectedCiphertext = "a2791b413ceb70da0e04fef37708a9b319d83066f797092dc82e50b7";
            if (!Objects.equals(toHex(ciphertext), expectedCiphertext)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            byte[] tag = ArraysKt.copyOfRange(ciphertextAndTag, ciphertextAndTag.length - 16, ciphertextAndTag.length);
            String expectedTag = "cbedcaa888d64293ffcc10df5facd30c";
            if (!Objects.equals(toHex(tag), expectedTag)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            // The recipient key pair is new on every run, so the envelope bytes differ each time.
            // Only its length, its prefix byte and its zero tail can be checked against constants.
            KeyPair destinationKeys = keyPairGenerator.generateKeyPair();
            byte[] hpkeSharedSecret32 = new byte[32];
            for (int i = 0; i < hpkeSharedSecret32.length; i++) {
                hpkeSharedSecret32[i] = (byte) (i + 113);
            }
            byte[] destinationPublicKey = destinationKeys.getPublic().getEncoded();
            byte[] hpkeEnvelope = possessionKeys.sealToSpki(destinationPublicKey, "DHS-RECIPIENT-P256-HPKE-1", hpkeSharedSecret32, routeKeyHash, outerRouteBinding);
            // The envelope must be exactly 256 bytes and must start with 4, which is the SEC 1
            // marker for an uncompressed point.
            if (hpkeEnvelope.length != 256 || hpkeEnvelope[0] != 4) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // Bytes 113 through 255, which is 143 bytes, must all be zero, so only the first 113
            // bytes carry data.
            for (byte b : ArraysKt.copyOfRange(hpkeEnvelope, 113, 256)) {
                if (b != 0) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
            }
            PrivateKey privateKey = destinationKeys.getPrivate();
            PublicKey publicKey = destinationKeys.getPublic();
            byte[] openedSecret = possessionKeys.openHpke(privateKey, publicKey, "DHS-RECIPIENT-P256-HPKE-1", hpkeEnvelope, routeKeyHash, outerRouteBinding);
            // Opening the envelope with the matching private key and the same label and context
            // must return the original 32-byte secret.
            if (!MessageDigest.isEqual(hpkeSharedSecret32, openedSecret)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            KeyPairGenerator signingGenerator = KeyPairGenerator.getInstance("EC");
            signingGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair ownerKeys = signingGenerator.generateKeyPair();
            // The raw signature must be 64 bytes. The check below reads the upper 32 bytes as s.
            byte[] ownerProof = possessionKeys.signDigestRaw(ownerKeys.getPrivate(), outerRouteBinding);
            if (ownerProof.length != 64) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // Signum 1 reads the bytes as unsigned, so s is never negative.
            BigInteger s = new BigInteger(1, ArraysKt.copyOfRange(ownerProof, 32, 64));
            // s must lie in 1..halfOrder, which means low-S form. A valid s above halfOrder would
            // fail this check.
            if (s.compareTo(BigInteger.ONE) < 0 || s.compareTo(halfOrder) > 0) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            byte[] ownerPublicKey = ownerKeys.getPublic().getEncoded();
            if (!possessionKeys.verifySignature(ownerPublicKey, outerRouteBinding, ownerProof)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // test material is wiped before returning
            byte[][] sensitive = {aesKey, iv, aad, plaintext, ciphertextAndTag, hpkeSharedSecret32, hpkeEnvelope, openedSecret, ownerProof, routeKeyHash, outerRouteBinding};
            int length = sensitive.length;
            int index = 0;
            while (index < length) {
                byte[] buffer = sensitive[index];
                Arrays.fill(buffer, (byte) 0);
                index++;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final boolean computeSelfTestResult() {
        return instance.runSelfTest();
    }

    private final String toHex(byte[] data) {
        // A limit of -1 means no truncation, so the "..." marker never appears and every byte is
        // printed.
        return ArraysKt.joinToString(data, "", "", "", -1, "...", b -> byteToHex(b));
    }

    private static final CharSequence byteToHex(byte b) {
        // For a negative byte, %x prints the two's-complement value, so -96 becomes "a0". Output
        // is always two lowercase digits.
        return String.format("%02x", b);
    }

    /**
     * On the first call, this runs the whole test in the calling thread.
     */
    public final boolean isSelfTestPassed() {
        return selfTestPassed();
    }
}
