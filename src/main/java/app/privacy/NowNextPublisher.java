/*
 * Builds now/next snapshots for the watch and sends each one as an urgent Wearable data item at
 * one fixed path. Every send goes through publish, which stamps a revision from nextRevision and
 * stores the payload in a private preferences file before sending. That file holds the last
 * revision and the last payload, so republishLast can resend the latest snapshot later under a new
 * revision. publishSnapshot copies selected host fields and derives expiry and timer end times;
 * publishUnavailable sends a cleared placeholder.
 */
package app.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the host's now/next snapshot to the Wear Data Layer.
 */
public final class NowNextPublisher {
  public static final NowNextPublisher INSTANCE = new NowNextPublisher();

  /**
   * Day boundaries for validUntilEpochMs are taken in this zone, whatever the device zone is.
   */
  private static final ZoneId OSLO_ZONE = ZoneId.of("Europe/Oslo");

  private NowNextPublisher() {}

  /**
   * Returns the first instant of the following calendar day in the fixed zone: 22:30 local time
   * maps to 00:00 of the next local day. atStartOfDay uses the first valid time if a clock change
   * skips midnight.
   */
  private long nextDayStartMillis(long nowMillis) {
    return Instant.ofEpochMilli(nowMillis)
        .atZone(OSLO_ZONE)
        .toLocalDate()
        .plusDays(1)
        .atStartOfDay(OSLO_ZONE)
        .toInstant()
        .toEpochMilli();
  }

  /**
   * Returns max(clock, previous + 1), so revisions strictly increase even if the clock goes back
   * or two calls share a millisecond: previous 1000 with clock 900 gives 1001. synchronized keeps
   * concurrent callers from reading the same previous value.
   */
  private synchronized long nextRevision(Context context) {
    final SharedPreferences preferences = context.getSharedPreferences("dagly_wear_now_next", Context.MODE_PRIVATE);
    final long previous = preferences.getLong("last_revision", 0L);
    final long next = Math.max(System.currentTimeMillis(), previous + 1L);
    preferences.edit().putLong("last_revision", next).apply();
    return next;
  }

  private Task<DataItem> publish(Context context, JSONObject snapshot) {
    try {
      // Mutates the caller's object; a republished snapshot has its old revision replaced.
      snapshot.put("publicationRevision", nextRevision(context));
      final String payload = snapshot.toString();

      // Stored before the send, so republishLast has the payload even when the send fails.
      context.getSharedPreferences("dagly_wear_now_next", Context.MODE_PRIVATE)
          .edit()
          .putString("last_payload", payload)
          .apply();

      final PutDataRequest request = PutDataRequest.create("/dagly/now-next")
          .setData(payload.getBytes(StandardCharsets.UTF_8))
          .setUrgent();
      // The Task is not observed here; callers see success or failure only through it.
      final Task<DataItem> task = Wearable.getDataClient(context).putDataItem(request);
      return task;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private Object buildSlot(JSONObject raw) throws JSONException {
    // JSONObject.NULL keeps the key present with an explicit null; putting a Java null would
    // remove the key instead.
    if (raw == null) return JSONObject.NULL;
    final JSONObject slot = new JSONObject()
        .put("title", raw.optString("title"))
        .put("startsAtIso", raw.optString("startsAtIso"))
        .put("endsAtIso", raw.optString("endsAtIso"));
    return slot;
  }

  /**
   * Carries no labels, slots or timer; cleared set to true marks the snapshot as empty.
   */
  public Task<DataItem> publishUnavailable(Context context) throws JSONException {
    final JSONObject snapshot = new JSONObject()
        .put("schemaVersion", 3)
        .put("publishedAtEpochMs", System.currentTimeMillis())
        .put("planState", "unavailable")
        .put("cleared", true);
    return publish(context, snapshot);
  }

  public Task<DataItem> publishSnapshot(Context context, JSONObject hostSnapshot) throws JSONException {
    final JSONObject snapshot = new JSONObject()
        .put("schemaVersion", 3)
        .put("publishedAtEpochMs", System.currentTimeMillis())
        .put("cleared", false)
        .put("planState", hostSnapshot.optString("planState"))
        .put("nowLabel", hostSnapshot.optString("nowLabel"))
        .put("nextLabel", hostSnapshot.optString("nextLabel"))
        .put("now", buildSlot(hostSnapshot.optJSONObject("now")))
        .put("next", buildSlot(hostSnapshot.optJSONObject("next")))
        .put("privacyMode", hostSnapshot.optString("privacyMode"));

    // Only an empty day gets an expiry, and it is set to the next local midnight.
    if (java.util.Objects.equals(hostSnapshot.optString("planState"), "empty_day")) {
      snapshot.put("validUntilEpochMs", nextDayStartMillis(System.currentTimeMillis()));
    }

    final JSONObject rawTimer = hostSnapshot.optJSONObject("timer");
    if (rawTimer != null) {
      // A missing remainingSeconds becomes -1, which also makes endsAtEpochMs -1; 90 seconds gives
      // now plus 90000 ms, computed in long arithmetic.
      final int remainingSeconds = rawTimer.optInt("remainingSeconds", -1);
      snapshot.put("timer", new JSONObject()
          .put("visualStyle", rawTimer.optString("visualStyle"))
          .put("remainingSeconds", remainingSeconds)
          .put("totalSeconds", rawTimer.optInt("totalSeconds", -1))
          .put(
              "endsAtEpochMs",
              remainingSeconds >= 0 ? System.currentTimeMillis() + remainingSeconds * 1000L : -1L
          ));
    }

    return publish(context, snapshot);
  }

  public Task<DataItem> republishLast(Context context) {
    final String payload = context.getSharedPreferences("dagly_wear_now_next", Context.MODE_PRIVATE)
        .getString("last_payload", null);
    // Returns null rather than a Task when nothing was stored or the stored payload no longer
    // parses, so callers must handle null.
    if (payload == null) return null;

    // A stored payload that no longer parses is treated as absent
    JSONObject snapshot;
    try {
      snapshot = new JSONObject(payload);
    } catch (Throwable e) {
      snapshot = null;
    }
    if (snapshot == null) return null;

    // The old publishedAtEpochMs is kept while the revision is renewed.
    return publish(context, snapshot);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
