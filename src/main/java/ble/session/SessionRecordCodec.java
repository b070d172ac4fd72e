/*
 * Seals and opens encrypted session records carried in JSON envelopes. validateHeader is the
 * shared gate: both sealRecord and openRecord run the header through it. Each then binds the
 * header to the cipher by hashing its canonical bytes under the "ble-session-record-aad" label and
 * giving that hash to AES-GCM as associated data. The GCM nonce is built from a four-byte prefix
 * plus the header's 64-bit counter. A failed validation check throws IllegalArgumentException, and
 * the static sets and patterns below are used by every method.
 */
package ble.session;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionRecordCodec {

    public static final SessionRecordCodec INSTANCE = new SessionRecordCodec();
    private SessionRecordCodec() {
    }

    /**
     * These are the allowed header "stage" values, and the stage picks which frame kinds
     * validateHeader accepts.
     */
    private static final Set STAGES = SetsKt.setOf("provisional", "final");
    private static final Set DIRECTIONS = SetsKt.setOf("dialer_to_listener", "listener_to_dialer");
    /**
     * A header is checked only against the provisional and final subsets below, never against this
     * full set.
     */
    private static final Set FRAME_KINDS = SetsKt.setOf("hello", "candidate_route", "candidate_possession", "grant_continuity_route", "authenticate", "summary", "want", "operations", "governance_summary", "governance_want", "governance_events", "governance_set_pages", "audit_loss_pages", "governance_acknowledgement", "pairing_authority_handoff", "pairing_capacity_status", "pairing_authority_result", "exact_consistency", "bootstrap_manifest", "bootstrap_chunks", "blob_manifest", "blob_chunks", "acknowledge", "conflict_notice", "error", "goodbye");
    /**
     * These frame kinds may have a total_plaintext_length_bytes up to 1048576 instead of 65536.
     */
    private static final Set BULK_FRAME_KINDS = SetsKt.setOf("operations", "governance_set_pages", "bootstrap_chunks", "blob_chunks");
    /**
     * The provisional stage accepts just these two kinds. So hello, candidate_route and
     * grant_continuity_route pass in neither stage.
     */
    private static final Set PROVISIONAL_FRAME_KINDS = SetsKt.setOf("candidate_possession", "authenticate");
    // Frame kinds allowed in the final stage: everything except the handshake kinds
    private static final Set FINAL_FRAME_KINDS = SetsKt.minus(FRAME_KINDS, (Iterable) SetsKt.setOf("hello", "candidate_route", "candidate_possession", "grant_continuity_route", "authenticate"));
    /**
     * A header must carry exactly these keys: a missing key or an extra key fails validateHeader.
     */
    private static final Set HEADER_KEYS = SetsKt.setOf("stage", "handshake_digest", "direction", "counter_u64", "message_sequence_u64", "total_plaintext_length_bytes", "fragment_index", "fragment_count", "fragment_offset_bytes", "fragment_length_bytes", "frame_kind");
    /**
     * Accepts only unsigned decimal digits with no leading zeros, up to 20 of them. isU64 then
     * compares the value with U64_MAX, the largest unsigned 64-bit number.
     */
    private static final Regex U64_PATTERN = new Regex("^(0|[1-9][0-9]{0,19})$");
    private static final BigInteger U64_MAX = new BigInteger("18446744073709551615");

    public final JSONObject validateHeader(final JSONObject value, final int expectedFragmentLength, final BleHandshake.Codec codec) throws JSONException {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(codec, "codec");

        Iterator<String> itKeys = value.keys();
        Intrinsics.checkNotNullExpressionValue(itKeys, "keys(...)");
        // The header's key set is compared with HEADER_KEYS as a whole, so the later getString and
        // get calls always find their keys.
        if (!Intrinsics.areEqual(SequencesKt.toSet(SequencesKt.asSequence(itKeys)), HEADER_KEYS))
            throw new IllegalArgumentException("Failed requirement.");

        String stage = value.getString("stage");
        Intrinsics.checkNotNullExpressionValue(stage, "getString(...)");
        if (!STAGES.contains(stage)) throw new IllegalArgumentException("Failed requirement.");

        String direction = value.getString("direction");
        Intrinsics.checkNotNullExpressionValue(direction, "getString(...)");
        if (!DIRECTIONS.contains(direction)) throw new IllegalArgumentException("Failed requirement.");

        // The digest must decode to exactly 32 bytes. Its value is compared with the expected
        // digest by the callers.
        decodeBytesField(value, "handshake_digest", new IntRange(32, 32), codec);

        String counterVal = value.getString("counter_u64");
        Intrinsics.checkNotNullExpressionValue(counterVal, "getString(...)");
        if (!isU64(counterVal)) throw new IllegalArgumentException("Failed requirement.");

        String messageSequenceVal = value.getString("message_sequence_u64");
        Intrinsics.checkNotNullExpressionValue(messageSequenceVal, "getString(...)");
        if (!isU64(messageSequenceVal)) throw new IllegalArgumentException("Failed requirement.");

        // Each field must be an Integer within its range. The upper bounds keep fragmentOffset +
        // fragmentLength well within int range.
        int totalLen = readBoundedInt(value, "total_plaintext_length_bytes", new IntRange(1, 1048576));
        int fragmentIndex = readBoundedInt(value, "fragment_index", new IntRange(0, 4095));
        int fragmentCount = readBoundedInt(value, "fragment_count", new IntRange(1, 4096));
        int fragmentOffset = readBoundedInt(value, "fragment_offset_bytes", new IntRange(0, 1048575));
        int fragmentLength = readBoundedInt(value, "fragment_length_bytes", new IntRange(1, 4096));

        // Example: a 10000-byte message sent in 4096-byte pieces. Index 0 sits at offset 0 and
        // ends at 4096 < 10000, so it is not the last. Index 2 of 3 sits at offset 8192 and needs
        // length 1808 to end exactly at 10000. The length must also equal the caller's actual byte
        // count.
        if (fragmentIndex >= fragmentCount || fragmentLength != expectedFragmentLength || fragmentOffset + fragmentLength > totalLen) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (fragmentIndex == 0 && fragmentOffset != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (fragmentIndex == fragmentCount - 1 && fragmentOffset + fragmentLength != totalLen) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (fragmentIndex != fragmentCount - 1 && fragmentOffset + fragmentLength >= totalLen) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // A single fragment must cover the whole message: index 0, offset 0 and a length equal to
        // the total.
        if (fragmentCount == 1 && (fragmentIndex != 0 || fragmentOffset != 0 || fragmentLength != totalLen)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        String frameKind = value.getString("frame_kind");
        Intrinsics.checkNotNullExpressionValue(frameKind, "getString(...)");
        String stageVal = value.getString("stage");
        Intrinsics.checkNotNullExpressionValue(stageVal, "getString(...)");

        // The stage is already limited to the two STAGES values, so "final" is the only case that
        // selects FINAL_FRAME_KINDS.
        Set allowedKinds = Intrinsics.areEqual(stageVal, "provisional") ? PROVISIONAL_FRAME_KINDS : FINAL_FRAME_KINDS;
        if (!allowedKinds.contains(frameKind)) throw new IllegalArgumentException("Failed requirement.");

        // Example: an "operations" frame may total 1048576 bytes, but a "summary" frame only
        // 65536.
        if (totalLen > (BULK_FRAME_KINDS.contains(frameKind) ? 1048576 : 65536)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        return value;
    }

    private static boolean isU64(final String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The pattern runs first, so BigInteger never sees a sign, a space or a leading zero. "00"
        // fails, and "18446744073709551616" matches the pattern but exceeds U64_MAX.
        if (U64_PATTERN.matches(value)) {
            return new BigInteger(value).compareTo(U64_MAX) <= 0;
        }
        return false;
    }

    /**
     * Only an Integer value passes. A number given as a string, a fractional number or a Long
     * fails even when it lies between range.getFirst() and range.getLast().
     */
    private static int readBoundedInt(final JSONObject json, final String key, final IntRange range) throws JSONException {
        // org.json's get throws JSONException for a missing key, but validateHeader has already
        // required every header key.
        Object value = json.get(key);
        if (!(value instanceof Integer) || range.getFirst() > ((Number) value).intValue() || ((Number) value).intValue() > range.getLast()) throw new IllegalArgumentException("Failed requirement.");
        return ((Number) value).intValue();
    }

    public final byte[] sealRecord(final JSONObject header, byte[] plaintext, final byte[] key, final byte[] noncePrefix, final byte[] expectedHandshakeDigest, final int maxPlaintextLength, final BleHandshake.Codec codec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(plaintext, "plaintext");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(noncePrefix, "noncePrefix");
        Intrinsics.checkNotNullParameter(expectedHandshakeDigest, "expectedHandshakeDigest");
        Intrinsics.checkNotNullParameter(codec, "codec");
        
        // maxPlaintextLength must be 1 to 4096 and must bound the plaintext. The plaintext length
        // also becomes the expected fragment length, so empty plaintext fails because
        // fragment_length_bytes starts at 1.
        if (1 <= maxPlaintextLength && maxPlaintextLength < 4097) {
            if (plaintext.length <= maxPlaintextLength) {
                JSONObject validatedHeader = validateHeader(header, plaintext.length, codec);
                // The header's digest must match the expected digest byte for byte before any
                // encryption starts.
                if (!MessageDigest.isEqual(decodeBytesField(validatedHeader, "handshake_digest", new IntRange(32, 32), codec), expectedHandshakeDigest)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A 32-byte key selects AES-256, and the 4-byte prefix plus 8 counter bytes fill
                // the 12-byte nonce.
                if (key.length != 32 || noncePrefix.length != 4) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                byte[] canonicalHeaderBytes = canonicalBytes(validatedHeader);
                // Hashing the canonical header into the associated data ties the ciphertext to
                // every header field. openRecord recomputes the same hash, so any changed header
                // value makes decryption fail.
                byte[] aadHash = PossessionKeys.INSTANCE.labeledHash("ble-session-record-aad", new byte[][]{canonicalHeaderBytes});

                Cipher cipherEncrypt = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKeySpec keySpecEncrypt = new SecretKeySpec(key, "AES");

                String counterU64 = validatedHeader.getString("counter_u64");
                Intrinsics.checkNotNullExpressionValue(counterU64, "getString(...)");

                byte[] nonce = buildNonce(noncePrefix, counterU64);
                cipherEncrypt.init(Cipher.ENCRYPT_MODE, keySpecEncrypt, new GCMParameterSpec(128, nonce));
                cipherEncrypt.updateAAD(aadHash);

                // GCM output is the ciphertext, as long as the plaintext, followed by the 16-byte
                // tag set by the 128-bit tag length. The split below relies on that layout.
                byte[] encryptedOutput = cipherEncrypt.doFinal(plaintext);
                JSONObject envelopeJson = new JSONObject()
                        .put("ciphertext_bytes", codec.encode(ArraysKt.copyOfRange(encryptedOutput, 0, plaintext.length)))
                        .put("header", validatedHeader)
                        .put("tag_16_bytes", codec.encode(ArraysKt.copyOfRange(encryptedOutput, plaintext.length, encryptedOutput.length)));

                byte[] canonicalEnvelopeBytes = canonicalBytes(envelopeJson);
                // The whole canonical envelope must fit in 5921 bytes; a larger one falls through
                // to the throw.
                if (canonicalEnvelopeBytes.length <= 5921) {
                    return canonicalEnvelopeBytes;
                }
            }
        }
        // Every failed length check in this method ends here, including an oversized envelope.
        throw new IllegalArgumentException("Failed requirement.");
    }

    public final BleHandshake.OpenedRecord openRecord(final JSONObject envelope, final byte[] ciphertext, final byte[] key, final byte[] noncePrefix, final byte[] expectedHandshakeDigest, final String expectedDirection, final String expectedStage, final String expectedCounter, final int maxPlaintextLength, final BleHandshake.Codec codec) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Intrinsics.checkNotNullParameter(envelope, "envelope");
        Intrinsics.checkNotNullParameter(ciphertext, "ciphertext");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(noncePrefix, "noncePrefix");
        Intrinsics.checkNotNullParameter(expectedHandshakeDigest, "expectedHandshakeDigest");
        Intrinsics.checkNotNullParameter(expectedDirection, "expectedDirection");
        Intrinsics.checkNotNullParameter(expectedStage, "expectedStage");
        Intrinsics.checkNotNullParameter(expectedCounter, "expectedCounter");
        Intrinsics.checkNotNullParameter(codec, "codec");
        
        // Key, nonce prefix and expected digest sizes are checked before anything is decoded.
        if (key.length != 32 || noncePrefix.length != 4 || expectedHandshakeDigest.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The ciphertext comes from this parameter, not from the envelope's ciphertext_bytes
        // field. Its length must be within maxPlaintextLength and must also equal the header's
        // fragment length.
        if (1 > maxPlaintextLength || maxPlaintextLength >= 4097 || ciphertext.length > maxPlaintextLength) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // The tag must decode to exactly 16 bytes, and it is read before the header is validated.
        byte[] tag16Bytes = decodeBytesField(envelope, "tag_16_bytes", new IntRange(16, 16), codec);
        JSONObject rawHeader = envelope.getJSONObject("header");
        Intrinsics.checkNotNullExpressionValue(rawHeader, "getJSONObject(...)");

        JSONObject header = validateHeader(rawHeader, ciphertext.length, codec);

        String directionVal = header.getString("direction");
        Intrinsics.checkNotNullExpressionValue(directionVal, "getString(...)");
        String stageVal = header.getString("stage");
        Intrinsics.checkNotNullExpressionValue(stageVal, "getString(...)");

        // A record meant for the other direction or the other stage fails here, before any
        // decryption.
        if (!Intrinsics.areEqual(directionVal, expectedDirection) || !Intrinsics.areEqual(stageVal, expectedStage)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        String counterVal = header.getString("counter_u64");
        Intrinsics.checkNotNullExpressionValue(counterVal, "getString(...)");
        // The counter is compared as text. After this check it equals the header value, so the
        // nonce can be built from expectedCounter.
        if (!Intrinsics.areEqual(counterVal, expectedCounter)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        byte[] digestBytes = decodeBytesField(header, "handshake_digest", new IntRange(32, 32), codec);
        if (!MessageDigest.isEqual(digestBytes, expectedHandshakeDigest)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        Cipher cipherDecrypt = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        byte[] nonceBytes = buildNonce(noncePrefix, expectedCounter);
        // This uses the same nonce layout as sealRecord, so a record opens only with the key,
        // prefix and counter it was sealed with.
        cipherDecrypt.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, nonceBytes));

        // The canonical bytes of the validated header reproduce the sealer's associated data only
        // if no header field has changed.
        byte[] headerCanonicalBytes = canonicalBytes(header);
        byte[] aadHash = PossessionKeys.INSTANCE.labeledHash("ble-session-record-aad", new byte[][]{headerCanonicalBytes});
        cipherDecrypt.updateAAD(aadHash);

        // The cipher expects the ciphertext followed by the tag, the layout sealRecord split
        // apart. A wrong tag, key, nonce or header makes doFinal throw AEADBadTagException, which
        // is a subclass of BadPaddingException.
        byte[] ciphertextPlusTag = ArraysKt.plus(ciphertext, tag16Bytes);
        byte[] plaintextBytes = cipherDecrypt.doFinal(ciphertextPlusTag);

        // A record is returned only after it passes every check and decrypts, and it is marked
        // NEW_PLAINTEXT.
        return new BleHandshake.OpenedRecord(header, plaintextBytes, BleHandshake.Disposition.NEW_PLAINTEXT);
    }

    private static byte[] canonicalBytes(final Object obj) {
        // Sealing and opening both get their header bytes through this one path, which keeps their
        // associated data identical.
        return PossessionKeys.INSTANCE.canonicalJsonBytes(obj);
    }

    /**
     * Rejects the field unless its decoded length lies between range.getFirst() and range.getLast(), and
     * re-encoding the bytes is compared against the stored text.
     */
    private static byte[] decodeBytesField(final JSONObject json, final String key, final IntRange range, final BleHandshake.Codec codec) throws JSONException {
        String rawValue = json.getString(key);
        Intrinsics.checkNotNullExpressionValue(rawValue, "getString(...)");
        byte[] decodedBytes = codec.decode(rawValue);
        if (range.getFirst() <= decodedBytes.length && decodedBytes.length <= range.getLast()) {
            if (codec.encode(decodedBytes).equals(json.getString(key))) {
                return decodedBytes;
            }
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    // 12-byte GCM nonce: 4-byte prefix followed by the counter as a big-endian 64-bit value
    private static byte[] buildNonce(final byte[] noncePrefix, final String counter) {
        // The counter was checked against U64_MAX, and longValue keeps the low 64 bits. A counter
        // above Long.MAX_VALUE becomes a negative long, yet putLong writes the same eight bytes.
        // Counter "1" gives the prefix, seven zero bytes, then 0x01. Both callers require a 4-byte
        // prefix, so the buffer is filled exactly.
        return ByteBuffer.allocate(12).put(noncePrefix).putLong(new BigInteger(counter).longValue()).array();
    }
}
