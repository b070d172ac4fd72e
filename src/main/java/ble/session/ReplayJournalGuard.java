package ble.session;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplayJournalGuard {
    public static final ReplayJournalGuard instance = new ReplayJournalGuard();
    private static final Regex digestPattern = new Regex("^[0-9a-f]{64}$");
    private static final Regex requestKeyPattern = new Regex("^request\\.request_[0-9a-f]{64}$");
    private static final Set allowedMethods = SetsKt.setOf(new String[]{"signApplicationKeyPossessionAsync", "signTransportKeyPossessionAsync", "createRecipientKeyPossessionAsync", "createLocalDiscoverySecretAsync", "wrapLocalDiscoverySecretAsync", "signGovernanceEventAsync", "signGenesisGovernanceEventAsync", "signMemberGovernanceEventAsync", "signGovernancePayloadAsync", "createSignedStatusAsync", "readRollbackSealAsync", "advanceRollbackSealAsync"});

    private ReplayJournalGuard() {
    }

    private final boolean ensureDirectory(File parent, File directory) {
        try {
            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                syncDirectory(parent);
            }
            return directory.isDirectory() && syncDirectory(parent);
        } catch (Exception e) {
            return false;
        }
    }

    private final boolean hasOnlyKeys(JSONObject object, Set set) {
        Set keySet;
        Iterator<String> keys = object.keys();
        keySet = SequencesKt.toSet(SequencesKt.asSequence(keys));
        return Objects.equals(keySet, set);
    }

    // bit 0x80 of the mask selects the default (null) for beforeCommit
    public static String guardedExecuteDefault(ReplayJournalGuard guard, Context context, String method, JSONObject request, String exactRequestJson, Function1 failure, Function1 validateOutcome, Function0 operation, Function0 beforeCommit, int mask, Object marker) {
        return guard.guardedExecute(context, method, request, exactRequestJson, failure, validateOutcome, operation, (mask & 128) != 0 ? null : beforeCommit);
    }

    private final String executeReplayProtected(File directory, String method, JSONObject request, String exactRequestJson, Function1 failure, Function1 validateOutcome, Function0 operation, Function0 beforeCommit) throws NoSuchAlgorithmException, JSONException {
        String value;
        JSONObject journal = loadJournal(directory);
        if (journal == null) {
            return (String) failure.invoke("operation_failed");
        }
        String key = "request." + request.getString("requestId");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // the digest binds the method name to the exact request text
        byte[] bytes = (method + "\u0000" + exactRequestJson).getBytes(Charsets.UTF_8);
        byte[] digestBytes = digest.digest(bytes);
        String digestHex = toHex(digestBytes);
        JSONObject existing = journal.optJSONObject(key);
        if (Objects.equals(existing != null ? existing.optString("state") : null, "quarantined")) {
            return (String) failure.invoke("replay_equivocation");
        }
        if (existing != null) {
            // a replay is answered from the journal only when it matches the recorded request exactly
            if (hasOnlyKeys(existing, SetsKt.setOf(new String[]{"state", "method", "digest", "outcome"})) && Objects.equals(existing.optString("state"), "accepted") && Objects.equals(existing.optString("method"), method) && Objects.equals(existing.optString("digest"), digestHex)) {
                value = existing.optString("outcome");
                Boolean boolValue = (Boolean) validateOutcome.invoke(value);
                if (boolValue) {
                    value = existing.getString("outcome");
                    return value;
                }
            }
            journal.put(key, new JSONObject().put("state", "quarantined").put("method", method));
            if (!saveJournal(directory, journal)) {
                return (String) failure.invoke("operation_failed");
            }
            return (String) failure.invoke("replay_equivocation");
        }
        if (journal.length() >= 4096) {
            return (String) failure.invoke("operation_failed");
        }
        String outcome = (String) operation.invoke();
        boolean valid = ((Boolean) validateOutcome.invoke(outcome)).booleanValue();
        if (!valid) {
            return (String) failure.invoke("integrity_failure");
        }
        if (beforeCommit != null) {
            beforeCommit.invoke();
        }
        journal.put(key, new JSONObject().put("state", "accepted").put("method", method).put("digest", digestHex).put("outcome", outcome));
        if (saveJournal(directory, journal)) {
            return outcome;
        }
        return (String) failure.invoke("operation_failed");
    }

    private final boolean syncDirectory(File file) {
        try {
            FileDescriptor descriptor;
            descriptor = Os.open(file.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            try {
                Os.fsync(descriptor);
                return true;
            } finally {
                Os.close(descriptor);
            }
        } catch (Exception e) {
            return false;
        }
    }

    private final String toHex(byte[] data) {
        return ArraysKt.joinToString(data, "", "", "", -1, "...", b -> byteToHex(b));
    }

    private static final CharSequence byteToHex(byte b) {
        return String.format("%02x", b);
    }

    // entries are either accepted (with digest and outcome) or quarantined
    private final JSONObject loadJournal(File directory) {
        long length;
        JSONObject result;
        Iterator<String> keys;
        File journalFile = new File(directory, "journal-v1.json");
        if (!journalFile.exists()) {
            return new JSONObject();
        }
        try {
            if (journalFile.isFile()) {
                length = journalFile.length();
                if (1 <= length && length < 33554433) {
                    String text = FilesKt.readText(journalFile, Charsets.UTF_8);
                    if (JsonStructureChecker.INSTANCE.violatesBulkJsonLimits(text)) {
                        throw new IllegalArgumentException("Failed requirement.".toString());
                    }
                    JSONObject root = new JSONObject(text);
                    if (!hasOnlyKeys(root, SetsKt.setOf(new String[]{"version", "entries"}))) {
                        throw new IllegalArgumentException("Failed requirement.".toString());
                    }
                    if (!Objects.equals(root.opt("version"), 1)) {
                        throw new IllegalArgumentException("Failed requirement.".toString());
                    }
                    JSONObject entries = root.getJSONObject("entries");
                    if (entries.length() > 4096) {
                        throw new IllegalArgumentException("Failed requirement.".toString());
                    }
                    keys = entries.keys();
                    while (true) {
                        if (keys.hasNext()) {
                            String next = keys.next();
                            if (requestKeyPattern.matches(next)) {
                                JSONObject entry = entries.getJSONObject(next);
                                String methodName = entry.optString("method");
                                if (!allowedMethods.contains(methodName)) {
                                    throw new IllegalArgumentException("Failed requirement.".toString());
                                }
                                String stateName = entry.optString("state");
                                if (Objects.equals(stateName, "quarantined")) {
                                    if (!hasOnlyKeys(entry, SetsKt.setOf(new String[]{"state", "method"}))) {
                                        throw new IllegalArgumentException("Failed requirement.".toString());
                                    }
                                } else {
                                    if (!Objects.equals(stateName, "accepted")) {
                                        throw new IllegalStateException("invalid replay state");
                                    }
                                    if (!hasOnlyKeys(entry, SetsKt.setOf(new String[]{"state", "method", "digest", "outcome"}))) {
                                        throw new IllegalArgumentException("Failed requirement.".toString());
                                    }
                                    if (digestPattern.matches(entry.getString("digest"))) {
                                        String replayOutcomeText = entry.getString("outcome");
                                        byte[] bytes = replayOutcomeText.getBytes(Charsets.UTF_8);
                                        if (bytes.length <= 8192) {
                                            continue;
                                        }
                                    }
                                    throw new IllegalArgumentException("Failed requirement.".toString());
                                }
                            } else {
                                throw new IllegalArgumentException("Failed requirement.".toString());
                            }
                        } else {
                            result = entries;
                            break;
                        }
                    }
                    return result;
                }
            }
            throw new IllegalArgumentException("Failed requirement.".toString());
        } catch (Exception e) {
            return null;
        }
    }

    private final boolean saveJournal(File directory, JSONObject entries) throws JSONException {
        if (entries.length() > 4096) {
            return false;
        }
        JSONObject root = new JSONObject().put("version", 1).put("entries", entries);
        byte[] bytes = root.toString().getBytes(Charsets.UTF_8);
        if (1 <= bytes.length && bytes.length < 33554433) {
            File tempFile;
            try {
                tempFile = File.createTempFile("journal-v1.", ".tmp", directory);
            } catch (Exception e) {
                return false;
            }
            // written to a temporary file first, then renamed over the journal
            try {
                try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                    stream.write(bytes);
                    stream.getFD().sync();
                }
                Os.rename(tempFile.getAbsolutePath(), new File(directory, "journal-v1.json").getAbsolutePath());
                syncDirectory(directory);
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
        return false;
    }

    public final String guardedExecute(Context context, String method, JSONObject request, String exactRequestJson, Function1 failure, Function1 validateOutcome, Function0 operation, Function0 beforeCommit) {
        File journalDirectory = new File(context.getFilesDir(), "home-sync-device-grant-crypto-v1");
        File filesDir = context.getFilesDir();
        if (!ensureDirectory(filesDir, journalDirectory)) {
            return (String) failure.invoke("operation_failed");
        }
        File lockFile = new File(journalDirectory, "journal-v1.lock");
        FileChannel channel;
        try {
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
        } catch (Exception e) {
            return (String) failure.invoke("operation_failed");
        }
        // an exclusive lock on the lock file is held while the journal is read and written
        try (FileChannel lockedChannel = channel; FileLock lock = lockedChannel.lock()) {
            return instance.executeReplayProtected(journalDirectory, method, request, exactRequestJson, failure, validateOutcome, operation, beforeCommit);
        } catch (Exception e) {
            return (String) failure.invoke("operation_failed");
        }
    }
}
