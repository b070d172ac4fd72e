/*
 * Validates reminder requests, turns them into JSON envelopes and publishes each as an urgent
 * Wearable data item whose path is a SHA-256 of the notification id. A SHA-256 fingerprint of the
 * exact envelope bytes suppresses repeat publishes. Confirmed fingerprints live in a private
 * preferences file and in-flight ones in PENDING_FINGERPRINTS, and both are read and written under
 * LOCK. scheduleReminder marks a fingerprint pending, and onPublishComplete either moves it to
 * preferences or drops it. cancelReminder clears both records for the path and deletes the data
 * item.
 */
package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderScheduler {
  public static final ReminderScheduler INSTANCE = new ReminderScheduler();

  /**
   * Guards PENDING_FINGERPRINTS and the check-then-write steps on the fingerprint preferences.
   */
  private static final Object LOCK = new Object();
  /**
   * Maps a path to the fingerprint of the publish in flight for it; a newer schedule or a cancel
   * replaces or removes the entry, which turns older completions into no-ops.
   */
  private static final Map<String, String> PENDING_FINGERPRINTS = new LinkedHashMap<>();

  private ReminderScheduler() {}

  /**
   * Returns 64 lowercase hex characters: %02x writes each byte as two digits, with negative bytes
   * as their unsigned value, and a limit of -1 means no truncation.
   */
  private String sha256Text(String value) throws NoSuchAlgorithmException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    final byte[] hashed = digest.digest(value.getBytes(StandardCharsets.UTF_8));
    return ArraysKt.joinToString(hashed, "", "", "", -1, "...",
            (b) -> String.format("%02x", b));
  }

  private String sha256Bytes(byte[] value) throws NoSuchAlgorithmException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    final byte[] hashed = digest.digest(value);
    return ArraysKt.joinToString(hashed, "", "", "", -1, "...",
            (b) -> String.format("%02x", b));
  }

  /**
   * Tries the pattern with milliseconds first, then the one without; XXX accepts Z or an offset
   * such as +02:00, so a value ending in T09:30:00Z fails the first pattern and matches the
   * second. Non-lenient parsing rejects out-of-range fields such as minute 61.
   */
  private long parseFireTimeMillis(String fireAtIso) {
    Long time = null;
    final String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" };
    for (String pattern : patterns) {
      // A pattern that fails to parse falls through to the next one
      Long result;
      try {
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ROOT);
        formatter.setLenient(false);
        final Date parsed = formatter.parse(fireAtIso);
        result = parsed != null ? parsed.getTime() : null;
      } catch (Throwable e) {
        result = null;
      }
      if (result != null) {
        time = result;
        break;
      }
    }

    if (time == null) {
      throw new IllegalArgumentException("fireAtIso is invalid");
    }
    return time;
  }

  /**
   * The trimmed value must have 1 to maxLength characters. A missing key gives an empty
   * string and fails.
   */
  private String requireTrimmedField(JSONObject raw, String key, int maxLength) {
    final String value = raw.optString(key);
    // Trimming happens before the length check, so surrounding padding does not count toward
    // maxLength.
    final String trimmed = StringsKt.trim(value).toString();
    if (trimmed.length() <= 0 || trimmed.length() > maxLength) {
      throw new IllegalArgumentException(key + " is invalid");
    }
    return trimmed;
  }

  /**
   * Runs as the continuation of the data-item put; its result or exception becomes the Task
   * returned by scheduleReminder.
   */
  private static Boolean onPublishComplete(
      String path,
      String fingerprint,
      SharedPreferences preferences,
      Task<DataItem> task
  ) {
    try {
      if (!task.isSuccessful()) {
        synchronized (LOCK) {
          // Removes the entry only if it still belongs to this publish, so a newer pending
          // fingerprint is left in place.
          if (Objects.equals(PENDING_FINGERPRINTS.get(path), fingerprint)) {
            PENDING_FINGERPRINTS.remove(path);
          }
        }
        final Exception error = task.getException();
        // Rethrowing makes the continuation Task fail with the original cause.
        throw error != null ? error : new IllegalStateException("Wear reminder publication failed");
      }

      synchronized (LOCK) {
        // Confirms only if this publish is still the pending one, so a completion from an older or
        // cancelled publish writes nothing.
        if (Objects.equals(PENDING_FINGERPRINTS.get(path), fingerprint)) {
          preferences.edit().putString(path, fingerprint).apply();
          PENDING_FINGERPRINTS.remove(path);
        }
      }
      return true;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public Task<Integer> cancelReminder(
      Context context,
      String notificationId
  ) throws NoSuchAlgorithmException {
    // The length limit applies before trimming, but the path hashes the trimmed id, the same
    // trimmed id that scheduleReminder hashes.
    if (StringsKt.isBlank(notificationId) || notificationId.length() > 300) {
      throw new IllegalArgumentException("notificationId is invalid");
    }
    final String path = "/dagly/reminders/" + sha256Text(StringsKt.trim(notificationId).toString());
    final SharedPreferences preferences = context.getSharedPreferences("dagly_wear_reminder_fingerprints", Context.MODE_PRIVATE);
    // Dropping the pending entry makes the completion of an in-flight publish skip its
    // confirmation write.
    synchronized (LOCK) {
      PENDING_FINGERPRINTS.remove(path);
      preferences.edit().remove(path).apply();
    }

    final Task<Integer> task = Wearable.getDataClient(context)
        .deleteDataItems(Uri.parse("wear:" + path));
    return task;
  }

  public Task<Boolean> scheduleReminder(
      Context context,
      JSONObject source
  ) throws NoSuchAlgorithmException, JSONException {
    // Each field is trimmed and must be non-empty and within its limit; the first field that fails
    // throws IllegalArgumentException.
    final String notificationId = requireTrimmedField(source, "notificationId", 300);
    final String watchDedupeKey = requireTrimmedField(source, "watchDedupeKey", 500);
    final String title = requireTrimmedField(source, "title", 200);
    final String body = requireTrimmedField(source, "body", 500);
    final String spokenText = requireTrimmedField(source, "spokenText", 500);
    final String fireAtIso = requireTrimmedField(source, "fireAtIso", 80);
    final long fireAtEpochMs = parseFireTimeMillis(fireAtIso);

    // Only instants after the epoch pass; an instant in the past but after the epoch is still
    // accepted.
    if (fireAtEpochMs <= 0L) {
      throw new IllegalArgumentException("fireAtIso must be a valid future-capable instant");
    }

    // The path depends only on the notification id, so rescheduling the same id replaces the
    // earlier data item.
    final String path = "/dagly/reminders/" + sha256Text(notificationId);
    // The dedupe key is sent only as its hash, under alarmKey.
    final JSONObject envelope = new JSONObject()
        .put("schemaVersion", 1)
        .put("alarmKey", sha256Text(watchDedupeKey))
        .put("title", title)
        .put("body", body)
        .put("spokenText", spokenText)
        .put("fireAtEpochMs", fireAtEpochMs)
        .put("readAloudEnabled", source.optBoolean("readAloudEnabled", false));

    final byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
    // A change to any envelope field, readAloudEnabled included, gives a new fingerprint and
    // therefore a new publish.
    final String fingerprint = sha256Bytes(bytes);
    final SharedPreferences preferences = context.getSharedPreferences("dagly_wear_reminder_fingerprints", Context.MODE_PRIVATE);

    final boolean shouldPublish;
    synchronized (LOCK) {
      final boolean confirmed = Objects.equals(preferences.getString(path, null), fingerprint);
      final boolean inFlight = Objects.equals(PENDING_FINGERPRINTS.get(path), fingerprint);
      // Skips when the same envelope is already confirmed or already in flight; a different
      // fingerprint overwrites the pending entry.
      shouldPublish = !(confirmed || inFlight);
      if (shouldPublish) {
        PENDING_FINGERPRINTS.put(path, fingerprint);
      }
    }
    if (!shouldPublish) {
      // false means nothing was sent; a completed publish yields true.
      final Task<Boolean> unchanged = Tasks.forResult(false);
      return unchanged;
    }

    final PutDataRequest request = PutDataRequest.create(path)
        .setData(bytes)
        .setUrgent();
    final Task<Boolean> published = Wearable.getDataClient(context)
        .putDataItem(request)
        .continueWith((task) -> onPublishComplete(path, fingerprint, preferences, task));
    return published;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
