package expo.modules.daglyhomesynccrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ReplayGuard {
    private static final Pattern hexDigestPattern = Pattern.compile("^[0-9a-f]{64}$");
    private static final Set<String> acceptedKeys = new LinkedHashSet<>(Arrays.asList("state", "digest", "outcome"));
    private static final Set<String> quarantinedKeys = Collections.singleton("state");
    public static final ReplayGuard instance = new ReplayGuard();

    public static final class ReplayEquivocationException extends IllegalStateException {
        public ReplayEquivocationException() {
            super("replay_equivocation");
        }
    }

    public interface ReplayResult {
        public static final class Quarantine implements ReplayResult {
            public static final Quarantine instance = new Quarantine();

            private Quarantine() {
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Quarantine)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return 619463497;
            }

            @Override
            public String toString() {
                return "Quarantine";
            }
        }

        public static final class Rejected implements ReplayResult {
            public static final Rejected instance = new Rejected();

            private Rejected() {
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Rejected)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return 459494489;
            }

            @Override
            public String toString() {
                return "Rejected";
            }
        }

        public static final class Replay implements ReplayResult {
            private final JSONObject outcome;

            public Replay(JSONObject outcome) {
                this.outcome = outcome;
            }

            public final JSONObject getOutcome() {
                return this.outcome;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Replay)) {
                    return false;
                }
                Replay replay = (Replay) other;
                if (!Objects.equals(this.outcome, replay.outcome)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return this.outcome.hashCode();
            }

            @Override
            public String toString() {
                return "Replay(outcome=" + this.outcome + ")";
            }
        }

        public static final class Run implements ReplayResult {
            public static final Run instance = new Run();

            private Run() {
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Run)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return -1197359664;
            }

            @Override
            public String toString() {
                return "Run";
            }
        }
    }

    private ReplayGuard() {
    }

    private final String sha256Hex(String input) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append("0123456789abcdef".charAt((value & 255) >> 4));
            builder.append("0123456789abcdef".charAt(value & 15));
        }
        return builder.toString();
    }

    private final Set<String> entryKeys(JSONObject object) {
        Iterator<String> keys = object.keys();
        Set<String> result = new LinkedHashSet<>();
        while (keys.hasNext()) {
            result.add(keys.next());
        }
        return result;
    }

    public final String canonicalDigestKey(String method, String requestId, byte[] canonicalRequestDigest) {
        if (canonicalRequestDigest.length != 32) {
            throw new IllegalArgumentException("malformed_canonical_request_digest");
        }
        // Fields are NUL-separated so distinct inputs cannot produce the same hashed string
        return sha256Hex("digest\u0000" + method + "\u0000" + requestId + "\u0000" + toHex(canonicalRequestDigest));
    }

    public final JSONObject recordAccepted(JSONObject entries, String key, String digest, JSONObject outcome) {
        try {
            String outcomeJson = outcome.toString();
            if (outcomeJson.getBytes(StandardCharsets.UTF_8).length > 4096) {
                throw new IllegalArgumentException("outcome_too_large");
            }
            return entries.put(key, new JSONObject().put("state", "accepted").put("digest", digest).put("outcome", outcomeJson));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final ReplayResult resolve(JSONObject entries, String key, String digest) {
        try {
            JSONObject entry = entries.optJSONObject(key);
            if (entry == null) {
                return ReplayResult.Run.instance;
            }
            if (Objects.equals(entry.optString("state"), "quarantined")) {
                return ReplayResult.Rejected.instance;
            }
            if (Objects.equals(entry.optString("state"), "accepted") && Objects.equals(entryKeys(entry), acceptedKeys) && Objects.equals(entry.optString("digest"), digest)) {
                return new ReplayResult.Replay(new JSONObject(entry.getString("outcome")));
            }
            return ReplayResult.Quarantine.instance;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String requestKey(String method, String requestId) {
        return sha256Hex("key\u0000" + method + "\u0000" + requestId);
    }

    public final JSONObject quarantine(JSONObject entries, String key) {
        try {
            return entries.put(key, new JSONObject().put("state", "quarantined"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final boolean validateEntries(JSONObject entries) {
        try {
            if (entries.length() > 4096) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!hexDigestPattern.matcher(key).matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JSONObject entry = entries.getJSONObject(key);
                String state = entry.optString("state");
                if (Objects.equals(state, "quarantined")) {
                    if (!Objects.equals(entryKeys(entry), quarantinedKeys)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } else {
                    if (!Objects.equals(state, "accepted")) {
                        throw new IllegalStateException("invalid replay state");
                    }
                    if (!Objects.equals(entryKeys(entry), acceptedKeys)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String digest = entry.getString("digest");
                    if (!hexDigestPattern.matcher(digest).matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String outcomeJson = entry.getString("outcome");
                    if (outcomeJson.getBytes(StandardCharsets.UTF_8).length > 4096) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    new JSONObject(outcomeJson);
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
