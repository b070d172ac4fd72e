/*
 * Speaks one short text aloud with the nb-NO locale while running as a foreground service whose
 * notification has a stop button. createPlayIntent builds the start intent. onStartCommand trims
 * and caps the text, posts the notification, skips speech when a touch-exploring screen reader is
 * on, and otherwise builds a fresh TextToSpeech engine. The engine calls back into onInit, which
 * reads pendingText, sets up the voice, takes transient audio focus and queues the utterance. The
 * done, error, focus-loss and stop-action paths all end in stopSelf, and onDestroy then shuts the
 * engine down and releases focus.
 */
package expo.modules.daglynownextwidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.accessibility.AccessibilityManager
import nownext.SpokenReminderStrings
import java.util.Locale

/**
 * Foreground service that speaks a reminder text aloud with TextToSpeech.
 */
class DaglySpokenReminderService : Service(), TextToSpeech.OnInitListener {
  /**
   * Recreated on every play start; null before the first start and after onDestroy.
   */
  private var tts: TextToSpeech? = null
  /**
   * Hands the text from onStartCommand to the asynchronous onInit callback; a later start
   * overwrites it, so only the newest text is spoken.
   */
  private var pendingText: String? = null
  /**
   * The API level decides which of this and audioFocusRequest gets set: this listener below API
   * 26, the request object from API 26 up; releaseAudioFocus needs the same object to abandon
   * focus.
   */
  private var focusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
  private var audioFocusRequest: AudioFocusRequest? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The channel must exist before startForeground posts to it on API 26 and above.
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop button in the notification delivers this action back to the running service.
    if (intent?.action == ACTION_STOP_SPOKEN_REMINDER) {
      stopReminder()
      // Not sticky, so the system does not restart the service with a null intent after killing
      // it.
      return START_NOT_STICKY
    }

    // The text is trimmed, then capped: a 620-character text keeps its first 500 characters, and a
    // text of only spaces becomes empty.
    val text = intent
      ?.getStringExtra(EXTRA_SPOKEN_TEXT)
      ?.trim()
      ?.take(MAX_TEXT_LENGTH)
      .orEmpty()

    // Empty or missing text exits before any notification is shown.
    if (text.isEmpty()) {
      stopSelf()
      return START_NOT_STICKY
    }

    startForeground(NOTIFICATION_ID, buildNotification())

    // Do not speak over a screen reader that is exploring by touch.
    if (isAccessibilityActive()) {
      stopSelf()
      return START_NOT_STICKY
    }

