/*
 * Validates watch analytics events and keeps the sanitized ones in a private preferences file
 * until they are drained. storeEvent runs parseEvent and, only for an accepted event, rewrites the
 * file with a bounded set of older entries plus the new one. drainInboxJson later snapshots every
 * String value, empties the file and returns the events as one JSON array. parseEvent checks each
 * event against fixed allowlists and also rebuilds it from the permitted fields, so stored JSON
 * never carries extra keys.
 */
package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Stores allowlisted watch telemetry events in their own preferences inbox.
 */
public final class AnalyticsInbox {
  public static final AnalyticsInbox INSTANCE = new AnalyticsInbox();

  /**
   * Surfaces an event may name; any other surfaceId makes parseEvent reject the event.
   */
  private static final Set<String> ALLOWED_SURFACE_IDS = SetsKt.setOf(
      "wear.launch.splash",
      "wear.day.now_next",
      "wear.calendar.agenda",
      "wear.reminders.list",
      "wear.mood.checkin",
      "wear.dictation.editor"
  );
  /**
   * Actions allowed on action_completed events; a surface_viewed event must carry no action at
   * all.
   */
  private static final Set<String> ALLOWED_ACTION_IDS = SetsKt.setOf(
      "wear.agenda.open",
      "wear.reminder.outcome",
      "wear.mood.save",
      "wear.dictation.save"
  );

  private AnalyticsInbox() {}

  /**
   * Returns false for a rejected event without touching storage; otherwise returns the result of
   * the synchronous commit.
   */
  public boolean storeEvent(Context context, String path, byte[] payload) {
    final JSONObject event = parseEvent(path, payload);
    if (event == null) return false;

    final SharedPreferences preferences = context.getSharedPreferences("dagly_wear_analytics_inbox", Context.MODE_PRIVATE);
    // Keeps the first 249 keys in sorted order, so after the new event is added the file holds at
    // most 250 entries; with 260 stored keys, the 11 that sort last are dropped.
    final List<String> retainedKeys = CollectionsKt.take(
        CollectionsKt.sorted(preferences.getAll().keySet()),
        249
    );

    // Values are read back from preferences, not from the editor, so clearing here does not lose
    // the entries copied back below.
    final SharedPreferences.Editor editor = preferences.edit().clear();
    for (String key : retainedKeys) {
      final String existing = preferences.getString(key, null);
      if (existing != null) editor.putString(key, existing);
    }

    // Keyed by the event path; the value is the sanitized event accepted above.
    editor.putString(StringsKt.removePrefix(path, "/dagly/analytics/"), event.toString());
    return editor.commit();
  }

  /**
   * Each call empties the inbox, so a second call made right after the first returns "[]".
   */
  public String drainInboxJson(Context context) {
    try {
      final SharedPreferences preferences = context.getSharedPreferences("dagly_wear_analytics_inbox", Context.MODE_PRIVATE);

      // Collect a snapshot of the String values; values of other types are skipped
      final ArrayList<String> rawValues = new ArrayList<>();
      // The map imposes no key or insertion order, so the array order is not defined by when
      // events arrived.
      for (Object value : MapsKt.toMap(preferences.getAll()).values()) {
        if (value instanceof String stringValue) {
          rawValues.add(stringValue);
        }
      }

      // Clear the inbox before parsing (drain semantics)
      preferences.edit().clear().apply();

      // Parse each stored raw JSON string into JSONObject for array composition
      final List<JSONObject> parsed = new ArrayList<>(rawValues.size());
      for (String rawValue : rawValues) {
        // A value that does not parse throws here, after the clear above, and the exception
        // escapes unwrapped through sneakyThrow.
        parsed.add(new JSONObject(rawValue));
      }

      final JSONArray array = new JSONArray(parsed);
      return array.toString();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns a new object holding only the permitted fields, or null when any rule fails; the
   * object parsed from the payload is never returned.
   */
  public JSONObject parseEvent(String path, byte[] payload) {
    try {
      // The prefix is 17 characters, so the rest of the path must be 23 to 123 characters long;
      // payloads over 1024 bytes are refused before decoding.
      if (!StringsKt.startsWith(path, "/dagly/analytics/", false)
          || path.length() < 40 || path.length() >= 141 || payload.length > 1024) {
        return null;
      }

      // Payloads that are not a valid JSON object are rejected
      JSONObject object;
      try {
        object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      } catch (Throwable e) {
        object = null;
      }
      if (object == null) return null;

      // Any key outside the four permitted ones rejects the whole event rather than being dropped.
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        final String key = keys.next();
        if (!SetsKt.setOf("eventName", "surfaceId", "actionId", "outcome").contains(key)) {
          return null;
        }
      }
      final String eventName = object.optString("eventName");
      final String surfaceId = object.optString("surfaceId");
      // Blank or missing values become null, so an empty actionId on a surface_viewed event still
      // passes the checks below.
      final String actionId = StringsKt.isBlank(object.optString("actionId")) ? null : object.optString("actionId");
      final String outcome = StringsKt.isBlank(object.optString("outcome")) ? null : object.optString("outcome");

      if (!SetsKt.setOf(
              "dagly.ui.surface_viewed",
              "dagly.ui.action_completed"
          ).contains(eventName)
          || !ALLOWED_SURFACE_IDS.contains(surfaceId)) {
        return null;
      }
      // An action_completed event needs an allowlisted actionId and an outcome of exactly
      // "succeeded"; a surface_viewed event must have neither field.
      final boolean validAction =
          !Objects.equals(eventName, "dagly.ui.action_completed")
              || (CollectionsKt.contains(ALLOWED_ACTION_IDS, actionId) && Objects.equals(outcome, "succeeded"));
      final boolean validSurface =
          !Objects.equals(eventName, "dagly.ui.surface_viewed")
              || (actionId == null && outcome == null);
      if (!validAction || !validSurface) return null;

      final JSONObject safe = new JSONObject()
          .put("eventName", eventName)
          .put("surfaceId", surfaceId);
      // outcome is written only together with actionId; for an accepted action event both are set.
      if (actionId != null) {
        safe.put("actionId", actionId).put("outcome", outcome);
      }
      return safe;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Rethrows any Throwable, checked ones included, without wrapping; the RuntimeException return
   * type only lets callers write throw sneakyThrow(t) so the compiler sees the branch end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
