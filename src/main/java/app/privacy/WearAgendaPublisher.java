package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WearAgendaPublisher {

    public static final WearAgendaPublisher INSTANCE = new WearAgendaPublisher();

    private static final Object publishLock = new Object();

    // Fingerprint of the payload that is currently being published, if any.
    private static String pendingFingerprint;

    private static final Regex safeTextPattern;

    private WearAgendaPublisher() {
    }

    static {
        String pattern = "[^\\s\\u0000-\\u001F\\u007F]{1,200}";
        safeTextPattern = new Regex(pattern);
    }

    private final String fingerprint(String source) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = source.getBytes(charset);
        byte[] hash = digest.digest(bytes);
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", value -> toHex(((Number) value).byteValue()));
    }

    private static final CharSequence toHex(byte it) {
        return String.format("%02x", it);
    }

    private final synchronized long nextRevision(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("dagly_wear_agenda", Context.MODE_PRIVATE);
        long previous = sharedPref.getLong("last_revision", 0L);
        long candidate = Math.max(System.currentTimeMillis(), previous + 1);
        sharedPref.edit().putLong("last_revision", candidate).apply();
        return candidate;
    }

    private final String readScope(JSONObject source, String name) {
        String message;
        if (!source.has(name)) {
            message = "Agenda " + name + " scope is missing";
            throw new IllegalArgumentException(message.toString());
        }
        if (source.isNull(name)) {
            return null;
        }
        String value = source.optString(name);
        if (!safeTextPattern.matches(value)) {
            message = "Agenda " + name + " scope is invalid";
            throw new IllegalArgumentException(message.toString());
        }
        return value;
    }

    private static final Boolean completePublication(String fingerprint, SharedPreferences sharedPref, JSONObject payload, Task<DataItem> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (!task.isSuccessful()) {
            synchronized (publishLock) {
                if (Intrinsics.areEqual(pendingFingerprint, fingerprint)) {
                    pendingFingerprint = null;
                }
            }
            Exception exception = task.getException();
            throw sneakyThrow(exception == null ? new IllegalStateException("Wear agenda publication failed") : exception);
        }
        synchronized (publishLock) {
            if (Intrinsics.areEqual(pendingFingerprint, fingerprint)) {
                boolean committed = sharedPref.edit().putString("last_fingerprint", fingerprint).putString("last_payload", payload.toString()).commit();
                String persistedFingerprint = sharedPref.getString("last_fingerprint", null);
                if (!committed || !Intrinsics.areEqual(persistedFingerprint, fingerprint) || !Intrinsics.areEqual(sharedPref.getString("last_payload", null), payload.toString())) {
                    pendingFingerprint = null;
                    throw new IllegalStateException("Wear agenda publication readback failed");
                }
                pendingFingerprint = null;
            }
        }
        return Boolean.TRUE;
    }

    private final Task<DataItem> sendPayload(Context context, JSONObject payload) {
        PutDataRequest request = PutDataRequest.create("/dagly/agenda").setData(payload.toString().getBytes(StandardCharsets.UTF_8)).setUrgent();
        Task<DataItem> task = Wearable.getDataClient(context).putDataItem(request);
        return task;
    }

    private final JSONObject buildPayload(JSONObject raw, boolean cleared) throws JSONException {
        if (raw.optInt("schemaVersion", -1) != 4) {
            throw new IllegalArgumentException("Unsupported agenda schema");
        }
        String privateSummary = "private_summary";
        String privacyMode = raw.optString("privacyMode");
        boolean modeIsValid = SetsKt.setOf(new String[]{"full", privateSummary}).contains(privacyMode);
        if (!modeIsValid) {
            throw new IllegalArgumentException("privacyMode is invalid");
        }
        JSONArray rawItems = raw.optJSONArray("items");
        if (rawItems == null) {
            rawItems = new JSONArray();
        }
        if (!(rawItems.length() <= 20)) {
            throw new IllegalArgumentException("Too many agenda items");
        }
        JSONArray safeItems = new JSONArray();
        for (int i = 0; i < rawItems.length(); i++) {
            JSONObject jsonObject = rawItems.optJSONObject(i);
            if (jsonObject != null) {
                JSONObject it = jsonObject;
                String title = StringsKt.trim(it.optString("title")).toString();
                String start = StringsKt.trim(it.optString("startsAtIso")).toString();
                String end = StringsKt.trim(it.optString("endsAtIso")).toString();
                String source = it.optString("source");
                String symbol = StringsKt.trim(it.optString("symbolName")).toString();
                boolean titleIsValid = title.length() > 0 && title.length() <= 200;
                if (!titleIsValid) {
                    throw new IllegalArgumentException("Agenda title is invalid");
                }
                boolean timesAreValid = 10 <= start.length() && start.length() < 81 && 10 <= end.length() && end.length() < 81;
                if (!timesAreValid) {
                    throw new IllegalArgumentException("Agenda time is invalid");
                }
                if (!Intrinsics.areEqual(source, "dagly") && !Intrinsics.areEqual(source, "calendar")) {
                    throw new IllegalArgumentException("Agenda source is invalid");
                }
                if (new Regex("[a-z0-9_-]{1,80}").matches(symbol)) {
                    String displayTitle = Intrinsics.areEqual(privacyMode, privateSummary) ? "Planlagt aktivitet" : title;
                    String displaySymbol = Intrinsics.areEqual(privacyMode, privateSummary) ? "avtale" : symbol;
                    safeItems.put(new JSONObject().put("title", displayTitle).put("startsAtIso", start).put("endsAtIso", end).put("source", source).put("symbolName", displaySymbol));
                } else {
                    throw new IllegalArgumentException("Agenda symbol is invalid");
                }
            } else {
                throw new IllegalArgumentException("Agenda item is invalid");
            }
        }
        JSONObject presentation = buildPresentation(raw.optJSONObject("presentation"));
        boolean resolvedCleared = raw.optBoolean("cleared", cleared);
        JSONObject authorityContext = resolvedCleared ? null : buildAuthorityContext(raw.optJSONObject("authorityContext"));
        if (authorityContext != null && !Intrinsics.areEqual(authorityContext.optString("profile"), presentation.optString("level"))) {
            throw new IllegalArgumentException("Agenda authority profile does not match presentation");
        }
        Object currentStep = resolvedCleared ? JSONObject.NULL : buildCurrentStep(raw.optJSONObject("currentStep"), privacyMode);
        if (currentStep == null) {
            currentStep = JSONObject.NULL;
        }
        Object timerControl = resolvedCleared ? JSONObject.NULL : buildTimerControl(raw.optJSONObject("timerControl"));
        if (timerControl == null) {
            timerControl = JSONObject.NULL;
        }
        JSONObject header = new JSONObject().put("schemaVersion", 4).put("cleared", resolvedCleared);
        String generatedAt = raw.optString("generatedAtIso");
        JSONObject canonical = header.put("generatedAtIso", StringsKt.take(generatedAt, 80)).put("privacyMode", privacyMode).put("moodCheckInEnabled", !Intrinsics.areEqual(presentation.optString("level"), "bilde") && raw.optBoolean("moodCheckInEnabled", false)).put("analyticsConsent", raw.optBoolean("analyticsConsent", false)).put("presentation", presentation).put("authorityContext", authorityContext == null ? JSONObject.NULL : authorityContext).put("currentStep", currentStep).put("timerControl", timerControl).put("helpEnabled", !resolvedCleared && raw.optBoolean("helpEnabled", false)).put("items", safeItems);
        return canonical;
    }

    private final JSONObject buildAuthorityContext(JSONObject raw) throws JSONException {
        if (raw == null || raw.length() != 4) {
            throw new IllegalArgumentException("Agenda authority context is missing");
        }
        String accountId = readScope(raw, "accountId");
        String homeId = readScope(raw, "homeId");
        String personId = raw.optString("personId");
        String profile = raw.optString("profile");
        if (!safeTextPattern.matches(personId)) {
            throw new IllegalArgumentException("Agenda person scope is invalid");
        }
        boolean profileIsValid = SetsKt.setOf(new String[]{"bilde", "enkel", "full"}).contains(profile);
        if (!profileIsValid) {
            throw new IllegalArgumentException("Agenda profile scope is invalid");
        }
        JSONObject context = new JSONObject().put("accountId", accountId == null ? JSONObject.NULL : accountId).put("homeId", homeId == null ? JSONObject.NULL : homeId).put("personId", personId).put("profile", profile);
        return context;
    }

    private final JSONObject buildCurrentStep(JSONObject raw, String privacyMode) throws JSONException {
        String occurrenceDay;
        if (raw == null) {
            return null;
        }
        String kind = raw.optString("kind");
        String itemId = raw.optString("itemId");
        String title = StringsKt.trim(raw.optString("title")).toString();
        String symbol = StringsKt.trim(raw.optString("symbolName")).toString();
        if (raw.isNull("occurrenceDay")) {
            occurrenceDay = null;
        } else {
            occurrenceDay = raw.optString("occurrenceDay");
        }
        boolean kindIsValid = SetsKt.setOf(new String[]{"routine", "checklist"}).contains(kind);
        if (!kindIsValid) {
            throw new IllegalArgumentException("Current step kind is invalid");
        }
        if (!safeTextPattern.matches(itemId)) {
            throw new IllegalArgumentException("Current step id is invalid");
        }
        boolean titleIsValid = title.length() > 0 && title.length() <= 200;
        if (!titleIsValid) {
            throw new IllegalArgumentException("Current step title is invalid");
        }
        if (!new Regex("[a-z0-9_-]{1,80}").matches(symbol)) {
            throw new IllegalArgumentException("Current step symbol is invalid");
        }
        // Routines need a valid yyyy-MM-dd occurrence day, checklists must have none.
        boolean occurrenceIsInvalid = (!Intrinsics.areEqual(kind, "routine") || occurrenceDay == null || !new Regex("\\d{4}-\\d{2}-\\d{2}").matches(occurrenceDay)) && (!Intrinsics.areEqual(kind, "checklist") || occurrenceDay != null);
        if (occurrenceIsInvalid) {
            throw new IllegalArgumentException("Current step occurrence is invalid");
        }
        JSONObject step = new JSONObject().put("kind", kind).put("itemId", itemId).put("title", Intrinsics.areEqual(privacyMode, "private_summary") ? "Planlagt steg" : title).put("symbolName", Intrinsics.areEqual(privacyMode, "private_summary") ? "avtale" : symbol);
        Object currentStepOccurrenceDay = occurrenceDay == null ? JSONObject.NULL : occurrenceDay;
        return step.put("occurrenceDay", currentStepOccurrenceDay);
    }

    private final JSONObject buildPresentation(JSONObject raw) throws JSONException {
        if (raw == null) {
            throw new IllegalArgumentException("Agenda presentation is missing");
        }
        String level = raw.optString("level");
        String theme = raw.optString("theme");
        String contrast = raw.optString("contrast");
        Object askEnabledValue = raw.opt("askEnabled");
        boolean resolvedAskEnabled = true;
        if (!raw.has("askEnabled")) {
            resolvedAskEnabled = true;
        } else if (askEnabledValue instanceof Boolean) {
            resolvedAskEnabled = ((Boolean) askEnabledValue).booleanValue();
        } else {
            throw new IllegalArgumentException("Agenda presentation ASK preference is invalid");
        }
        boolean levelIsValid = SetsKt.setOf(new String[]{"bilde", "enkel", "full"}).contains(level);
        if (!levelIsValid) {
            throw new IllegalArgumentException("Agenda presentation level is invalid");
        }
        boolean themeIsValid = SetsKt.setOf(new String[]{"standard", "feminin", "maskulin", "naturlig"}).contains(theme);
        if (!themeIsValid) {
            throw new IllegalArgumentException("Agenda presentation theme is invalid");
        }
        boolean contrastIsValid = SetsKt.setOf(new String[]{"normal", "high"}).contains(contrast);
        if (!contrastIsValid) {
            throw new IllegalArgumentException("Agenda presentation contrast is invalid");
        }
        JSONObject presentation = new JSONObject().put("level", level).put("theme", theme).put("contrast", contrast).put("askEnabled", resolvedAskEnabled);
        return presentation;
    }

    private final JSONObject buildTimerControl(JSONObject raw) throws JSONException {
        if (raw == null) {
            return null;
        }
        String runState = raw.optString("runState");
        int remainingSeconds = raw.optInt("remainingSeconds", -1);
        int totalSeconds = raw.optInt("totalSeconds", -1);
        boolean runStateIsValid = SetsKt.setOf(new String[]{"idle", "running", "paused", "completed"}).contains(runState);
        if (!runStateIsValid) {
            throw new IllegalArgumentException("Timer run state is invalid");
        }
        if (remainingSeconds < 0 || totalSeconds < 0) {
            throw new IllegalArgumentException("Timer duration is invalid");
        }
        return new JSONObject().put("runState", runState).put("remainingSeconds", remainingSeconds).put("totalSeconds", totalSeconds);
    }

    public final Task<Boolean> publish(Context context, JSONObject source) throws NoSuchAlgorithmException, JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(source, "source");
        JSONObject payload = buildPayload(source, false);
        // Fields that change on every publication are left out so unchanged agendas are not sent again.
        JSONObject dedupPayload = new JSONObject(payload.toString());
        dedupPayload.remove("generatedAtIso");
        dedupPayload.remove("publicationRevision");
        String fingerprint = fingerprint(dedupPayload.toString());
        SharedPreferences sharedPref = context.getSharedPreferences("dagly_wear_agenda", Context.MODE_PRIVATE);
        boolean shouldPublish = false;
        synchronized (publishLock) {
            // Only unchanged while nothing else is in flight: a pending publication would replace it.
            boolean unchanged = pendingFingerprint == null && Intrinsics.areEqual(sharedPref.getString("last_fingerprint", null), fingerprint);
            boolean inFlight = Intrinsics.areEqual(pendingFingerprint, fingerprint);
            if (!unchanged && !inFlight) {
                pendingFingerprint = fingerprint;
                shouldPublish = true;
            }
        }
        if (!shouldPublish) {
            Task<Boolean> skipped = Tasks.forResult(Boolean.FALSE);
            return skipped;
        }
        payload.put("publicationRevision", nextRevision(context));
        Task<Boolean> published = sendPayload(context, payload).continueWith(task -> completePublication(fingerprint, sharedPref, payload, task));
        return published;
    }

    public final Task<DataItem> republishLast(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPref = context.getSharedPreferences("dagly_wear_agenda", Context.MODE_PRIVATE);
        String raw = sharedPref.getString("last_payload", null);
        if (raw == null) {
            return null;
        }
        JSONObject payload;
        try {
            payload = new JSONObject(raw);
        } catch (Throwable e) {
            payload = null;
        }
        if (payload == null) {
            return null;
        }
        try {
            payload.put("publicationRevision", nextRevision(context));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        sharedPref.edit().putString("last_payload", payload.toString()).apply();
        return sendPayload(context, payload);
    }

    public final Task<Boolean> clearAgenda(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            JSONObject clearedPayload = new JSONObject().put("schemaVersion", 4).put("generatedAtIso", "").put("privacyMode", "private_summary").put("moodCheckInEnabled", false).put("analyticsConsent", false).put("presentation", new JSONObject().put("level", "full").put("theme", "standard").put("contrast", "normal")).put("items", new JSONArray()).put("cleared", true);
            return publish(context, clearedPayload);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