    // Shutting down the old engine first cuts off speech from an earlier start, and the new
    // engine's onInit then speaks this text.
    pendingText = text
    tts?.stop()
    tts?.shutdown()
    tts = TextToSpeech(applicationContext, this)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    tts?.stop()
    tts?.shutdown()
    tts = null
    releaseAudioFocus()
    super.onDestroy()
  }

  override fun onInit(status: Int) {
    val engine = tts
    val text = pendingText

    // engine is null if the service was destroyed before initialization finished; any of these
    // failures ends the service without speaking.
    if (status != TextToSpeech.SUCCESS || engine == null || text == null) {
      stopReminder()
      return
    }

    val language = Locale.forLanguageTag("nb-NO")
    val languageResult = engine.setLanguage(language)
    // Only missing data or an unsupported language aborts; other results, such as language support
    // without the country, still speak.
    if (
      languageResult == TextToSpeech.LANG_MISSING_DATA ||
      languageResult == TextToSpeech.LANG_NOT_SUPPORTED
    ) {
      stopReminder()
      return
    }

    engine.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    )
    // Slightly slower than the normal rate of 1.0.
    engine.setSpeechRate(0.9f)
    engine.setOnUtteranceProgressListener(
      object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit

        override fun onDone(utteranceId: String?) {
          stopReminder()
        }

        // Both onError overloads stop the service, because engines may report errors through
        // either the one-argument or the two-argument callback.
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
          stopReminder()
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
          stopReminder()
        }
      }
    )

    requestAudioFocus()

    // QUEUE_FLUSH drops anything still queued on this engine; a non-error result only means the
    // text was queued, and the progress listener ends the service later.
    val speakResult = engine.speak(
      text,
      TextToSpeech.QUEUE_FLUSH,
      null,
      SPOKEN_UTTERANCE_ID,
    )
    if (speakResult == TextToSpeech.ERROR) {
      stopReminder()
    }
  }

  private fun requestAudioFocus() {
    // A repeated start abandons the earlier request first, so none is left holding focus.
    releaseAudioFocus()
    val audioManager = getSystemService(AudioManager::class.java) ?: return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Transient may-duck focus lets other players lower their volume instead of pausing.
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setOnAudioFocusChangeListener { focusChange ->
          if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Only a permanent loss stops speech; transient losses are ignored and speaking
            // continues.
            stopReminder()
          }
        }
        .build()
      audioFocusRequest = request
      audioManager.requestAudioFocus(request)
    } else {
      val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
          stopReminder()
        }
      }
      focusChangeListener = listener
      // Before API 26 focus is requested per stream, with the listener kept as the key for
      // abandoning it later.
      audioManager.requestAudioFocus(
        listener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
      )
    }
  }

  private fun releaseAudioFocus() {
    val audioManager = getSystemService(AudioManager::class.java) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      audioFocusRequest = null
    } else {
      focusChangeListener?.let { audioManager.abandonAudioFocus(it) }
      focusChangeListener = null
    }
  }

  private fun stopReminder() {
    // stopSelf leads to onDestroy, which does all cleanup of the engine and audio focus.
    stopSelf()
  }

  private fun isAccessibilityActive(): Boolean =
    run {
      // Without an accessibility manager the check reports inactive and speech goes ahead.
      val manager = getSystemService(AccessibilityManager::class.java)
          ?: return false
      // Both conditions must hold; an enabled accessibility service without touch exploration does
      // not block speech.
      manager.isEnabled && manager.isTouchExplorationEnabled
    }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    val channelName = getString(SpokenReminderStrings.channelName)
    val channelDescription = getString(SpokenReminderStrings.channelDescription)
    val channel =
      NotificationChannel(
          CHANNEL_ID,
          channelName,
          NotificationManager.IMPORTANCE_LOW,
        )
        .apply {
          // Low importance with no sound or vibration keeps the notification from competing with
          // the spoken text.
          description = channelDescription
          setSound(null, null)
          enableVibration(false)
        }
    manager.createNotificationChannel(channel)
  }

  @Suppress("DEPRECATION")
  private fun buildNotification(): Notification {
    val stopIntent =
      Intent(this, DaglySpokenReminderService::class.java).apply {
        action = ACTION_STOP_SPOKEN_REMINDER
      }
    // Android 12 and later require a mutability flag; request code 0 with FLAG_UPDATE_CURRENT
    // reuses one PendingIntent across notifications.
    val stopPendingIntent =
      PendingIntent.getService(
        this,
        0,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, CHANNEL_ID)
      } else {
        Notification.Builder(this)
      }

    return builder
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(getString(SpokenReminderStrings.notificationTitle))
      .setContentText(getString(SpokenReminderStrings.notificationText))
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .addAction(
        Notification.Action.Builder(
          null,
          getString(SpokenReminderStrings.stopAction),
          stopPendingIntent,
        ).build()
      )
      .build()
  }

  companion object {
    private const val ACTION_PLAY_SPOKEN_REMINDER = "no.dagly.app.action.PLAY_SPOKEN_REMINDER"
    private const val ACTION_STOP_SPOKEN_REMINDER = "no.dagly.app.action.STOP_SPOKEN_REMINDER"
    private const val CHANNEL_ID = "dagly-spoken-reminder-playback-v1"
    private const val EXTRA_SPOKEN_TEXT = "dagly_spoken_text"
    private const val MAX_TEXT_LENGTH = 500
    private const val NOTIFICATION_ID = 8042
    private const val SPOKEN_UTTERANCE_ID = "dagly-spoken-reminder"

    /**
     * The text goes in as given; trimming and the length cap happen only when onStartCommand reads
     * it.
     */
    fun createPlayIntent(context: Context, spokenText: String): Intent =
      Intent(context, DaglySpokenReminderService::class.java).apply {
        action = ACTION_PLAY_SPOKEN_REMINDER
        putExtra(EXTRA_SPOKEN_TEXT, spokenText)
      }
  }
}
