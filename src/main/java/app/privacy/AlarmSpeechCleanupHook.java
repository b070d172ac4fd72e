package app.privacy;

import android.content.Context;
import android.content.Intent;

import expo.modules.daglynownextwidget.DaglyCustomAudioReminderService;
import expo.modules.daglynownextwidget.DaglySpokenReminderService;

import Ff.o_2;
import qf.r_2;
import qf.s_2;
import rf.n_2;
import rf.u_2;

import java.io.File;
import java.util.List;

/**
 * Purge step for spoken reminders: cancels alarms, stops the playback services, clears both
 * preference files and empties the cache directory.
 */
public final class AlarmSpeechCleanupHook implements SyncDescriptor {
  public static final AlarmSpeechCleanupHook instance = new AlarmSpeechCleanupHook();
  private static final String alarmSpeechId = "alarm-speech";

  private AlarmSpeechCleanupHook() {
  }

  @Override
  public boolean matchesPath(String value) {
    return SyncDescriptor.SyncDescriptorDefaults.neverMatches(this, value);
  }

  @Override
  public String getId() {
    return alarmSpeechId;
  }

  @Override
  public PurgeResult createStore(Context context) {
    o_2.g(context, "context");
    // Runs first so alarms are cancelled before their stored data goes. If it throws, the whole
    // purge stops.
    SpokenReminderScheduler.instance.clearAllReminders(context);
    // Errors from stopService are caught and dropped, so the purge carries on.
    try {
      r_2.a_2 companion = r_2.u;
      r_2.b(Boolean.valueOf(context.stopService(new Intent(context, DaglySpokenReminderService.class))));
    } catch (Throwable e) {
      r_2.a_2 companion = r_2.u;
      r_2.b(s_2.a(e));
    }
    try {
      r_2.a_2 companion = r_2.u;
      r_2.b(Boolean.valueOf(context.stopService(new Intent(context, DaglyCustomAudioReminderService.class))));
    } catch (Throwable e) {
      r_2.a_2 companion = r_2.u;
      r_2.b(s_2.a(e));
    }
    // The reminder file is already empty at this point, but it is still cleared, checked and
    // counted. The returned count is 2.
    int clearedPreferences = PrivacyPurgeKt.clearPreferences(context, u_2.q(new String[] { "dagly_spoken_reminders_v1", "dagly_whisper_speech"}));
    // listFiles() returns null when the cache directory cannot be listed; that case becomes an
    // empty list. Only top-level cache entries are passed in.
    File[] cacheFiles = context.getCacheDir().listFiles();
    List files = cacheFiles != null ? n_2.a1(cacheFiles) : null;
    if (files == null) {
      files = u_2.n();
    }
    int deletedFiles = PrivacyPurgeKt.deleteFiles(files);
    return new PurgeResult(clearedPreferences, deletedFiles);
  }
}
