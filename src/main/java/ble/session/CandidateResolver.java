/*
 * Validates stored device-grant secret coordinates and matches an incoming candidate sender tag
 * against a bounded list of candidate records. parseCoordinate splits a pipe-separated stored
 * value into a tag and six fields, adds the caller's handle, and returns null unless every field
 * has its exact format. resolveCandidate first checks the role and two digests. For each record it
 * then builds a fixed JSON context string, hashes it under a label, computes HMAC-SHA256 over that
 * hash with the record's 32-byte grant secret, and compares the result in constant time with the
 * decoded sender tag. It returns the single matching coordinate, null when none match, and throws
 * when two match.
 */
package ble.session;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CandidateResolver {
    public static final CandidateResolver INSTANCE = new CandidateResolver();
    /**
     * Each id pattern requires its prefix followed by exactly 64 lowercase hex digits; uppercase
     * hex is rejected.
     */
    private static final Regex HOME_ID_PATTERN = new Regex("^home_[0-9a-f]{64}$");
    private static final Regex REALM_ID_PATTERN = new Regex("^realm_[0-9a-f]{64}$");
    private static final Regex GRANT_ID_PATTERN = new Regex("^grant_[0-9a-f]{64}$");
    private static final Regex SECRET_HANDLE_PATTERN = new Regex("^secret_[0-9a-f]{64}$");
    /**
     * 43 unpadded base64url characters carry 258 bits, which is enough for exactly 32 bytes;
     * decodeKey then enforces the 32-byte length and the canonical form.
     */
    private static final Regex DIGEST_PATTERN = new Regex("^[A-Za-z0-9_-]{43}$");
    /**
     * One to twenty decimal digits with no leading zero, so "0" and "007" fail; the upper bound is
     * checked separately against MAX_UINT64.
     */
    private static final Regex UINT64_PATTERN = new Regex("^[1-9][0-9]{0,19}$");
    /**
     * 2^64 - 1, the largest unsigned 64-bit value.
     */
    private static final BigInteger MAX_UINT64 = new BigInteger("18446744073709551615");
    /**
     * resolveCandidate rejects a list larger than this: 128 records are allowed, 129 throw.
     */
    private static final int MAX_CANDIDATES = 128;

    private CandidateResolver() {
    }

    // Decodes an unpadded base64url value that must hold exactly 32 bytes in canonical form.
    private final byte[] decodeKey(String value) {
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        // The re-encode check rejects non-canonical text, such as a 43-character string whose last
        // character has nonzero unused low bits; it decodes to the same 32 bytes but re-encodes
        // differently.
        if (decoded.length != 32
                || !Intrinsics.areEqual(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded), value)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return decoded;
    }

    /**
     * Example: "18446744073709551615" passes, while "18446744073709551616" matches the 20-digit
     * pattern but exceeds MAX_UINT64 and returns false.
     */
    private final boolean isUint64(String value) {
        boolean matched = UINT64_PATTERN.matches(value);
        boolean valid = false;
        if (matched) {
            boolean result;
            try {
                result = new BigInteger(value).compareTo(MAX_UINT64) <= 0;
            } catch (Throwable e) {
                result = false;
            }
            if (result) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Returns true only for a 43-character base64url string that decodes canonically to 32 bytes;
     * an exception from decodeKey becomes false.
     */
    private final boolean isEncodedDigest(String value) {
        if (DIGEST_PATTERN.matches(value)) {
            try {
                decodeKey(value);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * All seven fields must pass. The batch id is checked as an encoded digest, and the two
     * generations as unsigned 64-bit decimals.
     */
    private final boolean isValidCoordinate(SecretCoordinate coordinate) {
        return HOME_ID_PATTERN.matches(coordinate.getHomeId())
                && REALM_ID_PATTERN.matches(coordinate.getAuthorityRealmId())
                && GRANT_ID_PATTERN.matches(coordinate.getGrantId())
                && isUint64(coordinate.getGrantGeneration())
                && isEncodedDigest(coordinate.getBatchId())
                && isUint64(coordinate.getSecretGeneration())
                && SECRET_HANDLE_PATTERN.matches(coordinate.getSecretHandle());
    }

    // Parses a stored "|"-separated secret value; returns null when it is malformed.
    public final SecretCoordinate parseCoordinate(String handle, String value) {
        try {
            // Kotlin's split with limit 0 keeps empty and trailing fields, so "a||b|" yields four
            // parts and an empty field fails its pattern instead of shifting the others.
            List list = StringsKt.split(value, new char[]{'|'}, false, 0);
            // Exactly seven parts are required: the fixed tag followed by homeId,
            // authorityRealmId, grantId, grantGeneration, batchId and secretGeneration, in that
            // order. The handle argument becomes secretHandle and must match the secret_ pattern.
            if (list.size() != 7 || !Intrinsics.areEqual(list.get(0), "DHS-001-DEVICE-GRANT-SECRET-1")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            SecretCoordinate coordinate = new SecretCoordinate((String) list.get(1), (String) list.get(2),
                    (String) list.get(3), (String) list.get(4), (String) list.get(5), (String) list.get(6), handle);
            if (!isValidCoordinate(coordinate)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            return coordinate;
        } catch (Throwable e) {
            return null;
        }
    }

    // Finds the single record whose keyed tag matches the sender tag; more than one match is rejected.
    public final SecretCoordinate resolveCandidate(String role, String rendezvousHelloDigest, String candidateSenderTag,
            List<CandidateRecord> records) {
        // The role must be "dialer" or "listener". It goes verbatim into the context, so the two
        // roles produce different tags for the same grant.
        if (!Intrinsics.areEqual(role, "dialer") && !Intrinsics.areEqual(role, "listener")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Both inputs must be canonical 43-character base64url encodings of 32 bytes.
        if (!isEncodedDigest(rendezvousHelloDigest) || !isEncodedDigest(candidateSenderTag)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (records.size() > MAX_CANDIDATES) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Iterator<CandidateRecord> iterator = records.iterator();
        SecretCoordinate match = null;
        while (iterator.hasNext()) {
            CandidateRecord record = iterator.next();
            // One malformed record or a secret that is not 32 bytes aborts the whole resolution
            // instead of being skipped.
            if (!isValidCoordinate(record.getCoordinate()) || record.getGrantSecret().length != 32) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[][] parts = new byte[1][];
            // Keys appear in alphabetical order, and values are concatenated without escaping. The
            // checks above limit every value to hex digits, decimal digits, base64url characters
            // or a fixed role word, so none of them can contain a quote.
            String context = "{\"grant_generation\":\"" + record.getCoordinate().getGrantGeneration() + "\",\"grant_id\":\""
                    + record.getCoordinate().getGrantId() + "\",\"rendezvous_hello_digest\":\"" + rendezvousHelloDigest
                    + "\",\"role\":\"" + role + "\",\"secret_generation\":\""
                    + record.getCoordinate().getSecretGeneration() + "\"}";
            PossessionKeys crypto = PossessionKeys.INSTANCE;
            parts[0] = context.getBytes(Charsets.UTF_8);
            byte[] digest = crypto.labeledHash("local-discovery-candidate-tag", parts);
            // HMAC-SHA256 keyed by this record's grant secret, over the labeled hash of the
            // context. MessageDigest.isEqual compares without stopping at the first differing
            // byte.
            if (MessageDigest.isEqual(crypto.hmacSha256(record.getGrantSecret(), digest),
                    decodeKey(candidateSenderTag))) {
                // The loop keeps going after the first match so that a second match is detected;
                // that case throws a message distinct from the other failures.
                if (match != null) {
                    throw new IllegalArgumentException("ambiguous candidate tag");
                }
                match = record.getCoordinate();
            }
        }
        // Null means no record produced the sender tag.
        return match;
    }

    /**
     * Value type for one stored grant secret's coordinates. equals and hashCode cover all seven
     * fields, and hashCode calls hashCode on each field, so a null field makes it throw.
     */
    public static final class SecretCoordinate {
        private final String homeId;
        private final String authorityRealmId;
        private final String grantId;
        private final String grantGeneration;
        private final String batchId;
        private final String secretGeneration;
        private final String secretHandle;

        public SecretCoordinate(String homeId, String authorityRealmId, String grantId, String grantGeneration,
                String batchId, String secretGeneration, String secretHandle) {
            this.homeId = homeId;
            this.authorityRealmId = authorityRealmId;
            this.grantId = grantId;
            this.grantGeneration = grantGeneration;
            this.batchId = batchId;
            this.secretGeneration = secretGeneration;
            this.secretHandle = secretHandle;
        }

        public final String getAuthorityRealmId() {
            return authorityRealmId;
        }

        public final String getBatchId() {
            return batchId;
        }

        public final String getGrantGeneration() {
            return grantGeneration;
        }

        public final String getGrantId() {
            return grantId;
        }

        public final String getHomeId() {
            return homeId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SecretCoordinate)) {
                return false;
            }
            SecretCoordinate coordinate = (SecretCoordinate) other;
            if (!Intrinsics.areEqual(homeId, coordinate.homeId)) {
                return false;
            }
            if (!Intrinsics.areEqual(authorityRealmId, coordinate.authorityRealmId)) {
                return false;
            }
            if (!Intrinsics.areEqual(grantId, coordinate.grantId)) {
                return false;
            }
            if (!Intrinsics.areEqual(grantGeneration, coordinate.grantGeneration)) {
                return false;
            }
            if (!Intrinsics.areEqual(batchId, coordinate.batchId)) {
                return false;
            }
            if (!Intrinsics.areEqual(secretGeneration, coordinate.secretGeneration)) {
                return false;
            }
            if (!Intrinsics.areEqual(secretHandle, coordinate.secretHandle)) {
                return false;
            }
            return true;
        }

        public final String getSecretGeneration() {
            return secretGeneration;
        }

        public final String getSecretHandle() {
            return secretHandle;
        }

        @Override
        public int hashCode() {
            return (((((homeId.hashCode() * 31 + authorityRealmId.hashCode()) * 31 + grantId.hashCode()) * 31
                    + grantGeneration.hashCode()) * 31 + batchId.hashCode()) * 31 + secretGeneration.hashCode()) * 31
                    + secretHandle.hashCode();
        }

        @Override
        public String toString() {
            return "Coordinate(homeId=" + homeId + ", authorityRealmId=" + authorityRealmId + ", grantId=" + grantId
                    + ", grantGeneration=" + grantGeneration + ", batchId=" + batchId + ", secretGeneration="
                    + secretGeneration + ", secretHandle=" + secretHandle + ")";
        }
    }

    /**
     * Pairs a coordinate with its grant secret. The secret array is held and returned by
     * reference, so a caller that changes it changes the record.
     */
    public static final class CandidateRecord {
        private final SecretCoordinate coordinate;
        private final byte[] grantSecret;

        public CandidateRecord(SecretCoordinate coordinate, byte[] grantSecret) {
            this.coordinate = coordinate;
            this.grantSecret = grantSecret;
        }

        public final SecretCoordinate getCoordinate() {
            return coordinate;
        }

        public final byte[] getGrantSecret() {
            return grantSecret;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CandidateRecord)) {
                return false;
            }
            CandidateRecord record = (CandidateRecord) other;
            if (!Intrinsics.areEqual(coordinate, record.coordinate)) {
                return false;
            }
            // The secret arrays are compared by reference through Intrinsics.areEqual, while
            // hashCode hashes their contents.
            if (!Intrinsics.areEqual(grantSecret, record.grantSecret)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return coordinate.hashCode() * 31 + Arrays.hashCode(grantSecret);
        }

        @Override
        public String toString() {
            // The rendered text lists every byte of the grant secret.
            String secret = Arrays.toString(grantSecret);
            return "Record(coordinate=" + coordinate + ", secret=" + secret + ")";
        }
    }
}
