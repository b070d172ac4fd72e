package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import ea.j_2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rf.Y_2;

public final class WearActions {
    public static final WearActions instance = new WearActions();
    private static final Zg.o_2 actionIdPattern = new Zg.o_2("^[A-Za-z0-9._-]{8,100}$");
    private static final Object lock = new Object();
    private static final Zg.o_2 textPattern = new Zg.o_2("[^\\s\\u0000-\\u001F\\u007F]{1,200}");
    private static final Zg.o_2 datePattern = new Zg.o_2("\\d{4}-\\d{2}-\\d{2}");
    private static final Zg.o_2 sha256HexPattern = new Zg.o_2("[a-f0-9]{64}");

    private WearActions() {
    }

    public static qf.F_2 onReceiptPublished(j_2 item) {
        return logReceiptPublished(item);
    }

    private static final qf.F_2 logReceiptPublished(j_2 item) {
        Log.i("DaglyWearAction", "WATCH_ACTION_RECEIPT_PUBLISHED");
        return qf.F_2.a;
    }

    private static final void invokeCallback(Function1 function1, Object obj) {
        function1.invoke(obj);
    }

    private static final void logReceiptQueued(Exception exc) {
        Ff.o_2.g(exc, "it");
        Log.w("DaglyWearAction", "WATCH_ACTION_RECEIPT_QUEUED");
    }

