package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WearAgendaPublisher {

    public static final WearAgendaPublisher INSTANCE = new WearAgendaPublisher();

    private static final Object publishLock = new Object();

    // Fingerprint of the payload that is currently being published, if any.
    private static String pendingFingerprint;

    private static final Zg.o_2 safeTextPattern;

    private WearAgendaPublisher() {
    }

    static {
        String pattern = "[^\\s\\u0000-\\u001F\\u007F]{1,200}";
        safeTextPattern = new Zg.o_2(pattern);
    }

    private final String fingerprint(String source) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Charset charset = StandardCharsets.UTF_8;
        Ff.o_2.f(charset, "UTF_8");
        byte[] bytes = source.getBytes(charset);
        Ff.o_2.f(bytes, "getBytes(...)");
        byte[] hash = digest.digest(bytes);
        Ff.o_2.f(hash, "digest(...)");
        return rf.n_2.z0(hash, "", null, null, 0, null, value -> toHex(((Number) value).byteValue()), 30, null);
    }

    private static final CharSequence toHex(byte it) {
        Object[] copyOf = Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1);
        String string = String.format("%02x", copyOf);
        Ff.o_2.f(string, "format(...)");
        return string;
    }

    private final synchronized long nextRevision(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("dagly_wear_agenda", 0);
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
        Ff.o_2.d(value);
        if (!safeTextPattern.d(value)) {
            message = "Agenda " + name + " scope is invalid";
            throw new IllegalArgumentException(message.toString());
        }
        return value;
    }

    private static final Boolean completePublication(String fingerprint, SharedPreferences sharedPref, JSONObject payload, da.l_2 task) {
        Ff.o_2.g(task, "task");
        if (!task.q()) {
            synchronized (publishLock) {
                if (Ff.o_2.c(pendingFingerprint, fingerprint)) {
                    pendingFingerprint = null;
                }
            }
            Exception exception = task.l();
            throw sneakyThrow(exception == null ? new IllegalStateException("Wear agenda publication failed") : exception);
        }
        synchronized (publishLock) {
            if (Ff.o_2.c(pendingFingerprint, fingerprint)) {
                boolean committed = sharedPref.edit().putString("last_fingerprint", fingerprint).putString("last_payload", payload.toString()).commit();
                String persistedFingerprint = sharedPref.getString("last_fingerprint", null);
                if (!committed || !Ff.o_2.c(persistedFingerprint, fingerprint) || !Ff.o_2.c(sharedPref.getString("last_payload", null), payload.toString())) {
                    pendingFingerprint = null;
                    throw new IllegalStateException("Wear agenda publication readback failed");
                }
                pendingFingerprint = null;
            }
        }
        return Boolean.TRUE;
    }

    private final da.l_2 sendPayload(Context context, JSONObject payload) {
        ea.q_2 request = ea.q_2.l("/dagly/agenda").F(payload.toString().getBytes(StandardCharsets.UTF_8)).M();
        Ff.o_2.f(request, "setUrgent(...)");
        da.l_2 task = ea.r_2.a(context).B(request);
        Ff.o_2.f(task, "putDataItem(...)");
        return task;
    }

    private final JSONObject buildPayload(JSONObject raw, boolean cleared) throws JSONException {
        if (raw.optInt("schemaVersion", -1) != 4) {
            throw new IllegalArgumentException("Unsupported agenda schema");
        }
        String privateSummary = "private_summary";
        String privacyMode = raw.optString("privacyMode");
        boolean modeIsValid = Ff.o_2.c(privacyMode, "full");
        if (!modeIsValid) {
            modeIsValid = Ff.o_2.c(privacyMode, privateSummary);
        }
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
        int n = 0;
        int length = rawItems.length();
        while (true) {
            int i = n;
            if (i >= length) {
                break;
            }
            n = i + 1;
            JSONObject jsonObject = rawItems.optJSONObject(i);
            if (jsonObject != null) {
                JSONObject it = jsonObject;
                String title = Zg.r_2.k1(it.optString("title")).toString();
                String start = Zg.r_2.k1(it.optString("startsAtIso")).toString();
                String end = Zg.r_2.k1(it.optString("endsAtIso")).toString();
                String source = it.optString("source");
                String symbol = Zg.r_2.k1(it.optString("symbolName")).toString();
                boolean titleIsValid = title.length() > 0 && title.length() <= 200;
                if (!titleIsValid) {
                    throw new IllegalArgumentException("Agenda title is invalid");
                }
                boolean timesAreValid = 10 <= start.length() && start.length() < 81 && 10 <= end.length() && end.length() < 81;
                if (!timesAreValid) {
                    throw new IllegalArgumentException("Agenda time is invalid");
                }
                if (!Ff.o_2.c(source, "dagly") && !Ff.o_2.c(source, "calendar")) {
                    throw new IllegalArgumentException("Agenda source is invalid");
                }
                if (new Zg.o_2("[a-z0-9_-]{1,80}").d(symbol)) {
                    String displayTitle = Ff.o_2.c(privacyMode, privateSummary) ? "Planlagt aktivitet" : title;
                    String displaySymbol = Ff.o_2.c(privacyMode, privateSummary) ? "avtale" : symbol;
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
        if (authorityContext != null && !Ff.o_2.c(authorityContext.optString("profile"), presentation.optString("level"))) {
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
        Ff.o_2.f(generatedAt, "optString(...)");
        JSONObject canonical = header.put("generatedAtIso", Zg.r_2.q1(generatedAt, 80)).put("privacyMode", privacyMode).put("moodCheckInEnabled", !Ff.o_2.c(presentation.optString("level"), "bilde") && raw.optBoolean("moodCheckInEnabled", false)).put("analyticsConsent", raw.optBoolean("analyticsConsent", false)).put("presentation", presentation).put("authorityContext", authorityContext == null ? JSONObject.NULL : authorityContext).put("currentStep", currentStep).put("timerControl", timerControl).put("helpEnabled", !resolvedCleared && raw.optBoolean("helpEnabled", false)).put("items", safeItems);
        Ff.o_2.f(canonical, "put(...)");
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
        Ff.o_2.d(personId);
        if (!safeTextPattern.d(personId)) {
            throw new IllegalArgumentException("Agenda person scope is invalid");
        }
        boolean profileIsValid = Ff.o_2.c(profile, "bilde");
        if (!profileIsValid) {
            profileIsValid = Ff.o_2.c(profile, "enkel");
        }
        if (!profileIsValid) {
            profileIsValid = Ff.o_2.c(profile, "full");
        }
        if (!profileIsValid) {
            throw new IllegalArgumentException("Agenda profile scope is invalid");
        }
        JSONObject context = new JSONObject().put("accountId", accountId == null ? JSONObject.NULL : accountId).put("homeId", homeId == null ? JSONObject.NULL : homeId).put("personId", personId).put("profile", profile);
        Ff.o_2.f(context, "put(...)");
        return context;
    }

    private final JSONObject buildCurrentStep(JSONObject raw, String privacyMode) throws JSONException {
        String occurrenceDay;
        if (raw == null) {
            return null;
        }
        String kind = raw.optString("kind");
        String itemId = raw.optString("itemId");
        String title = Zg.r_2.k1(raw.optString("title")).toString();
        String symbol = Zg.r_2.k1(raw.optString("symbolName")).toString();
        if (raw.isNull("occurrenceDay")) {
            occurrenceDay = null;
        } else {
            occurrenceDay = raw.optString("occurrenceDay");
        }
        boolean kindIsValid = Ff.o_2.c(kind, "routine");
        if (!kindIsValid) {
            kindIsValid = Ff.o_2.c(kind, "checklist");
        }
        if (!kindIsValid) {
            throw new IllegalArgumentException("Current step kind is invalid");
        }
        Ff.o_2.d(itemId);
        if (!safeTextPattern.d(itemId)) {
            throw new IllegalArgumentException("Current step id is invalid");
        }
        boolean titleIsValid = title.length() > 0 && title.length() <= 200;
        if (!titleIsValid) {
            throw new IllegalArgumentException("Current step title is invalid");
        }
        if (!new Zg.o_2("[a-z0-9_-]{1,80}").d(symbol)) {
            throw new IllegalArgumentException("Current step symbol is invalid");
        }
        // Routines need a valid yyyy-MM-dd occurrence day, checklists must have none.
        boolean occurrenceIsInvalid = (!Ff.o_2.c(kind, "routine") || occurrenceDay == null || !new Zg.o_2("\\d{4}-\\d{2}-\\d{2}").d(occurrenceDay)) && (!Ff.o_2.c(kind, "checklist") || occurrenceDay != null);
        if (occurrenceIsInvalid) {
            throw new IllegalArgumentException("Current step occurrence is invalid");
        }
        JSONObject step = new JSONObject().put("kind", kind).put("itemId", itemId).put("title", Ff.o_2.c(privacyMode, "private_summary") ? "Planlagt steg" : title).put("symbolName", Ff.o_2.c(privacyMode, "private_summary") ? "avtale" : symbol);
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
        boolean levelIsValid = Ff.o_2.c(level, "bilde");
        if (!levelIsValid) {
            levelIsValid = Ff.o_2.c(level, "enkel");
        }
        if (!levelIsValid) {
            levelIsValid = Ff.o_2.c(level, "full");
        }
        if (!levelIsValid) {
            throw new IllegalArgumentException("Agenda presentation level is invalid");
        }
        boolean themeIsValid = Ff.o_2.c(theme, "standard");
        if (!themeIsValid) {
            themeIsValid = Ff.o_2.c(theme, "feminin");
        }
        if (!themeIsValid) {
            themeIsValid = Ff.o_2.c(theme, "maskulin");
        }
        if (!themeIsValid) {
            themeIsValid = Ff.o_2.c(theme, "naturlig");
        }
        if (!themeIsValid) {
            throw new IllegalArgumentException("Agenda presentation theme is invalid");
        }
        boolean contrastIsValid = Ff.o_2.c(contrast, "normal");
        if (!contrastIsValid) {
            contrastIsValid = Ff.o_2.c(contrast, "high");
        }
        if (!contrastIsValid) {
            throw new IllegalArgumentException("Agenda presentation contrast is invalid");
        }
        JSONObject presentation = new JSONObject().put("level", level).put("theme", theme).put("contrast", contrast).put("askEnabled", resolvedAskEnabled);
        Ff.o_2.f(presentation, "put(...)");
        return presentation;
    }

    private final JSONObject buildTimerControl(JSONObject raw) throws JSONException {
        if (raw == null) {
            return null;
        }
        String runState = raw.optString("runState");
        int remainingSeconds = raw.optInt("remainingSeconds", -1);
        int totalSeconds = raw.optInt("totalSeconds", -1);
        boolean runStateIsValid = rf.Y_2.i(new String[]{"idle", "running", "paused", "completed"}).contains(runState);
        if (!runStateIsValid) {
            throw new IllegalArgumentException("Timer run state is invalid");
        }
        if (remainingSeconds < 0 || totalSeconds < 0) {
            throw new IllegalArgumentException("Timer duration is invalid");
        }
        return new JSONObject().put("runState", runState).put("remainingSeconds", remainingSeconds).put("totalSeconds", totalSeconds);
    }

    public final da.l_2 publish(Context context, JSONObject source) throws NoSuchAlgorithmException, JSONException {
        Ff.o_2.g(context, "context");
        Ff.o_2.g(source, "source");
        JSONObject payload = buildPayload(source, false);
        // Fields that change on every publication are left out so unchanged agendas are not sent again.
        JSONObject dedupPayload = new JSONObject(payload.toString());
        dedupPayload.remove("generatedAtIso");
        dedupPayload.remove("publicationRevision");
        String fingerprint = fingerprint(dedupPayload.toString());
        SharedPreferences sharedPref = context.getSharedPreferences("dagly_wear_agenda", 0);
        boolean shouldPublish = false;
        synchronized (publishLock) {
            boolean unchanged = Ff.o_2.c(sharedPref.getString("last_fingerprint", null), fingerprint);
            boolean inFlight = Ff.o_2.c(pendingFingerprint, fingerprint);
            if (!unchanged && !inFlight) {
                pendingFingerprint = fingerprint;
                shouldPublish = true;
            }
        }
        if (!shouldPublish) {
            da.l_2 skipped = da.o_2.f(Boolean.FALSE);
            Ff.o_2.f(skipped, "forResult(...)");
            return skipped;
        }
        payload.put("publicationRevision", nextRevision(context));
        da.l_2 published = sendPayload(context, payload).i(task -> completePublication(fingerprint, sharedPref, payload, task));
        Ff.o_2.f(published, "continueWith(...)");
        return published;
    }

    public final da.l_2 republishLast(Context context) {
        Object parsed;
        Ff.o_2.g(context, "context");
        SharedPreferences sharedPref = context.getSharedPreferences("dagly_wear_agenda", 0);
        String raw = sharedPref.getString("last_payload", null);
        if (raw == null) {
            return null;
        }
        try {
            parsed = qf.r_2.b(new JSONObject(raw));
        } catch (Throwable e) {
            parsed = qf.r_2.b(qf.s_2.a(e));
        }
        if (qf.r_2.f(parsed)) {
            parsed = null;
        }
        JSONObject payload = (JSONObject) parsed;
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

    public final da.l_2 clearAgenda(Context context) {
        Ff.o_2.g(context, "context");
        try {
            JSONObject clearedPayload = new JSONObject().put("schemaVersion", 4).put("generatedAtIso", "").put("privacyMode", "private_summary").put("moodCheckInEnabled", false).put("analyticsConsent", false).put("presentation", new JSONObject().put("level", "full").put("theme", "standard").put("contrast", "normal")).put("items", new JSONArray()).put("cleared", true);
            Ff.o_2.f(clearedPayload, "put(...)");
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
