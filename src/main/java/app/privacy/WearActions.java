package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WearActions {
    public static final WearActions instance = new WearActions();
    private static final Regex actionIdPattern = new Regex("^[A-Za-z0-9._-]{8,100}$");
    private static final Object lock = new Object();
    private static final Regex textPattern = new Regex("[^\\s\\u0000-\\u001F\\u007F]{1,200}");
    private static final Regex datePattern = new Regex("\\d{4}-\\d{2}-\\d{2}");
    private static final Regex sha256HexPattern = new Regex("[a-f0-9]{64}");

    private WearActions() {
    }

    private static final void logReceiptPublished(DataItem item) {
        Log.i("DaglyWearAction", "WATCH_ACTION_RECEIPT_PUBLISHED");
    }

    private static final void logReceiptQueued(Exception exc) {
        Log.w("DaglyWearAction", "WATCH_ACTION_RECEIPT_QUEUED");
    }

    private static final String acceptStoredActions(Context context, Task<DataItemBuffer> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (task.isSuccessful()) {
            DataItemBuffer items = task.getResult();
            if (items != null) {
                try {
                    for (DataItem item : items) {
                        WearActions wearActions = instance;
                        String path = item.getUri().getPath();
                        if (path != null && StringsKt.startsWith(path, "/dagly/actions/", false)) {
                            byte[] data = item.getData();
                            if (data != null) {
                                wearActions.acceptPayload(context, path, data);
                            }
                        }
                    }
                    items.release();
                } catch (Throwable th) {
                    items.release();
                    throw th;
                }
            }
        }
        return instance.pendingActionsJson(context);
    }

    private final ActionState toState(JSONObject quarantined) {
        return quarantined != null ? new ActionState.Terminal(quarantined) : ActionState.NotDurable.INSTANCE;
    }

    private final PendingActionRecord restorePending(SharedPreferences preferences, String actionId, String json) {
        PendingActionRecord.Companion companion = PendingActionRecord.Companion;
        PendingActionRecord record = companion.parse(actionId, json);
        if (record != null) {
            return record;
        }
        String path = "/dagly/actions/" + actionId;
        JSONObject action = parseAction(path, json.getBytes(StandardCharsets.UTF_8));
        if (action == null) {
            return null;
        }
        PendingActionRecord fromAction = companion.fromAction(action);
        if (fromAction == null) {
            return null;
        }
        SharedPreferences.Editor editorEdit = preferences.edit();
        return editorEdit.putString("pending:" + actionId, fromAction.toJson()).commit() ? fromAction : null;
    }

    private final SharedPreferences getInboxPreferences(Context context) {
        return context.getSharedPreferences("dagly_wear_action_inbox", Context.MODE_PRIVATE);
    }

    private final NullableId readNullableId(JSONObject input, String name) {
        if (!input.has(name)) {
            return null;
        }
        if (input.isNull(name)) {
            return new NullableId(null);
        }
        String rawId = input.optString(name);
        String id = textPattern.matches(rawId) ? rawId : null;
        NullableId nullableId = id != null ? new NullableId(id) : null;
        return nullableId;
    }

    private final JSONObject parseAuthorityContext(JSONObject input) throws JSONException {
        if (input == null || input.length() != 4) {
            return null;
        }
        NullableId account = readNullableId(input, "accountId");
        if (account == null) {
            return null;
        }
        NullableId home = readNullableId(input, "homeId");
        if (home == null) {
            return null;
        }
        String person = input.optString("personId");
        String profile = input.optString("profile");
        if (!textPattern.matches(person) || !SetsKt.setOf(new String[]{"bilde", "enkel", "full"}).contains(profile)) {
            return null;
        }
        JSONObject put = new JSONObject().put("accountId", account.getValue() == null ? JSONObject.NULL : account.getValue()).put("homeId", home.getValue() == null ? JSONObject.NULL : home.getValue()).put("personId", person).put("profile", profile);
        return put;
    }

    private final JSONObject quarantine(SharedPreferences preferences, String actionId, String reason, WearActionIdentity originalIdentity, WearActionIdentity candidateIdentity) {
        QuarantinedActionRecord record = QuarantinedActionRecord.Companion.create(actionId, reason, originalIdentity, candidateIdentity);
        SharedPreferences.Editor editorEdit = preferences.edit();
        return editorEdit.remove("pending:" + actionId).remove("completed:" + actionId).putString("quarantined:" + actionId, record.toJson()).commit() ? record.toRejectionRecord() : null;
    }

    private final Task<DataItem> putAck(Context context, String actionId, JSONObject action) {
        PutDataRequest request = PutDataRequest.create("/dagly/action-acks/" + actionId).setData(action.toString().getBytes(StandardCharsets.UTF_8)).setUrgent();
        return Wearable.getDataClient(context).putDataItem(request);
    }

    private final Task<DataItem> putReceipt(Context context, String actionId) throws JSONException {
        JSONObject receipt = buildReceipt(actionId, System.currentTimeMillis());
        PutDataRequest request = PutDataRequest.create("/dagly/action-receipts/" + actionId).setData(receipt.toString().getBytes(StandardCharsets.UTF_8)).setUrgent();
        return Wearable.getDataClient(context).putDataItem(request);
    }

    public final JSONObject buildOutcome(String actionId, String status, String message, long completedAtEpochMs) {
        try {
            Intrinsics.checkNotNullParameter(actionId, "actionId");
            Intrinsics.checkNotNullParameter(status, "status");
            Intrinsics.checkNotNullParameter(message, "message");
            JSONObject outcome = new JSONObject().put("schemaVersion", 2).put("actionId", actionId).put("status", status).put("message", message).put("completedAtEpochMs", completedAtEpochMs);
            return outcome;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void clearAction(Context context, String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        String actionId = StringsKt.removePrefix(path, "/dagly/actions/");
        if (!actionIdPattern.matches(actionId)) {
            return;
        }
        SharedPreferences inboxPreferences = getInboxPreferences(context);
        boolean hadEnvelope = false;
        synchronized (lock) {
            hadEnvelope = inboxPreferences.contains("completed:" + actionId) || inboxPreferences.contains("quarantined:" + actionId);
            inboxPreferences.edit().remove("pending:" + actionId).remove("completed:" + actionId).remove("quarantined:" + actionId).commit();
        }
        if (hadEnvelope) {
            Wearable.getDataClient(context).deleteDataItems(Uri.parse("wear:/dagly/action-acks/" + actionId));
        }
        Wearable.getDataClient(context).deleteDataItems(Uri.parse("wear:/dagly/action-receipts/" + actionId));
    }

    public final String actionIdFromPath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        String id = StringsKt.removePrefix(path, "/dagly/actions/");
        if (actionIdPattern.matches(id)) {
            return id;
        }
        return null;
    }

    public final Task<DataItem> recordOutcome(Context context, String actionId, JSONObject sourceOutcome) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(actionId, "actionId");
        Intrinsics.checkNotNullParameter(sourceOutcome, "sourceOutcome");
        if (!actionIdPattern.matches(actionId)) {
            throw new IllegalArgumentException("actionId is invalid");
        }
        String status = sourceOutcome.optString("status");
        if (!SetsKt.setOf(new String[]{"accepted", "needs_confirmation", "rejected"}).contains(status)) {
            throw new IllegalArgumentException("Action outcome is invalid");
        }
        String message = sourceOutcome.optString("message");
        String safeMessage = StringsKt.trim(message).toString();
        if (safeMessage.length() > 300) {
            throw new IllegalArgumentException("Action message is too long");
        }
        JSONObject outcome = buildOutcome(actionId, status, safeMessage, System.currentTimeMillis());
        JSONObject rejectionPayload = null;
        SharedPreferences preferences = getInboxPreferences(context);
        synchronized (lock) {
            String quarantinedJson = preferences.getString("quarantined:" + actionId, null);
            JSONObject rejectionPayload2 = null;
            if (quarantinedJson != null) {
                QuarantinedActionRecord quarantined = QuarantinedActionRecord.Companion.parse(actionId, quarantinedJson);
                if (quarantined != null) {
                    rejectionPayload2 = quarantined.toRejectionRecord();
                    if (rejectionPayload2 == null) {
                        rejectionPayload2 = quarantine(preferences, actionId, "malformed_record", null, null);
                    }
                } else {
                    rejectionPayload2 = quarantine(preferences, actionId, "malformed_record", null, null);
                }
            } else {
                String completedJson = preferences.getString("completed:" + actionId, null);
                if (completedJson != null) {
                    CompletedActionRecord completed = CompletedActionRecord.Companion.parse(actionId, completedJson);
                    if (completed != null) {
                        rejectionPayload2 = completed.getOutcome();
                        if (rejectionPayload2 == null) {
                            rejectionPayload2 = quarantine(preferences, actionId, "malformed_record", null, null);
                        }
                    } else {
                        rejectionPayload2 = quarantine(preferences, actionId, "malformed_record", null, null);
                    }
                } else {
                    String pendingJson = preferences.getString("pending:" + actionId, null);
                    if (pendingJson != null) {
                        PendingActionRecord pending = instance.restorePending(preferences, actionId, pendingJson);
                        if (pending == null) {
                            rejectionPayload2 = instance.quarantine(preferences, actionId, "malformed_record", null, null);
                        } else {
                            CompletedActionRecord completed2 = CompletedActionRecord.Companion.fromPending(pending, outcome);
                            SharedPreferences.Editor editorEdit = preferences.edit();
                            rejectionPayload2 = editorEdit.remove("pending:" + actionId).putString("completed:" + actionId, completed2.toJson()).commit() ? completed2.getOutcome() : null;
                        }
                    }
                }
            }
            rejectionPayload = rejectionPayload2;
        }
        if (rejectionPayload != null) {
            Task<DataItem> task = putAck(context, actionId, rejectionPayload);
            if (task != null) {
                return task;
            }
        }
        Task<DataItem> failedTask = Tasks.forException(new IllegalStateException("Wear action outcome is not durable"));
        return failedTask;
    }

    public final String pendingActionsJson(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = getInboxPreferences(context);
        ArrayList malformedActions = new ArrayList();
        List actions = null;
        synchronized (lock) {
            Map<String, ?> all = preferences.getAll();
            Map pendingEntries = new LinkedHashMap();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                if (StringsKt.startsWith(key, "pending:", false)) {
                    pendingEntries.put(entry.getKey(), entry.getValue());
                }
            }
            Collection pendingActions = new ArrayList();
            for (Map.Entry pending : (Set<Map.Entry>) pendingEntries.entrySet()) {
                String key2 = (String) pending.getKey();
                Object value = pending.getValue();
                String actionId = StringsKt.removePrefix(key2, "pending:");
                JSONObject action = null;
                String it = value instanceof String ? (String) value : null;
                PendingActionRecord record = it != null ? instance.restorePending(preferences, actionId, it) : null;
                if (record != null) {
                    action = record.getAction();
                } else {
                    JSONObject rejection = quarantine(preferences, actionId, "malformed_record", null, null);
                    if (rejection != null) {
                        malformedActions.add(TuplesKt.to(actionId, rejection));
                    }
                }
                if (action != null) {
                    pendingActions.add(action);
                }
            }
            actions = CollectionsKt.sortedWith(pendingActions, new CreatedAtComparator());
        }
        Iterator it2 = malformedActions.iterator();
        while (it2.hasNext()) {
            Pair pair = (Pair) it2.next();
            String actionId2 = (String) pair.getFirst();
            JSONObject rejection2 = (JSONObject) pair.getSecond();
            try {
                putAck(context, actionId2, rejection2);
            } catch (Throwable ignored) {
            }
        }
        String strJSONArray = new JSONArray((Collection) actions).toString();
        return strJSONArray;
    }

    public final String checkPayload(Context context, String path, byte[] rawPayload) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(path, "path");
            if (rawPayload == null) {
                return "empty_payload";
            }
            JSONObject action = parseAction(path, rawPayload);
            if (action == null) {
                return "invalid_payload";
            }
            String actionId = action.getString("actionId");
            if (getInboxPreferences(context).contains("quarantined:" + actionId)) {
                return "quarantined";
            }
            return getInboxPreferences(context).contains("completed:" + actionId) ? "already_completed" : "not_durable";
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final boolean hasPendingActions(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Set keySet = getInboxPreferences(context).getAll().keySet();
        if ((keySet instanceof Collection) && keySet.isEmpty()) {
            return false;
        }
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (StringsKt.startsWith(key, "pending:", false)) {
                return true;
            }
        }
        return false;
    }

    public final JSONObject acceptPayload(Context context, String path, byte[] rawPayload) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(path, "path");
            Intrinsics.checkNotNullParameter(rawPayload, "rawPayload");
            JSONObject action = parseAction(path, rawPayload);
            if (action == null) {
                return null;
            }
            String actionId = action.getString("actionId");
            ActionState state = null;
            synchronized (lock) {
                state = resolveState(getInboxPreferences(context), action);
            }
            if (state instanceof ActionState.Pending) {
                Task<DataItem> receiptTask = putReceipt(context, actionId);
                receiptTask.addOnSuccessListener(item -> logReceiptPublished(item)).addOnFailureListener(exc -> logReceiptQueued(exc));
                return ((ActionState.Pending) state).getAction();
            }
            if (state instanceof ActionState.Terminal) {
                try {
                    putAck(context, actionId, ((ActionState.Terminal) state).getOutcome());
                } catch (Throwable ignored) {
                }
                return null;
            }
            return null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final JSONObject parseAction(String path, byte[] rawPayload) {
        try {
            // 1 when the action must carry an authority context, 0 for legacy actions
            int authorityRequired;
            Intrinsics.checkNotNullParameter(path, "path");
            Intrinsics.checkNotNullParameter(rawPayload, "rawPayload");
            JSONObject input;
            try {
                input = new JSONObject(new String(rawPayload, StandardCharsets.UTF_8));
            } catch (Throwable th) {
                input = null;
            }
            if (input == null) {
                return null;
            }
            int schemaVersion = input.optInt("schemaVersion", -1);
            if (schemaVersion == 1) {
                if (input.length() != 5) {
                    return null;
                }
                authorityRequired = 0;
            } else if (schemaVersion == 2) {
                if (input.has("transportAttempt")) {
                    if (input.length() != 6 || input.optInt("transportAttempt", -1) <= 0) {
                        return null;
                    }
                    authorityRequired = 0;
                } else {
                    if (input.length() != 6) {
                        return null;
                    }
                    authorityRequired = 1;
                }
            } else {
                if (schemaVersion != 3) {
                    return null;
                }
                if (input.length() != 7 || input.optInt("transportAttempt", -1) <= 0) {
                    return null;
                }
                authorityRequired = 1;
            }
            String actionId = input.optString("actionId");
            if (!StringsKt.startsWith(path, "/dagly/actions/", false) || !Intrinsics.areEqual(StringsKt.removePrefix(path, "/dagly/actions/"), actionId) || !actionIdPattern.matches(actionId)) {
                return null;
            }
            String kind = input.optString("kind");
            if (!SetsKt.setOf(new String[]{"enable_mood_checkin", "mood_checkin", "create_event", "timer_control", "complete_step", "help_request", "reminder_snooze"}).contains(kind)) {
                return null;
            }
            if (authorityRequired == 0 && SetsKt.setOf(new String[]{"timer_control", "complete_step", "help_request", "reminder_snooze"}).contains(kind)) {
                return null;
            }
            long createdAtEpochMs = input.optLong("createdAtEpochMs", -1L);
            if (createdAtEpochMs <= 0) {
                return null;
            }
            JSONObject authorityContext = null;
            if (authorityRequired != 0 && (authorityContext = parseAuthorityContext(input.optJSONObject("authorityContext"))) == null) {
                return null;
            }
            JSONObject payload = input.optJSONObject("payload");
            if (payload == null) {
                return null;
            }
            switch (kind) {
                case "help_request":
                    if (payload.length() != 1 || !(payload.opt("confirmed") instanceof Boolean) || !payload.optBoolean("confirmed")) {
                        return null;
                    }
                    break;
                case "timer_control":
                    String control = payload.optString("control");
                    if (payload.length() != 1 || !SetsKt.setOf(new String[]{"pause", "resume", "reset"}).contains(control)) {
                        return null;
                    }
                    break;
                case "complete_step":
                    if (payload.length() == 3) {
                        Iterator keys = payload.keys();
                        if (Intrinsics.areEqual(SequencesKt.toSet(SequencesKt.asSequence(keys)), SetsKt.setOf(new String[]{"stepKind", "itemId", "occurrenceDay"}))) {
                            String stepKind = payload.optString("stepKind");
                            String itemId = payload.optString("itemId");
                            String occurrenceDay = payload.isNull("occurrenceDay") ? null : payload.optString("occurrenceDay");
                            if (!textPattern.matches(itemId)) {
                                return null;
                            }
                            if ((!Intrinsics.areEqual(stepKind, "routine") || occurrenceDay != null && datePattern.matches(occurrenceDay))
                                    && (!Intrinsics.areEqual(stepKind, "checklist") || occurrenceDay == null)
                                    && SetsKt.setOf(new String[]{"routine", "checklist"}).contains(stepKind)) {
                                break;
                            }
                        }
                    }
                    return null;
                case "mood_checkin":
                    if (!payload.has("faceId")) {
                        return null;
                    }
                    Iterator keys2 = payload.keys();
                    Iterator it = SequencesKt.asSequence(keys2).iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if (!Intrinsics.areEqual(key, "faceId") && !Intrinsics.areEqual(key, "energyId")) {
                            return null;
                        }
                    }
                    String faceId = payload.optString("faceId");
                    if (!SetsKt.setOf(new String[]{"glad", "rolig", "trist", "stresset", "redd"}).contains(faceId)) {
                        return null;
                    }
                    if (payload.has("energyId") && !payload.isNull("energyId")) {
                        String energyId = payload.optString("energyId");
                        if (!SetsKt.setOf(new String[]{"lav", "middels", "hoy"}).contains(energyId)) {
                            return null;
                        }
                    }
                    break;
                case "reminder_snooze":
                    if (payload.length() != 2) {
                        return null;
                    }
                    String alarmKey = payload.optString("alarmKey");
                    if (!sha256HexPattern.matches(alarmKey)) {
                        return null;
                    }
                    if (!Intrinsics.areEqual(payload.opt("minutes"), 10)) {
                        return null;
                    }
                    break;
                case "create_event":
                    if (payload.length() != 1 || !payload.has("transcript")) {
                        return null;
                    }
                    String transcriptRaw = payload.optString("transcript");
                    String transcript = StringsKt.trim(transcriptRaw).toString();
                    if (transcript.length() == 0 || transcript.length() > 500) {
                        return null;
                    }
                    break;
                case "enable_mood_checkin":
                    if (payload.length() != 0) {
                        return null;
                    }
                    break;
            }
            JSONObject put = new JSONObject().put("schemaVersion", authorityRequired != 0 ? 2 : 1).put("actionId", actionId).put("kind", kind).put("createdAtEpochMs", createdAtEpochMs);
            JSONObject actionObject = authorityContext != null ? put.put("authorityContext", authorityContext) : put;
            JSONObject withPayload = actionObject.put("payload", payload);
            return withPayload;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final JSONObject buildReceipt(String actionId, long receivedAtEpochMs) throws JSONException {
        Intrinsics.checkNotNullParameter(actionId, "actionId");
        JSONObject receipt = new JSONObject().put("schemaVersion", 2).put("actionId", actionId).put("status", "received").put("receivedAtEpochMs", receivedAtEpochMs);
        return receipt;
    }

    public final ActionState resolveState(SharedPreferences preferences, JSONObject action) throws JSONException {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Intrinsics.checkNotNullParameter(action, "action");
        String actionId = action.getString("actionId");
        WearActionIdentity identity = JsonDigester.instance.buildIdentity(action);
        if (identity == null) {
            return ActionState.NotDurable.INSTANCE;
        }
        String quarantinedJson = preferences.getString("quarantined:" + actionId, null);
        if (quarantinedJson != null) {
            QuarantinedActionRecord.Companion companion = QuarantinedActionRecord.Companion;
            QuarantinedActionRecord it = companion.parse(actionId, quarantinedJson);
            if (it == null) {
                return toState(instance.quarantine(preferences, actionId, "malformed_record", null, identity));
            }
            return new ActionState.Terminal(it.toRejectionRecord());
        }
        String completedJson = preferences.getString("completed:" + actionId, null);
        if (completedJson != null) {
            CompletedActionRecord.Companion companion2 = CompletedActionRecord.Companion;
            CompletedActionRecord it2 = companion2.parse(actionId, completedJson);
            if (it2 == null) {
                return toState(instance.quarantine(preferences, actionId, "malformed_record", null, identity));
            }
            if (ActionValidator.identitiesMatch(it2.getIdentity(), identity)) {
                return new ActionState.Terminal(it2.getOutcome());
            }
            return toState(instance.quarantine(preferences, actionId, "envelope_mismatch", it2.getIdentity(), identity));
        }
        String pendingJson = preferences.getString("pending:" + actionId, null);
        if (pendingJson != null) {
            PendingActionRecord it3 = restorePending(preferences, actionId, pendingJson);
            if (it3 == null) {
                return toState(instance.quarantine(preferences, actionId, "malformed_record", null, identity));
            }
            if (ActionValidator.identitiesMatch(it3.getIdentity(), identity)) {
                return new ActionState.Pending(it3.getAction());
            }
            return toState(instance.quarantine(preferences, actionId, "envelope_mismatch", it3.getIdentity(), identity));
        }
        PendingActionRecord record = PendingActionRecord.Companion.fromAction(action);
        if (record == null) {
            return ActionState.NotDurable.INSTANCE;
        }
        SharedPreferences.Editor editorEdit = preferences.edit();
        return editorEdit.putString("pending:" + actionId, record.toJson()).commit() ? new ActionState.Pending(record.getAction()) : ActionState.NotDurable.INSTANCE;
    }

    public final Task<String> flushPending(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String pending = pendingActionsJson(context);
        if (!Intrinsics.areEqual(pending, "[]")) {
            Task<String> resultTask = Tasks.forResult(pending);
            return resultTask;
        }
        Task<DataItemBuffer> items = Wearable.getDataClient(context).getDataItems();
        Task<String> flushTask = items.continueWith(task -> acceptStoredActions(context, task));
        return flushTask;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface ActionState {

        final class NotDurable implements ActionState {
            public static final ActionState.NotDurable INSTANCE = new ActionState.NotDurable();

            private NotDurable() {
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                return !(other instanceof ActionState.NotDurable) ? false : true;
            }

            @Override
            public int hashCode() {
                return 936277383;
            }

            @Override
            public String toString() {
                return "NotDurable";
            }
        }

        final class Pending implements ActionState {
            private final JSONObject action;

            public Pending(JSONObject action) {
                Intrinsics.checkNotNullParameter(action, "action");
                this.action = action;
            }

            public final JSONObject getAction() {
                return this.action;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof ActionState.Pending)) {
                    return false;
                }
                ActionState.Pending pending = (ActionState.Pending) other;
                return Intrinsics.areEqual(this.action, pending.action);
            }

            @Override
            public int hashCode() {
                return this.action.hashCode();
            }

            @Override
            public String toString() {
                return "Pending(action=" + this.action + ")";
            }
        }

        final class Terminal implements ActionState {
            private final JSONObject outcome;

            public Terminal(JSONObject outcome) {
                Intrinsics.checkNotNullParameter(outcome, "outcome");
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
                if (!(other instanceof ActionState.Terminal)) {
                    return false;
                }
                ActionState.Terminal terminal = (ActionState.Terminal) other;
                return Intrinsics.areEqual(this.outcome, terminal.outcome);
            }

            @Override
            public int hashCode() {
                return this.outcome.hashCode();
            }

            @Override
            public String toString() {
                return "Terminal(outcome=" + this.outcome + ")";
            }
        }
    }

    private static final class NullableId {
        private final String value;

        public NullableId(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NullableId)) {
                return false;
            }
            NullableId nullableId = (NullableId) other;
            return Intrinsics.areEqual(this.value, nullableId.value);
        }

        @Override
        public int hashCode() {
            String str = this.value;
            if (str == null) {
                return 0;
            }
            return str.hashCode();
        }

        @Override
        public String toString() {
            return "NullableId(value=" + this.value + ")";
        }
    }
}