    private static final String acceptStoredActions(Context context, da.l_2 task) {
        Ff.o_2.g(task, "task");
        if (task.q()) {
            ea.l_2 items = (ea.l_2) task.m();
            if (items != null) {
                try {
                    for (j_2 item : (Iterable<j_2>) items) {
                        WearActions wearActions = instance;
                        String path = item.a().getPath();
                        if (path != null && Zg.r_2.P(path, "/dagly/actions/", false, 2, null)) {
                            byte[] data = item.d();
                            if (data != null) {
                                wearActions.acceptPayload(context, path, data);
                            }
                        }
                    }
                    items.a();
                } catch (Throwable th) {
                    items.a();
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
        String digest = "/dagly/actions/" + actionId;
        Charset charset = StandardCharsets.UTF_8;
        Ff.o_2.f(charset, "UTF_8");
        byte[] bytes = json.getBytes(charset);
        Ff.o_2.f(bytes, "getBytes(...)");
        JSONObject action = parseAction(digest, bytes);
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
        SharedPreferences sharedPreferences = context.getSharedPreferences("dagly_wear_action_inbox", 0);
        Ff.o_2.f(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    private final NullableId readNullableId(JSONObject input, String name) {
        if (!input.has(name)) {
            return null;
        }
        if (input.isNull(name)) {
            return new NullableId(null);
        }
        String rawId = input.optString(name);
        String id = textPattern.d(rawId) ? rawId : null;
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
        Zg.o_2 pattern = textPattern;
        Ff.o_2.d(person);
        if (!pattern.d(person) || !Y_2.i(new String[]{"bilde", "enkel", "full"}).contains(profile)) {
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

    private final da.l_2 putAck(Context context, String actionId, JSONObject action) {
        ea.q_2 urgent = ea.q_2.l("/dagly/action-acks/" + actionId);
        String strJSONObject = action.toString();
        Ff.o_2.f(strJSONObject, "toString(...)");
        Charset charset = StandardCharsets.UTF_8;
        Ff.o_2.f(charset, "UTF_8");
        byte[] bytes = strJSONObject.getBytes(charset);
        Ff.o_2.f(bytes, "getBytes(...)");
        ea.q_2 request = urgent.F(bytes).M();
        Ff.o_2.f(request, "setUrgent(...)");
        da.l_2 putTask = ea.r_2.a(context).B(request);
        Ff.o_2.f(putTask, "putDataItem(...)");
        return putTask;
    }

    private final da.l_2 putReceipt(Context context, String actionId) throws JSONException {
        JSONObject receipt = buildReceipt(actionId, System.currentTimeMillis());
        ea.q_2 urgent = ea.q_2.l("/dagly/action-receipts/" + actionId);
        String strJSONObject = receipt.toString();
        Ff.o_2.f(strJSONObject, "toString(...)");
        Charset charset = StandardCharsets.UTF_8;
        Ff.o_2.f(charset, "UTF_8");
        byte[] bytes = strJSONObject.getBytes(charset);
        Ff.o_2.f(bytes, "getBytes(...)");
        ea.q_2 request = urgent.F(bytes).M();
        Ff.o_2.f(request, "setUrgent(...)");
        da.l_2 putTask = ea.r_2.a(context).B(request);
        Ff.o_2.f(putTask, "putDataItem(...)");
        return putTask;
    }

    public final JSONObject buildOutcome(String actionId, String status, String message, long completedAtEpochMs) {
        try {
            Ff.o_2.g(actionId, "actionId");
            Ff.o_2.g(status, "status");
            Ff.o_2.g(message, "message");
            JSONObject outcome = new JSONObject().put("schemaVersion", 2).put("actionId", actionId).put("status", status).put("message", message).put("completedAtEpochMs", completedAtEpochMs);
            Ff.o_2.f(outcome, "put(...)");
            return outcome;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void clearAction(Context context, String path) {
        Ff.o_2.g(context, "context");
        Ff.o_2.g(path, "path");
        String actionId = Zg.r_2.E0(path, "/dagly/actions/");
        if (!actionIdPattern.d(actionId)) {
            return;
        }
        SharedPreferences inboxPreferences = getInboxPreferences(context);
        boolean hadEnvelope = false;
        synchronized (lock) {
            hadEnvelope = inboxPreferences.contains("completed:" + actionId) || inboxPreferences.contains("quarantined:" + actionId);
            inboxPreferences.edit().remove("pending:" + actionId).remove("completed:" + actionId).remove("quarantined:" + actionId).commit();
        }
        if (hadEnvelope) {
            ea.r_2.a(context).z(Uri.parse("wear:/dagly/action-acks/" + actionId));
        }
        ea.r_2.a(context).z(Uri.parse("wear:/dagly/action-receipts/" + actionId));
    }

    public final String actionIdFromPath(String path) {
        Ff.o_2.g(path, "path");
        String id = Zg.r_2.E0(path, "/dagly/actions/");
        if (actionIdPattern.d(id)) {
            return id;
        }
        return null;
    }

    public final da.l_2 recordOutcome(Context context, String actionId, JSONObject sourceOutcome) throws JSONException {
        Ff.o_2.g(context, "context");
        Ff.o_2.g(actionId, "actionId");
        Ff.o_2.g(sourceOutcome, "sourceOutcome");
        if (!actionIdPattern.d(actionId)) {
            throw new IllegalArgumentException("actionId is invalid");
        }
        String status = sourceOutcome.optString("status");
        if (!Y_2.i(new String[]{"accepted", "needs_confirmation", "rejected"}).contains(status)) {
            throw new IllegalArgumentException("Action outcome is invalid");
        }
        String message = sourceOutcome.optString("message");
        Ff.o_2.f(message, "optString(...)");
        String safeMessage = Zg.r_2.k1(message).toString();
        if (safeMessage.length() > 300) {
            throw new IllegalArgumentException("Action message is too long");
        }
        Ff.o_2.d(status);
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
            da.l_2 task = instance.putAck(context, actionId, rejectionPayload);
            if (task != null) {
                return task;
            }
        }
        da.l_2 failedTask = da.o_2.e(new IllegalStateException("Wear action outcome is not durable"));
        Ff.o_2.f(failedTask, "forException(...)");
        return failedTask;
    }

    public final String pendingActionsJson(Context context) {
        Ff.o_2.g(context, "context");
        SharedPreferences preferences = getInboxPreferences(context);
        ArrayList malformedActions = new ArrayList();
        List actions = null;
        synchronized (lock) {
            Map<String, ?> all = preferences.getAll();
            Ff.o_2.f(all, "getAll(...)");
            Map prefixesToRemove = new LinkedHashMap();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                Ff.o_2.d(key);
                if (Zg.r_2.P(key, "pending:", false, 2, null)) {
                    prefixesToRemove.put(entry.getKey(), entry.getValue());
                }
            }
            Collection prefixes = new ArrayList();
            for (Map.Entry pending : (Set<Map.Entry>) prefixesToRemove.entrySet()) {
                String key2 = (String) pending.getKey();
                Object value = pending.getValue();
                Ff.o_2.d(key2);
                String actionId = Zg.r_2.E0(key2, "pending:");
                JSONObject action = null;
                String it = value instanceof String ? (String) value : null;
                PendingActionRecord record = it != null ? instance.restorePending(preferences, actionId, it) : null;
                if (record != null) {
                    action = record.getAction();
                } else {
                    JSONObject rejection = quarantine(preferences, actionId, "malformed_record", null, null);
                    if (rejection != null) {
                        malformedActions.add(qf.w_2.a(actionId, rejection));
                    }
                }
                if (action != null) {
                    prefixes.add(action);
                }
            }
            actions = rf.u_2.V0(prefixes, new CreatedAtComparator());
        }
        Iterator it2 = malformedActions.iterator();
        while (it2.hasNext()) {
            Pair pair = (Pair) it2.next();
            String actionId2 = (String) pair.a();
            JSONObject rejection2 = (JSONObject) pair.b();
            try {
                qf.r_2.a_2 numFailure = qf.r_2.u;
                qf.r_2.b(putAck(context, actionId2, rejection2));
            } catch (Throwable th) {
                qf.r_2.a_2 numFailure2 = qf.r_2.u;
                qf.r_2.b(qf.s_2.a(th));
            }
        }
        String strJSONArray = new JSONArray((Collection) actions).toString();
        Ff.o_2.f(strJSONArray, "toString(...)");
        return strJSONArray;
    }

    public final String checkPayload(Context context, String path, byte[] rawPayload) {
        try {
            Ff.o_2.g(context, "context");
            Ff.o_2.g(path, "path");
            if (rawPayload == null) {
                return "empty_payload";
            }
            JSONObject jSONObjectParseAction = parseAction(path, rawPayload);
            if (jSONObjectParseAction == null) {
                return "invalid_payload";
            }
            String actionId = jSONObjectParseAction.getString("actionId");
            if (getInboxPreferences(context).contains("quarantined:" + actionId)) {
                return "quarantined";
            }
            return getInboxPreferences(context).contains("completed:" + actionId) ? "already_completed" : "not_durable";
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final boolean hasPendingActions(Context context) {
        Ff.o_2.g(context, "context");
        Set keySet = getInboxPreferences(context).getAll().keySet();
        if ((keySet instanceof Collection) && keySet.isEmpty()) {
            return false;
        }
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Ff.o_2.d(key);
            if (Zg.r_2.P(key, "pending:", false, 2, null)) {
                return true;
            }
        }
        return false;
    }

    public final JSONObject acceptPayload(Context context, String path, byte[] rawPayload) {
        try {
            Ff.o_2.g(context, "context");
            Ff.o_2.g(path, "path");
            Ff.o_2.g(rawPayload, "rawPayload");
            JSONObject action = parseAction(path, rawPayload);
            if (action == null) {
                return null;
            }
            String actionId = action.getString("actionId");
            ActionState state = null;
            synchronized (lock) {
                WearActions wearActions = instance;
                state = wearActions.resolveState(wearActions.getInboxPreferences(context), action);
            }
            if (state instanceof ActionState.Pending) {
                Ff.o_2.d(actionId);
                da.l_2 receiptTask = putReceipt(context, actionId);
                Function1 function1 = item -> onReceiptPublished((j_2) item);
                receiptTask.g(result -> invokeCallback(function1, result)).e(exc -> logReceiptQueued(exc));
                return ((ActionState.Pending) state).getAction();
            }
            if (state instanceof ActionState.Terminal) {
                try {
                    qf.r_2.a_2 numFailure = qf.r_2.u;
                    Ff.o_2.d(actionId);
                    qf.r_2.b(instance.putAck(context, actionId, ((ActionState.Terminal) state).getOutcome()));
                } catch (Throwable th) {
                    qf.r_2.a_2 numFailure2 = qf.r_2.u;
                    qf.r_2.b(qf.s_2.a(th));
                }
                return null;
            }
            if (!Ff.o_2.c(state, ActionState.NotDurable.INSTANCE)) {
                throw new qf.o_2();
            }
            return null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final JSONObject parseAction(String path, byte[] rawPayload) {
        try {
            // 1 when the action must carry an authority context, 0 for legacy actions
            int schemaVersion;
            Ff.o_2.g(path, "path");
            Ff.o_2.g(rawPayload, "rawPayload");
            Object parsed;
            try {
                qf.r_2.a_2 numFailure = qf.r_2.u;
                Charset charset = StandardCharsets.UTF_8;
                Ff.o_2.f(charset, "UTF_8");
                parsed = qf.r_2.b(new JSONObject(new String(rawPayload, charset)));
            } catch (Throwable th) {
                qf.r_2.a_2 numFailure2 = qf.r_2.u;
                parsed = qf.r_2.b(qf.s_2.a(th));
            }
            JSONObject input = (JSONObject) (qf.r_2.f(parsed) ? null : parsed);
            if (input == null) {
                return null;
            }
            int schemaVersion2 = input.optInt("schemaVersion", -1);
            if (schemaVersion2 == 1) {
                if (input.length() != 5) {
                    return null;
                }
                schemaVersion = 0;
            } else if (schemaVersion2 == 2) {
                if (input.has("transportAttempt")) {
                    if (input.length() != 6 || input.optInt("transportAttempt", -1) <= 0) {
                        return null;
                    }
                    schemaVersion = 0;
                } else {
                    if (input.length() != 6) {
                        return null;
                    }
                    schemaVersion = 1;
                }
            } else {
                if (schemaVersion2 != 3) {
                    return null;
                }
                if (input.length() != 7 || input.optInt("transportAttempt", -1) <= 0) {
                    return null;
                }
                schemaVersion = 1;
            }
            String actionId = input.optString("actionId");
            if (!Zg.r_2.P(path, "/dagly/actions/", false, 2, null) || !Ff.o_2.c(Zg.r_2.E0(path, "/dagly/actions/"), actionId) || !actionIdPattern.d(actionId)) {
                return null;
            }
            String kind = input.optString("kind");
            if (!Y_2.i(new String[]{"enable_mood_checkin", "mood_checkin", "create_event", "timer_control", "complete_step", "help_request", "reminder_snooze"}).contains(kind)) {
                return null;
            }
            if (schemaVersion == 0 && Y_2.i(new String[]{"timer_control", "complete_step", "help_request", "reminder_snooze"}).contains(kind)) {
                return null;
            }
            long createdAtEpochMs = input.optLong("createdAtEpochMs", -1L);
            if (createdAtEpochMs <= 0) {
                return null;
            }
            JSONObject authorityContext = null;
            if (schemaVersion != 0 && (authorityContext = parseAuthorityContext(input.optJSONObject("authorityContext"))) == null) {
                return null;
            }
            JSONObject payload = input.optJSONObject("payload");
            if (payload == null) {
                return null;
            }
            String kct = kind;
            if (kct != null) {
                switch (kct.hashCode()) {
                    case -1724868719:
                        if (!kct.equals("help_request") || payload.length() != 1 || !(payload.opt("confirmed") instanceof Boolean) || !payload.optBoolean("confirmed")) {
                            return null;
                        }
                        break;
                    case -850002333:
                        if (kct.equals("timer_control")) {
                            String control = payload.optString("control");
                            if (payload.length() != 1 || !Y_2.i(new String[]{"pause", "resume", "reset"}).contains(control)) {
                                return null;
                            }
                        }
                        break;
                    case 184969746:
                        if (!kct.equals("complete_step")) {
                            break;
                        }
                        if (payload.length() == 3) {
                            Iterator keys = payload.keys();
                            Ff.o_2.f(keys, "keys(...)");
                            if (Ff.o_2.c(Yg.l_2.W(Yg.l_2.g(keys)), Y_2.i(new String[]{"stepKind", "itemId", "occurrenceDay"}))) {
                                String stepKind = payload.optString("stepKind");
                                String itemId = payload.optString("itemId");
                                String occurrenceDay = payload.isNull("occurrenceDay") ? null : payload.optString("occurrenceDay");
                                Zg.o_2 pattern = textPattern;
                                Ff.o_2.d(itemId);
                                if (!pattern.d(itemId)) {
                                    return null;
                                }
                                if ((!Ff.o_2.c(stepKind, "routine") || occurrenceDay != null && datePattern.d(occurrenceDay))
                                        && (!Ff.o_2.c(stepKind, "checklist") || occurrenceDay == null)
                                        && Y_2.i(new String[]{"routine", "checklist"}).contains(stepKind)) {
                                    break;
                                }
                            }
                        }
                        return null;
                    case 1697565413:
                        if (kct.equals("mood_checkin")) {
                            if (!payload.has("faceId")) {
                                return null;
                            }
                            Iterator keys2 = payload.keys();
                            Ff.o_2.f(keys2, "keys(...)");
                            Iterator it = Yg.l_2.g(keys2).iterator();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                if (!Ff.o_2.c(key, "faceId") && !Ff.o_2.c(key, "energyId")) {
                                    return null;
                                }
                            }
                            String faceId = payload.optString("faceId");
                            if (!Y_2.i(new String[]{"glad", "rolig", "trist", "stresset", "redd"}).contains(faceId)) {
                                return null;
                            }
                            if (payload.has("energyId") && !payload.isNull("energyId")) {
                                String energyId = payload.optString("energyId");
                                if (!Y_2.i(new String[]{"lav", "middels", "hoy"}).contains(energyId)) {
                                    return null;
                                }
                            }
                        }
                        break;
                    case 1778828883:
                        if (!kct.equals("reminder_snooze") || payload.length() != 2) {
                            return null;
                        }
                        Zg.o_2 pattern2 = sha256HexPattern;
                        String alarmKey = payload.optString("alarmKey");
                        Ff.o_2.f(alarmKey, "optString(...)");
                        if (!pattern2.d(alarmKey)) {
                            return null;
                        }
                        if (!Ff.o_2.c(payload.opt("minutes"), 10)) {
                            return null;
                        }
                        break;
                    case 1865599383:
                        if (!kct.equals("create_event") || payload.length() != 1 || !payload.has("transcript")) {
                            return null;
                        }
                        String transcriptRaw = payload.optString("transcript");
                        Ff.o_2.f(transcriptRaw, "optString(...)");
                        String transcript = Zg.r_2.k1(transcriptRaw).toString();
                        if (transcript.length() == 0 || transcript.length() > 500) {
                            return null;
                        }
                        break;
                    case 1912298529:
                        if (kct.equals("enable_mood_checkin")) {
                            if (payload.length() != 0) {
                                return null;
                            }
                            break;
                        }
                        break;
                }
            }
            JSONObject put = new JSONObject().put("schemaVersion", schemaVersion != 0 ? 2 : 1).put("actionId", actionId).put("kind", kind).put("createdAtEpochMs", createdAtEpochMs);
            JSONObject actionObject = authorityContext != null ? put.put("authorityContext", authorityContext) : put;
            JSONObject withPayload = actionObject.put("payload", payload);
            return withPayload;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final JSONObject buildReceipt(String actionId, long receivedAtEpochMs) throws JSONException {
        Ff.o_2.g(actionId, "actionId");
        JSONObject receipt = new JSONObject().put("schemaVersion", 2).put("actionId", actionId).put("status", "received").put("receivedAtEpochMs", receivedAtEpochMs);
        Ff.o_2.f(receipt, "put(...)");
        return receipt;
    }

    public final ActionState resolveState(SharedPreferences preferences, JSONObject action) throws JSONException {
        Ff.o_2.g(preferences, "preferences");
        Ff.o_2.g(action, "action");
        String actionId = action.getString("actionId");
        WearActionIdentity identity = JsonDigester.instance.buildIdentity(action);
        if (identity == null) {
            return ActionState.NotDurable.INSTANCE;
        }
        String quarantinedJson = preferences.getString("quarantined:" + actionId, null);
        if (quarantinedJson != null) {
            QuarantinedActionRecord.Companion companion = QuarantinedActionRecord.Companion;
            Ff.o_2.d(actionId);
            QuarantinedActionRecord it = companion.parse(actionId, quarantinedJson);
            if (it == null) {
                return toState(instance.quarantine(preferences, actionId, "malformed_record", null, identity));
            }
            return new ActionState.Terminal(it.toRejectionRecord());
        }
        String completedJson = preferences.getString("completed:" + actionId, null);
        if (completedJson != null) {
            CompletedActionRecord.Companion companion2 = CompletedActionRecord.Companion;
            Ff.o_2.d(actionId);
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
            Ff.o_2.d(actionId);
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

    public final da.l_2 flushPending(Context context) {
        Ff.o_2.g(context, "context");
        String pending = pendingActionsJson(context);
        if (!Ff.o_2.c(pending, "[]")) {
            da.l_2 resultTask = da.o_2.f(pending);
            Ff.o_2.f(resultTask, "forResult(...)");
            return resultTask;
        }
        da.l_2 items = ea.r_2.a(context).A();
        da.l_2 flushTask = items.i(task -> acceptStoredActions(context, task));
        Ff.o_2.f(flushTask, "continueWith(...)");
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
                Ff.o_2.g(action, "action");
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
                return Ff.o_2.c(this.action, pending.action);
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
                Ff.o_2.g(outcome, "outcome");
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
                return Ff.o_2.c(this.outcome, terminal.outcome);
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
            return Ff.o_2.c(this.value, nullableId.value);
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
