/*
 * Plays an audio file named by a URI inside a foreground service, and the service stops itself
 * when playback ends or fails. onCreate registers a silent, low-importance channel so that
 * onStartCommand can post its ongoing notification with startForeground. onStartCommand then
 * releases any earlier player, builds a new one and prepares it asynchronously; the prepared
 * listener starts playback. The completion and error listeners stop the service, and onDestroy
 * stops and releases the player. Callers build the start intent with createIntent, which stores
 * the URI under the extra that onStartCommand reads.
 */
package expo.modules.daglynownextwidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class DaglyCustomAudioReminderService : Service() {
  /**
   * At most one player per service instance; each start command replaces it, and onDestroy
   * releases it.
   */
  private var player: MediaPlayer? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createReminderChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val fileUri = intent?.getStringExtra(EXTRA_FILE_URI)
    // A missing or blank URI stops the service before startForeground, so no notification is
    // posted.
    if (fileUri.isNullOrBlank()) {
      stopSelf()
      return START_NOT_STICKY
    }

    // A repeated start command reposts the same notification id and releases the player that was
    // still playing.
    startForeground(NOTIFICATION_ID, buildForegroundNotification())
    player?.release()

    // Kept outside runCatching so a player that throws partway through setup can still be
    // released.
    var created: MediaPlayer? = null
    val startResult = runCatching {
      val mediaPlayer = MediaPlayer().also { created = it }
      mediaPlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build(),
      )
      mediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
      mediaPlayer.setDataSource(applicationContext, Uri.parse(fileUri))
      mediaPlayer.setOnPreparedListener { playerToStart ->
        playerToStart.start()
      }
      mediaPlayer.setOnCompletionListener { stopSelfNow() }
      // Returning true marks the error as handled, so the completion listener does not also run.
      mediaPlayer.setOnErrorListener { _, _, _ ->
        stopSelfNow()
        true
      }
      // Returns at once; playback begins only in the prepared listener above.
      mediaPlayer.prepareAsync()
      mediaPlayer
    }

    // A source that cannot be opened or parsed throws during setup, and then the player is
    // released and the service stops without playing anything.
    if (startResult.isFailure) {
      created?.release()
      stopSelfNow()
      return START_NOT_STICKY
    }

    player = startResult.getOrNull()
    // Not sticky: if the process is killed, the service is not restarted and the reminder is not
    // replayed.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    player?.run {
      // Wrapped so that stop throwing in a player state that does not allow it cannot skip
      // release.
      runCatching { stop() }
      release()
    }
    player = null
    super.onDestroy()
  }

  private fun stopSelfNow() {
    stopSelf()
  }

  private fun createReminderChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = getSystemService(NotificationManager::class.java) ?: return
    val channelLabel = getString(R.string.custom_reminder_playback_channel_label)
    val channel = NotificationChannel(
      CHANNEL_ID,
      channelLabel,
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      // The channel is silent so the only sound comes from the player.
      setSound(null, null)
      enableVibration(false)
    }
    manager.createNotificationChannel(channel)
  }

  private fun buildForegroundNotification(): Notification {
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
      else Notification.Builder(this)
    return builder
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(getString(R.string.custom_reminder_playback_title))
      .setContentText(getString(R.string.custom_reminder_playback_body))
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "dagly-custom-reminder-playback-v1"
    private const val NOTIFICATION_ID = 8043
    private const val EXTRA_FILE_URI = "dagly_custom_reminder_file_uri"

    /**
     * The action is set, but onStartCommand reads only the URI extra.
     */
    fun createIntent(context: Context, fileUri: String): Intent {
      return Intent(context, DaglyCustomAudioReminderService::class.java)
        .setAction(
          "no.dagly.app.action.PLAY_CUSTOM_REMINDER_AUDIO",
        )
        .putExtra(EXTRA_FILE_URI, fileUri)
    }
  }
}
