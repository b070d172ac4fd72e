/*
 * Purge step that removes reminder state. It cancels the stored alarms, stops the spoken and
 * custom-audio reminder services, and wipes two preference files. It then deletes every entry in
 * the app cache directory and reports both counts. There is one shared instance, and its id is
 * "alarm-speech".
 */
package app.privacy;

import android.content.Context;
import android.content.Intent;

import expo.modules.daglynownextwidget.DaglyCustomAudioReminderService;
import expo.modules.daglynownextwidget.DaglySpokenReminderService;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.List;

public final class AlarmSpeechCleanupHook implements PurgeContributor {
  public static final AlarmSpeechCleanupHook instance = new AlarmSpeechCleanupHook();
  private static final String alarmSpeechId = "alarm-speech";

  private AlarmSpeechCleanupHook() {
  }

  @Override
  public boolean matchesPath(String value) {
    return PurgeContributor.Defaults.neverMatches(this, value);
  }

  @Override
  public String getId() {
    return alarmSpeechId;
  }

  @Override
  public PurgeResult purge(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // This runs before the preference files are wiped, because it reads the stored reminder keys
    // to find and cancel each pending alarm.
    SpokenReminderScheduler.instance.clearAllReminders(context);
    try {
      // Stopping a service is best effort: any failure is swallowed so the purge goes on.
      context.stopService(new Intent(context, DaglySpokenReminderService.class));
    } catch (Throwable ignored) {
    }
    try {
      context.stopService(new Intent(context, DaglyCustomAudioReminderService.class));
    } catch (Throwable ignored) {
    }
    int clearedPreferences = PurgeStorage.clearPreferences(context, CollectionsKt.listOf(new String[] { "dagly_spoken_reminders_v1", "dagly_whisper_speech"}));
    File[] cacheFiles = context.getCacheDir().listFiles();
    // listFiles returns null when the cache directory cannot be listed, and that case counts as
    // nothing to delete.
    List files = cacheFiles != null ? ArraysKt.toList(cacheFiles) : CollectionsKt.emptyList();
    int deletedFiles = PurgeStorage.deleteFiles(files);
    return new PurgeResult(clearedPreferences, deletedFiles);
  }
}
