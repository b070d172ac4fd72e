/*
 * Schedules, cancels, restores and purges reminder alarms, keeping each reminder as a JSON string
 * in one private preference file keyed by its notification id. Both public schedule methods
 * validate a JSON payload and then call scheduleReminder, which stores the entry before setting an
 * AlarmManager broadcast. Scheduling, lookup and cancellation must all build the same intent
 * through createReminderIntent for a given id. takeReminder consumes one entry, and pruneExpired
 * re-arms future entries and discards the rest.
 */
package app.privacy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;

import expo.modules.daglynownextwidget.DaglySpokenReminderReceiver;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpokenReminderScheduler {
  public static final SpokenReminderScheduler instance = new SpokenReminderScheduler();

  private SpokenReminderScheduler() {}

  public final void scheduleSpokenReminder(Context context, String payloadJson) throws JSONException {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
    // A missing notificationId, spokenText or fireAtEpochMs throws JSONException from the get
    // calls. schedulingMode is optional, and any value other than exact gives an inexact alarm.
    JSONObject payload = new JSONObject(payloadJson);
    String notificationId = payload.getString("notificationId");
    // Ids are trimmed and capped at 240 characters, spoken text at 500.
    String trimmedId = StringsKt.take(StringsKt.trim(notificationId).toString(), 240);
    String spokenText = payload.getString("spokenText");
    SpokenReminder reminder = new SpokenReminder(trimmedId, StringsKt.take(StringsKt.trim(spokenText).toString(), 500), null, payload.getLong("fireAtEpochMs"), Intrinsics.areEqual(payload.optString("schedulingMode"), "exact"));
    CharSequence id = reminder.getNotificationId();
    // The checks run on trimmed values, so an id of only spaces becomes empty and is rejected,
    // while "  abc " is stored as "abc".
    if (id.length() <= 0) {
      throw new IllegalArgumentException("notificationId is required");
    }
    CharSequence text = reminder.getSpokenText();
    if (text == null || text.length() == 0) {
      throw new IllegalArgumentException("spokenText is required");
    }
    // A fire time equal to the current time is also rejected.
    if (reminder.getFireAtEpochMs() <= System.currentTimeMillis()) {
      throw new IllegalArgumentException("fireAtEpochMs must be in the future");
    }
    scheduleReminder(context, reminder);
  }

  public final void scheduleCustomAudioReminder(Context context, String payloadJson) throws FileNotFoundException, JSONException {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
    JSONObject payload = new JSONObject(payloadJson);
    String rawFileUri = payload.getString("fileUri");
    String fileUri = StringsKt.trim(rawFileUri).toString();
    Uri uri = Uri.parse(fileUri);
    // Only the scheme is checked here. Readability is proved below by opening the URI through the
    // content resolver, which throws FileNotFoundException if it cannot open it.
    if (!Intrinsics.areEqual(uri.getScheme(), "file") && !Intrinsics.areEqual(uri.getScheme(), "content")) {
      throw new IllegalArgumentException("fileUri must use file:// or content://");
    }
    String lastPathSegment = uri.getLastPathSegment();
    // The extension test ignores case, so a name ending in .WAV also passes.
    if (lastPathSegment == null || !StringsKt.endsWith(lastPathSegment, ".wav", true)) {
      throw new IllegalArgumentException("fileUri must identify a WAV file");
    }
    AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
    if (descriptor == null) {
      throw new IllegalArgumentException("fileUri is unreadable");
    }
    Throwable failure = null;
    try {
      // An unknown length is reported as a negative value and fails the lower bound. 2097153 is 2
      // MiB plus one, so a file of exactly 2097152 bytes passes.
      long length = descriptor.getLength();
      // Accepts files from 1 byte up to 2 MiB.
      if (1L > length || length >= 2097153L) {
        throw new IllegalArgumentException("fileUri has an invalid size");
      }
    } catch (Throwable e) {
      failure = e;
      throw e;
    } finally {
      // closeFinally closes the descriptor on both paths, and on failure it keeps the original
      // exception primary.
      CloseableKt.closeFinally(descriptor, failure);
    }
    String notificationId = payload.getString("notificationId");
    SpokenReminder reminder = new SpokenReminder(StringsKt.take(StringsKt.trim(notificationId).toString(), 240), null, fileUri, payload.getLong("fireAtEpochMs"), Intrinsics.areEqual(payload.optString("schedulingMode"), "exact"));
    if (reminder.getNotificationId().length() <= 0) {
      throw new IllegalArgumentException("notificationId is required");
    }
    if (reminder.getFireAtEpochMs() <= System.currentTimeMillis()) {
      throw new IllegalArgumentException("fireAtEpochMs must be in the future");
    }
    scheduleReminder(context, reminder);
  }

  private final void scheduleReminder(Context context, SpokenReminder reminder) throws JSONException {
    // Storing first means an armed alarm always has an entry. If setting the alarm throws, the
    // entry is removed and the error is rethrown, so no entry is left without an alarm.
    persistReminder(context, reminder);
    try {
      scheduleAlarm(context, reminder);
    } catch (Throwable e) {
      preferences(context).edit().remove(reminder.getNotificationId()).apply();
      throw e;
    }
  }

  private final void scheduleAlarm(Context context, SpokenReminder reminder) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    if (alarmManager == null) {
      throw new IllegalStateException("AlarmManager is unavailable");
    }
    // FLAG_UPDATE_CURRENT: rescheduling the same id updates the existing alarm's
    // intent instead of adding a second one.
    PendingIntent pendingIntent = createPendingIntentWithFlags(context, reminder.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
    boolean canScheduleExact = true;
    // canScheduleExactAlarms exists from API 31 on; earlier releases are treated as always
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      canScheduleExact = alarmManager.canScheduleExactAlarms();
    }
    // If an exact alarm was requested but is not permitted, this falls back to an inexact alarm
    // instead of failing.
    if (reminder.isExact() && canScheduleExact) {
      // RTC_WAKEUP: wall-clock time, and the alarm wakes the device.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getFireAtEpochMs(), pendingIntent);
    } else {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getFireAtEpochMs(), pendingIntent);
    }
  }

  private final void persistReminder(Context context, SpokenReminder reminder) throws JSONException {
    // org.json drops a key whose value is null, so a text reminder stores no customAudioFileUri
    // key and an audio reminder no spokenText key. parseStoredReminder turns missing values back
    // into null.
    String json = new JSONObject().put("notificationId", reminder.getNotificationId()).put("spokenText", reminder.getSpokenText()).put("customAudioFileUri", reminder.getCustomAudioFileUri()).put("fireAtEpochMs", reminder.getFireAtEpochMs()).put("exact", reminder.isExact()).toString();
    preferences(context).edit().putString(reminder.getNotificationId(), json).apply();
  }

  public final void cancelReminder(Context context, String notificationId) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(notificationId, "notificationId");
    // The id is trimmed and capped exactly as when scheduling, so an untrimmed caller id maps to
    // the same stored key and intent.
    String trimmedId = StringsKt.take(StringsKt.trim(notificationId).toString(), 240);
    PendingIntent pendingIntent = findPendingIntent(context, trimmedId);
    if (pendingIntent != null) {
      AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
      if (alarmManager != null) {
        alarmManager.cancel(pendingIntent);
      }
      // Cancelling the PendingIntent as well as the alarm makes a later FLAG_NO_CREATE lookup for
      // this id return null.
      pendingIntent.cancel();
    }
    preferences(context).edit().remove(trimmedId).apply();
  }

  public final void clearAllReminders(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    SharedPreferences preferences = preferences(context);
    // Each key is cancelled through cancelReminder, whose removals are applied asynchronously. The
    // commit below then clears the file synchronously, and the readback throws if any entry
    // survives.
    for (String key : preferences.getAll().keySet()) {
      cancelReminder(context, key);
    }
    if (!preferences.edit().clear().commit()) {
      throw new IllegalStateException("Spoken reminder privacy purge failed");
    }
    if (!preferences.getAll().isEmpty()) {
      throw new IllegalStateException("Spoken reminder privacy purge readback failed");
    }
  }

  public final SpokenReminder takeReminder(Context context, String notificationId) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(notificationId, "notificationId");
    SharedPreferences preferences = preferences(context);
    String raw = preferences.getString(notificationId, null);
    if (raw == null) {
      return null;
    }
    // The entry is removed before parsing, so even an unreadable entry is taken only once, and
    // null is returned for it.
    preferences.edit().remove(notificationId).apply();
    return parseStoredReminder(raw);
  }

  // Reschedules stored future reminders and drops past, unreadable or unschedulable ones.
  public final void pruneExpired(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    long now = System.currentTimeMillis();
    // All removals go into one editor that is applied once after the loop.
    SharedPreferences.Editor editor = preferences(context).edit();
    for (Map.Entry entry : preferences(context).getAll().entrySet()) {
      String notificationId = (String) entry.getKey();
      Object value = entry.getValue();
      SpokenReminder reminder = null;
      String raw = value instanceof String ? (String) value : null;
      if (raw != null) {
        reminder = parseStoredReminder(raw);
      }
      if (reminder == null || reminder.getFireAtEpochMs() <= now) {
        editor.remove(notificationId);
      } else {
        try {
          // Setting an alarm for an intent that already has one replaces it, so repeated runs do
          // not stack alarms.
          scheduleAlarm(context, reminder);
        } catch (Throwable e) {
          editor.remove(notificationId);
        }
      }
    }
    editor.apply();
  }

  // Looks up an existing broadcast without creating a new one.
  private final PendingIntent findPendingIntent(Context context, String notificationId) {
    // FLAG_NO_CREATE makes it return null when no matching broadcast exists.
    return PendingIntent.getBroadcast(context, 0, createReminderIntent(context, notificationId), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
  }

  private final PendingIntent createPendingIntentWithFlags(Context context, String notificationId, int flags) {
    // FLAG_IMMUTABLE is always added to the caller's flags.
    PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, createReminderIntent(context, notificationId), flags | PendingIntent.FLAG_IMMUTABLE);
    return broadcast;
  }

  /**
   * Every reminder shares the receiver, the action and request code 0, so the per-id data URI is
   * what keeps one reminder's PendingIntent apart from another's. Extras take no part in that
   * matching.
   */
  private final Intent createReminderIntent(Context context, String notificationId) {
    Intent intent = new Intent(context, DaglySpokenReminderReceiver.class);
    intent.setAction("no.dagly.app.action.FIRE_SPOKEN_REMINDER");
    intent.setData(new Uri.Builder().scheme("dagly").authority("spoken-reminder").appendPath(notificationId).build());
    // The id also travels as an extra so the receiver can read it.
    intent.putExtra("dagly_notification_id", notificationId);
    return intent;
  }

  private final SpokenReminder parseStoredReminder(String raw) {
    try {
      // Any parse failure, including a missing id or fire time, yields null instead of an
      // exception; a missing exact flag reads as false.
      JSONObject payload = new JSONObject(raw);
      String notificationId = payload.getString("notificationId");
      String storedText = payload.optString("spokenText");
      String spokenText = storedText.length() > 0 ? storedText : null;
      String storedUri = payload.optString("customAudioFileUri");
      return new SpokenReminder(notificationId, spokenText, storedUri.length() > 0 ? storedUri : null, payload.getLong("fireAtEpochMs"), payload.optBoolean("exact", false));
    } catch (Throwable e) {
      return null;
    }
  }

  private final SharedPreferences preferences(Context context) {
    // AlarmSpeechCleanupHook clears this same file name, so the two must stay identical.
    return context.getSharedPreferences("dagly_spoken_reminders_v1", Context.MODE_PRIVATE);
  }
}
