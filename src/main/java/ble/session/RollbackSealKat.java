/*
 * Runs one named test phase per call against a rollback seal store and logs "phase=passed" or
 * "phase=failed:<message>" under a single tag. The seal phases build JSON requests from fixed
 * realm and alias identifiers and from 32-byte hashes filled with one byte value. They send these
 * through the store's read and advance calls and require exact fields in the returned envelopes.
 * Phases 1 to 3 depend on one another: phase 1 leaves the seal at hash 4, phase 2 expects 4 and
 * moves it to 5, and phase 3 expects 5. Each kill phase ends the process at a named point during
 * an advance, and its recover phase, run in a later process, checks the outcome.
 */
package ble.session;

import android.content.Context;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.util.List;
import java.util.Objects;

import kotlin.KotlinNothingValueException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class RollbackSealKat {
    /**
     * INSTANCE must stay declared before HASH_4 to HASH_6, because their initializers call
     * fillHashBase64 through it and static fields initialize top to bottom; placed after them, it
     * would still be null there.
     */
    public static final RollbackSealKat INSTANCE = new RollbackSealKat();
    /**
     * Phases 1 to 3 put these identifiers into every request. The kill and recover phases swap the
     * home for homeIdOf(fill) but keep the realm and alias.
     */
    private static final String HOME_ID = "home_" + StringsKt.repeat("7", 64);
    private static final String REALM_ID = "realm_" + StringsKt.repeat("8", 64);
    private static final String SEAL_ALIAS = "seal_" + StringsKt.repeat("9", 64);
    /**
     * The same absent-seal request ID is sent by phases 1 and 2, and the same present-seal ID by
     * phases 2 and 3, so later phases replay earlier requests.
     */
    private static final String ABSENT_REQUEST_ID =
        "request_" + StringsKt.repeat("8", 64);
    private static final String PRESENT_REQUEST_ID =
        "request_" + StringsKt.repeat("9", 64);
    /**
     * Each value is 32 bytes all equal to the number, URL-safe Base64 without padding, which gives
     * 43 characters.
     */
    private static final String HASH_4 = INSTANCE.fillHashBase64(4);
    private static final String HASH_5 = INSTANCE.fillHashBase64(5);
    private static final String HASH_6 = INSTANCE.fillHashBase64(6);

    private RollbackSealKat() {}

    /**
     * The catch below takes any Throwable, including one from constructing the store, so every
     * non-TLS phase logs exactly one passed or failed line.
     */
    public final void runKatPhase(Context context, String phase) {
        if (phase.startsWith("ephemeral_tls_listener_v1:") || phase.startsWith("ephemeral_tls_dialer_v1:")) {
            // TLS phases run on their own thread.
            new Thread(() -> {
                // The caller has already returned by the time this runs, so a failure here is
                // reported only through the log line, from the named thread.
                try {
                    TlsQualification.INSTANCE.dispatchPhase(phase);
                    Log.i("DaglyRollbackSealKAT", phase + "=passed");
                } catch (Throwable error) {
                    // When the error has no message, its simple class name is logged instead.
                    String message = error.getMessage();
                    if (message == null) {
                        String type = error.getClass().getSimpleName();
                        message = type == null ? "unknown" : type;
                    }
                    Log.e("DaglyRollbackSealKAT", phase + "=failed:" + message);
                }
            }, "DaglyPhysicalTlsKAT").start();
            return;
        }
        try {
            // A new store is built on every call, so phases 2 and 3 can only pass if a fresh store
            // reads the state written during the earlier phases.
            RollbackSealStore store = new RollbackSealStore(context);
            switch (phase) {
                case "phase1_v1":
                    runPhase1(store);
                    break;
                case "phase2_v1":
                    runPhase2(store);
                    break;
                case "phase3_v1":
                    runPhase3(store);
                    break;
                case "recover_pending_temp_v1":
                    // The fill value picks both the home (17 gives "home_" plus "11" repeated 32
                    // times) and the target hash, so each kill phase shares a home only with its
                    // recover phase.
                    runRecoverPending(context, 17);
                    break;
                case "kill_pending_temp_v1":
                    killAtNamedPoint(context, "pending_after_temp_fsync", 17);
                    // killAtNamedPoint either ends the process or throws, so this throw is not
                    // reached; it keeps the case from running on into the next one.
                    throw new KotlinNothingValueException();
                case "recover_pending_rename_v1":
                    runRecoverPending(context, 18);
                    break;
                case "kill_pending_rename_v1":
                    killAtNamedPoint(context, "pending_after_rename", 18);
                    throw new KotlinNothingValueException();
                case "recover_state_rename_v1":
                    runRecoverPending(context, 19);
                    break;
                case "kill_state_rename_v1":
                    killAtNamedPoint(context, "state_after_rename", 19);
                    throw new KotlinNothingValueException();
                case "recover_old_ratchet_v1":
                    runRecoverOldRatchet(context, 20);
                    break;
                case "kill_old_ratchet_v1":
                    killAtOldRatchet(context, 20);
                    throw new KotlinNothingValueException();
                case "lexical_guard_v1":
                    checkLexicalGuards();
                    break;
                case "origin_head_signing_v1":
                    new OriginHeadSigner(context).selfTest();
                    break;
                case "ephemeral_mutual_tls_v1":
                    // Unlike the prefixed TLS phases, this one runs on the caller's thread and is
                    // logged by the shared code below.
                    TlsQualification.INSTANCE.dispatchPhase(phase);
                    break;
                default:
                    throw new IllegalStateException("unsupported phase");
            }
            Log.i("DaglyRollbackSealKAT", phase + "=passed");
        } catch (Throwable error) {
            String message = error.getMessage();
            if (message == null) {
                String type = error.getClass().getSimpleName();
                message = type == null ? "unknown" : type;
            }
            Log.e("DaglyRollbackSealKAT", phase + "=failed:" + message);
        }
    }

    /**
     * Accepts an absent seal or one already at HASH_4. Rerunning after a success therefore passes
     * without advancing, and the second read uses a different request ID.
     */
    private final void runPhase1(RollbackSealStore store) throws JSONException {
        String current = readSealState(store, "request_" + StringsKt.repeat("1", 64));
        if (current != null && !Objects.equals(current, HASH_4)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (current == null) {
            String advanced = advanceAndVerify(store, buildAbsentSeal(), HASH_4);
            if (!Objects.equals(advanced, HASH_4)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        String read = readSealState(store, "request_" + StringsKt.repeat("2", 64));
        if (!Objects.equals(read, HASH_4)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * First requires phase 1's result. It then replays the absent-to-HASH_4 request, which must
     * still report HASH_4 with the seal already there, and finally advances from HASH_4 to HASH_5.
     */
    private final void runPhase2(RollbackSealStore store) throws JSONException {
        String read = readSealState(store, "request_" + StringsKt.repeat("3", 64));
        if (!Objects.equals(read, HASH_4)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String advancedAbsent = advanceAndVerify(store, buildAbsentSeal(), HASH_4);
        if (!Objects.equals(advancedAbsent, HASH_4)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String advancedPresent = advanceAndVerify(store, buildPresentSeal(HASH_5), HASH_5);
        if (!Objects.equals(advancedPresent, HASH_5)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String reread = readSealState(store, "request_" + StringsKt.repeat("4", 64));
        if (!Objects.equals(reread, HASH_5)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * With the seal at HASH_5, replaying the present request must report HASH_5. The same request
     * ID with HASH_6 as the next hash must be refused with integrity_failure, and the read after
     * it must fail the same way.
     */
    private final void runPhase3(RollbackSealStore store) throws JSONException {
        String initial = readSealState(store, "request_" + StringsKt.repeat("5", 64));
        if (!Objects.equals(initial, HASH_5)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String advanced = advanceAndVerify(store, buildPresentSeal(HASH_5), HASH_5);
        if (!Objects.equals(advanced, HASH_5)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String advance = store.advanceSealAsync(buildPresentSeal(HASH_6));
        expectIntegrityFailure(advance, "integrity_failure");
        String read = store.readSealAsync(buildReadRequest("request_" + StringsKt.repeat("6", 64)));
        expectIntegrityFailure(read, "integrity_failure");
    }

    /**
     * Checks both ok and the echoed method name. It returns null for an absent seal and the record
     * hash for a present one, and throws on any other state.
     */
    private final String readSealState(RollbackSealStore store, String requestId) throws JSONException {
        JSONObject envelope = new JSONObject(store.readSealAsync(buildReadRequest(requestId)));
        if (!envelope.getBoolean("ok")
            || !Objects.equals(
                envelope.getString("method"), "readRollbackSealAsync")) {
            throw new IllegalArgumentException(envelope.toString());
        }
        JSONObject seal = envelope.getJSONObject("seal");
        String state = seal.getString("state");
        if (Objects.equals(state, "absent")) {
            return null;
        }
        if (!Objects.equals(state, "present")) {
            throw new IllegalStateException("unexpected seal state");
        }
        return seal.getString("recordHashBase64Url");
    }

    /**
     * Returns the reported current hash only when it equals expected. Any not-ok envelope, or one
     * with another method name, is thrown with its full JSON.
     */
    private final String advanceAndVerify(RollbackSealStore store, String request, String expected) throws JSONException {
        JSONObject envelope = new JSONObject(store.advanceSealAsync(request));
        if (!envelope.getBoolean("ok")
            || !Objects.equals(
                envelope.getString("method"), "advanceRollbackSealAsync")) {
            throw new IllegalArgumentException(envelope.toString());
        }
        String current = envelope.getString("currentRecordHashBase64Url");
        if (!Objects.equals(current, expected)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return current;
    }

    private final String buildReadRequest(String requestId) throws JSONException {
        return new JSONObject().put("version", 1).put("requestId", requestId).put("homeId", HOME_ID)
                .put("authorityRealmId", REALM_ID).put("sealAlias", SEAL_ALIAS).toString();
    }

    /**
     * The predecessor describes the seal the caller believes is current, and the last field is the
     * hash to advance it to.
     */
    private final String buildSealRequest(String requestId, JSONObject predecessorSeal, String nextRecordHashBase64Url) throws JSONException {
        return new JSONObject().put("version", 1).put("requestId", requestId).put("homeId", HOME_ID)
                .put("authorityRealmId", REALM_ID).put("sealAlias", SEAL_ALIAS).put("predecessorSeal", predecessorSeal)
                .put("nextRecordHashBase64Url", nextRecordHashBase64Url).toString();
    }

    private final String buildAbsentSeal() throws JSONException {
        return buildSealRequest(
            ABSENT_REQUEST_ID,
            new JSONObject().put("state", "absent"),
            HASH_4
        );
    }

    /**
     * The predecessor is always HASH_4, whatever next is.
     */
    private final String buildPresentSeal(String next) throws JSONException {
        return buildSealRequest(
            PRESENT_REQUEST_ID,
            new JSONObject().put("state", "present").put("recordHashBase64Url", HASH_4),
            next
        );
    }

    /**
     * Passes only when ok is false and errorCode matches. A success or a different code throws
     * with the full JSON.
     */
    private final void expectIntegrityFailure(String raw, String errorCode) throws JSONException {
        JSONObject json = new JSONObject(raw);
        if (json.getBoolean("ok")
            || !Objects.equals(
                json.getString("errorCode"), errorCode)) {
            throw new IllegalArgumentException(json.toString());
        }
    }

    /**
     * Replays the exact request that killAtNamedPoint sent for the same fill: request ID of 'a's,
     * absent predecessor, target fillHashBase64(fill).
     */
    private final void runRecoverPending(Context context, int fill) throws JSONException {
        String next = fillHashBase64(fill);
        RollbackSealStore store = new RollbackSealStore(context);
        String request = buildAdvanceRequest(
            fill,
            "request_" + StringsKt.repeat("a", 64),
            null,
            next
        );
        // Either no seal or one already at the target is accepted, so the check passes whether or
        // not the killed advance had committed.
        String stateBefore = readRecordHash(store, fill);
        if (stateBefore != null) {
            if (!Objects.equals(stateBefore, next)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        String current = advanceAndVerify(store, request, next);
        if (!Objects.equals(current, next)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String active = readRecordHash(store, fill);
        if (!Objects.equals(active, next)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Unlike the pending case, the seal must already be at fill+1 (21 for fill 20) before
     * replaying. It then replays the fill-to-fill+1 request, which must still report fill+1.
     */
    private final void runRecoverOldRatchet(Context context, int fill) throws JSONException {
        String predecessor = fillHashBase64(fill);
        String next = fillHashBase64(fill + 1);
        RollbackSealStore store = new RollbackSealStore(context);
        String request = buildAdvanceRequest(
            fill,
            "request_" + StringsKt.repeat("b", 64),
            predecessor,
            next
        );
        String stateBefore = readRecordHash(store, fill);
        if (!Objects.equals(stateBefore, next)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!Objects.equals(advanceAndVerify(store, request, next), next)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String active = readRecordHash(store, fill);
        if (!Objects.equals(active, next)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Builds the same request as runRecoverPending for this fill. The store gets a callback that
     * ends the process when the reported point name equals the phase argument.
     */
    private final Void killAtNamedPoint(Context context, String phase, int fill) throws JSONException {
        String next = fillHashBase64(fill);
        String request = buildAdvanceRequest(
            fill,
            "request_" + StringsKt.repeat("a", 64),
            null,
            next
        );
        RollbackSealStore store = new RollbackSealStore(context, reached -> killAtPhase(phase, (String) reached));
        store.advanceSealAsync(request);
        // Reached only if the advance returns without the callback ever seeing the requested point
        // name.
        throw new IllegalStateException("kill point was not reached: ".concat(phase));
    }

    /**
     * Returns Unit for any other point name, so the store carries on with the advance.
     */
    private static final Unit killAtPhase(String phase, String reached) {
        if (Objects.equals(reached, phase)) {
            INSTANCE.killProcess();
            throw new KotlinNothingValueException();
        }
        return Unit.INSTANCE;
    }

    /**
     * First advances this home from absent to the fill hash, then advances from fill to fill+1
     * with a callback that ends the process at "after_old_ratchet_delete".
     */
    private final Void killAtOldRatchet(Context context, int fill) throws JSONException {
        String predecessor = fillHashBase64(fill);
        String next = fillHashBase64(fill + 1);
        RollbackSealStore setup = new RollbackSealStore(context);
        String initial = buildAdvanceRequest(
            fill,
            "request_" + StringsKt.repeat("a", 64),
            null,
            predecessor
        );
        String current = advanceAndVerify(setup, initial, predecessor);
        if (!Objects.equals(current, predecessor)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String request = buildAdvanceRequest(
            fill,
            "request_" + StringsKt.repeat("b", 64),
            predecessor,
            next
        );
        new RollbackSealStore(
            context,
            reached -> killAfterOldRatchetDelete((String) reached)
        ).advanceSealAsync(request);
        throw new IllegalStateException("old-ratchet kill point was not reached");
    }

    private static final Unit killAfterOldRatchetDelete(String reached) {
        if (Objects.equals(reached, "after_old_ratchet_delete")) {
            INSTANCE.killProcess();
            throw new KotlinNothingValueException();
        }
        return Unit.INSTANCE;
    }

    /**
     * Exit code 70 is the fallback if killing its own pid leaves the process running; the final
     * throw only keeps the method from returning normally.
     */
    private final Void killProcess() {
        Process.killProcess(Process.myPid());
        System.exit(70);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    /**
     * A null predecessor hash becomes an absent-state seal; otherwise it becomes a present seal
     * carrying that hash.
     */
    private final String buildAdvanceRequest(int fill, String requestId, String predecessorRecordHashBase64Url, String nextRecordHashBase64Url) throws JSONException {
        return new JSONObject().put("version", 1).put("requestId", requestId).put("homeId", homeIdOf(fill))
                .put("authorityRealmId", REALM_ID).put("sealAlias", SEAL_ALIAS).put(
            "predecessorSeal",
            predecessorRecordHashBase64Url == null
                ? new JSONObject().put("state", "absent")
                : new JSONObject().put("state", "present").put("recordHashBase64Url", predecessorRecordHashBase64Url)
        ).put("nextRecordHashBase64Url", nextRecordHashBase64Url).toString();
    }

    /**
     * Looser than readSealState: it checks only ok, and treats any state other than absent as
     * present.
     */
    private final String readRecordHash(RollbackSealStore store, int fill) throws JSONException {
        JSONObject envelope = new JSONObject(store.readSealAsync(buildStatusRequest(fill)));
        if (!envelope.getBoolean("ok")) {
            throw new IllegalArgumentException(envelope.toString());
        }
        JSONObject seal = envelope.getJSONObject("seal");
        if (Objects.equals(seal.getString("state"), "absent")) {
            return null;
        }
        return seal.getString("recordHashBase64Url");
    }

    /**
     * Every status read uses the same request ID of 'c's; only the home varies with fill.
     */
    private final String buildStatusRequest(int fill) throws JSONException {
        return new JSONObject().put("version", 1).put("requestId", "request_" + StringsKt.repeat("c", 64))
                .put("homeId", homeIdOf(fill)).put("authorityRealmId", REALM_ID).put("sealAlias", SEAL_ALIAS).toString();
    }

    /**
     * The first input must be accepted even though key "a" appears twice, because the two are in
     * different objects. Its value is an escaped backslash followed by plain text u0061, not a
     * Unicode escape.
     */
    private final void checkLexicalGuards() {
        JsonStructureChecker json = JsonStructureChecker.INSTANCE;
        if (json.violatesSmallJsonLimits("{\"a\":1,\"nested\":{\"a\":2},\"value\":\"\\\\u0061\"}")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The inputs, in order: a duplicate key; the same escaped text used as a key; two
        // top-level objects; a trailing no-break space; a trailing U+2028; 131072 x characters
        // then a lone quote; 64 nested arrays; and one object with 4097 members.
        List<String> invalid = CollectionsKt.listOf(new String[]{
            "{\"a\":1,\"a\":2}",
            "{\"\\\\u0061\":1}",
            "{\"a\":1}{\"b\":2}",
            "{\"a\":1}\u00A0",
            "{\"a\":1}\u2028",
            "{\"a\":" + StringsKt.repeat("x", 128 * 1024) + "\"}",
            "{\"a\":" + StringsKt.repeat("[", 64) + "0" + StringsKt.repeat("]", 64) + "}",
            "{" + CollectionsKt.joinToString(
                new IntRange(0, 4096),
                ",",
                "",
                "",
                -1,
                "...",
                value -> memberEntry((Integer) value)
            ) + "}"
        });
        // Every input must be flagged; the first one accepted fails the phase.
        for (String malformed : invalid) {
            if (!json.violatesSmallJsonLimits(malformed)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
    }

    /**
     * The cast keeps only the low 8 bits of fill, so 256 gives the same hash as 0.
     */
    private final String fillHashBase64(int fill) {
        byte[] hash = new byte[32];
        int length = hash.length;
        for (int i = 0; i < length; i++) {
            hash[i] = (byte) fill;
        }
        String encodeToString = Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        return encodeToString;
    }

    /**
     * Pads the hex form to two digits and repeats it 32 times, so 17 gives "11" repeated and 5
     * gives "05" repeated. From 256 up, the hex form has three digits and the ID gets longer.
     */
    private final String homeIdOf(int index) {
        String hex = Integer.toString(index, CharsKt.checkRadix(16));
        return "home_" + StringsKt.repeat(StringsKt.padStart(hex, 2, '0'), 32);
    }

    /**
     * Gives member text such as "k0":0; the keys are distinct, so only the member count can trip
     * the check.
     */
    private static final CharSequence memberEntry(int it) {
        return "\"k" + it + "\":0";
    }
}
