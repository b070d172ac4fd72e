/*
 * Records one spoken utterance at a time from the microphone into a private WAV file under the app
 * cache and exposes this to JavaScript as an Expo module. captureUtterance and
 * captureUtteranceWithParams call startCapture, which checks the device, background state,
 * permission, model and audio focus while holding stateLock, then hands an ActiveCapture to a new
 * thread running runCapture. That thread streams PCM frames to disk and asks
 * SpeechActivityDetector about each frame. It stops on trailing silence, timeout, stop or abort,
 * then either resolves with the file path and levels or deletes the file and rejects. Apart from
 * inBackground, the only shared state is activeCapture, guarded by stateLock; lifecycle callbacks
 * and the stop, abort and state functions reach the running capture through it. discardCapture
 * deletes a returned file, and leftover files are swept on module creation and before each new
 * capture.
 */
package expo.modules.daglynownextwidget

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONObject
import app.privacy.AlarmSpeechCleanupHook
import app.privacy.ContributorRegistry
import app.privacy.ModelAvailability
import support.SpeechActivityDetector
import app.privacy.SpeechModelStore

class DaglyWhisperSpeechModule : Module() {
  /**
   * Used in two ways: startCapture only checks that a model path resolves, while probeModel asks
   * for the full availability, including the reason it is missing.
   */
  private val modelVerifier = SpeechModelStore()
  /**
   * Guards activeCapture. startCapture holds it for its whole run, so a lifecycle stop that
   * arrives meanwhile waits and then sees the new capture.
   */
  private val stateLock = Any()

  /**
   * At most one capture exists at a time. It is set at the end of startCapture and cleared by
   * runCapture's finally block, or by startCapture itself if the thread cannot start.
   */
  private var activeCapture: ActiveCapture? = null
  /**
   * Written by lifecycle callbacks without the lock, so startCapture checks it again at several
   * points instead of trusting one early read.
   */
  @Volatile private var inBackground = false

  /**
   * Everything the capture thread needs to finish and release. stopRequested ends the loop and
   * keeps the file; aborted also marks the file for deletion. isHearingSpeech holds the verdict
   * for the latest frame, read by captureSpeechState.
   */
  private data class ActiveCapture(
    val sessionId: String,
    val recorder: AudioRecord,
    val file: File,
    val promise: Promise,
    val audioManager: AudioManager,
    val focusListener: AudioManager.OnAudioFocusChangeListener,
    val focusRequest: AudioFocusRequest?,
    val stopRequested: AtomicBoolean,
    val aborted: AtomicBoolean,
    val tuning: CaptureTuning,
    val audioEffects: List<AudioEffect>,
    val isHearingSpeech: AtomicBoolean
  )

  private fun buildProbeResult(
    locale: String,
    permission: String,
    modelAvailability: ModelAvailability,
    runtimeSupported: Boolean
  ): String {
    /**
     * recognizerAvailable and onDeviceRecognitionSupported both mirror runtimeSupported;
     * modelInstalled is true exactly when a path was resolved, and missing values are written as
     * JSON null rather than omitted.
     */
    return JSONObject()
      .put("provider", "dagly_whisper")
      .put("permission", permission)
      .put("recognizerAvailable", runtimeSupported)
      .put("onDeviceRecognitionSupported", runtimeSupported)
      .put("localeSupported", isLocaleSupported(locale))
      .put("modelInstalled", modelAvailability.path != null)
      .put("modelPath", modelAvailability.path ?: JSONObject.NULL)
      .put(
        "modelUnavailableReason",
        modelAvailability.unavailableReason ?: JSONObject.NULL
      )
      .toString()
  }

  private fun isLocaleSupported(locale: String): Boolean {
    // Matches whole tags case-insensitively, so "NB-no" passes but "nb" or "en-US" does not.
    return locale.equals("nb-NO", ignoreCase = true) ||
      locale.equals("nn-NO", ignoreCase = true) ||
      locale.equals("en", ignoreCase = true)
  }

  private fun getPermissionStatus(context: Context): String {
    // Reports "unknown" until requestMicrophonePermission has stored its flag. After that,
    // "blocked" is reported when an activity exists and no rationale should be shown; without an
    // activity the answer falls back to "denied".
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      return "granted"
    }
    val hasRequested = context
      .getSharedPreferences("dagly_whisper_speech", Context.MODE_PRIVATE)
      .getBoolean("microphone_requested", false)
    val activity = appContext.currentActivity
    return when {
      !hasRequested -> "unknown"
      activity != null &&
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO) -> "blocked"
      else -> "denied"
    }
  }

  private fun requestAudioFocus(
    audioManager: AudioManager,
    listener: AudioManager.OnAudioFocusChangeListener,
    request: AudioFocusRequest?
  ): Int {
    // On API 26+ the prepared AudioFocusRequest is used; otherwise the stream-based call asks for
    // the same transient exclusive gain.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
      audioManager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        listener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
      )
    }
  }

  private fun abandonAudioFocus(
    audioManager: AudioManager,
    listener: AudioManager.OnAudioFocusChangeListener,
    request: AudioFocusRequest?
  ) {
    // Must take the same branch as requestAudioFocus, so the registration that was made is the one
    // released.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
      audioManager.abandonAudioFocusRequest(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(listener)
    }
  }

  private fun isRuntimeSupported(context: Context): Boolean {
    // Requires API 26+, an arm64-v8a ABI or a debuggable build on x86_64, and a device that is not
    // flagged low-RAM; a missing ActivityManager counts as unsupported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val has64BitAbi = Build.SUPPORTED_64_BIT_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }
    val isDebuggableEmulator =
      (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
      Build.SUPPORTED_64_BIT_ABIS.any { it.equals("x86_64", ignoreCase = true) }
    if (!has64BitAbi && !isDebuggableEmulator) return false
    val activityManager =
      context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    return !activityManager.isLowRamDevice
  }

  private fun startCapture(
    context: Context,
    sessionId: String,
    tuning: CaptureTuning,
    promise: Promise
  ) {
    // Every rejection before the recorder exists returns without allocating anything; later
    // rejections release what has been built so far.
    synchronized(stateLock) {
    if (!isRuntimeSupported(context)) {
      promise.reject(
        "E_DAGLY_WHISPER_UNSUPPORTED",
        "Local speech runtime is unavailable on this device",
        null
      )
      return
    }
    if (inBackground) {
      promise.reject("E_DAGLY_WHISPER_ABORTED", "Speech capture cannot start in the background", null)
      return
    }
    if (activeCapture != null) {
      promise.reject("E_DAGLY_WHISPER_BUSY", "Another speech capture is active", null)
      return
    }
    // This runs while the lock is held; hasActiveCapture takes the same monitor again, which the
    // JVM allows, and returns false here because activeCapture was just checked.
    if (!cleanupOldCaptures(context)) {
      promise.reject(
        "E_DAGLY_WHISPER_CLEANUP",
        "A previous private speech capture could not be deleted",
        null
      )
      return
    }
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("E_DAGLY_WHISPER_PERMISSION", "Microphone permission is required", null)
      return
    }
    if (modelVerifier.resolveModelPath(context) == null) {
      promise.reject("E_DAGLY_WHISPER_MODEL_MISSING", "The verified local model is missing", null)
      return
    }
    // The model check may take time, so a move to the background during it is caught here before
    // the microphone is opened.
    if (inBackground) {
      promise.reject("E_DAGLY_WHISPER_ABORTED", "Speech capture was cancelled", null)
      return
    }
    val minimumBytes = AudioRecord.getMinBufferSize(
      tuning.sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    if (minimumBytes <= 0) {
      promise.reject("E_DAGLY_WHISPER_AUDIO", "Audio capture is unavailable", null)
      return
    }
    // Example: a platform minimum of 3840 bytes doubles to 7680, which is below the floor, so
    // 16384 is used.
    val bufferSize = maxOf(minimumBytes * 2, 16_384)
    val recorder = AudioRecord.Builder()
      .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(tuning.sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build()
      )
      .setBufferSizeInBytes(bufferSize)
      .build()
    // A recorder that failed to initialize is released at once; nothing else has been acquired
    // yet.
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      promise.reject("E_DAGLY_WHISPER_AUDIO", "Audio capture failed to initialize", null)
      return
    }
    val audioEffects = attachAudioEffects(recorder, tuning)
    val stopRequested = AtomicBoolean(false)
    val aborted = AtomicBoolean(false)
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Any focus loss, including one where ducking is allowed, turns the capture into an abort. The
    // listener also stops the recorder rather than leaving the loop to notice the flag only after
    // its next read.
    val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
      if (
        focusChange == AudioManager.AUDIOFOCUS_LOSS ||
        focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
        focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
      ) {
        aborted.set(true)
        stopRequested.set(true)
        stopRecorder(recorder)
      }
    }
    val focusRequest =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          .setOnAudioFocusChangeListener(focusListener)
          .build()
      } else {
        null
      }
    // If focus is refused, the recorder and effects are released; no focus needs abandoning
    // because none was granted.
    if (requestAudioFocus(audioManager, focusListener, focusRequest) !=
      AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    ) {
      recorder.release()
      audioEffects.forEach { it.release() }
      promise.reject(
        "E_DAGLY_WHISPER_AUDIO_FOCUS",
        "Microphone audio focus is unavailable",
        null
      )
      return
    }
    // This last check before activeCapture is published covers a background switch that happened
    // after the earlier checks. Once the lock is released, a waiting lifecycle stop will find the
    // capture and cancel it.
    if (inBackground) {
      recorder.release()
      audioEffects.forEach { it.release() }
      abandonAudioFocus(audioManager, focusListener, focusRequest)
      promise.reject("E_DAGLY_WHISPER_ABORTED", "Speech capture was cancelled", null)
      return
    }
    val captureDirectory = File(context.cacheDir, "dagly-speech-captures").apply { mkdirs() }
    // The sanitized id plus nanoTime keeps repeated sessions apart. The "capture-" prefix and
    // ".wav" extension are what cleanupOldCaptures and deleteCaptureFile accept.
    val captureFile = File(
      captureDirectory,
      "capture-${sanitizeSessionId(sessionId)}-${System.nanoTime()}.wav"
    )
    val capture = ActiveCapture(
      sessionId = sessionId,
      recorder = recorder,
      file = captureFile,
      promise = promise,
      audioManager = audioManager,
      focusListener = focusListener,
      focusRequest = focusRequest,
      stopRequested = stopRequested,
      aborted = aborted,
      tuning = tuning,
      audioEffects = audioEffects,
      isHearingSpeech = AtomicBoolean(false)
    )
    activeCapture = capture
    try {
      // Example: a 16000 Hz rate and 30 ms frames give 16000 * 30 / 1000 = 480 samples per read.
      val frameSamples = tuning.sampleRate * tuning.frameMs / 1_000
      Thread { runCapture(capture, frameSamples) }.start()
    } catch (error: RuntimeException) {
      activeCapture = null
      capture.file.delete()
      capture.recorder.release()
      capture.audioEffects.forEach { it.release() }
      abandonAudioFocus(capture.audioManager, capture.focusListener, capture.focusRequest)
      promise.reject("E_DAGLY_WHISPER_CAPTURE", "Local speech capture failed to start", error)
    }
    }
  }

  /**
   * Only flips flags and stops the recorder; deleting the file and rejecting the promise happen on
   * the capture thread.
   */
  private fun cancelCapture(capture: ActiveCapture) {
    capture.aborted.set(true)
    capture.stopRequested.set(true)
    stopRecorder(capture.recorder)
  }

  /**
   * Runs on its own thread and owns the capture's resources until its finally block releases them.
   * The promise is settled exactly once, whether by resolve, one of the rejects, or the catch.
   */
  private fun runCapture(capture: ActiveCapture, frameSamples: Int) {
    try {
      val captureStarted = SystemClock.elapsedRealtime()
      val frame = ShortArray(frameSamples)
      var recordedSamples = 0L
      var peakAmplitude = 0
      var sumSquares = 0.0
      var speechDetected = false
      // use closes the file even when the loop throws; the block yields the monotonic time at
      // which recording stopped.
      val captureStoppedMonotonicMs = RandomAccessFile(capture.file, "rw").use { wav ->
        var lastSpeechMonotonicMs = 0L
        wav.setLength(0)
        // Reserve room for the WAV header, written once the data length is known.
        wav.write(ByteArray(44))
        capture.recorder.startRecording()
        while (!capture.stopRequested.get()) {
          val samplesRead = capture.recorder.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)
          // A negative count is an error code (a dead audio server keeps returning it), so capture fails.
          check(samplesRead >= 0) { "Microphone read failed: $samplesRead" }
          // A zero count writes nothing and skips the speech and timeout checks for that pass.
          if (samplesRead == 0) continue
          // Samples are written as 16-bit little-endian, which matches the PCM format declared in
          // the header.
          val bytes = ByteBuffer.allocate(samplesRead * 2).order(ByteOrder.LITTLE_ENDIAN)
          var frameSumSquares = 0.0
          var audibleSamples = 0
          for (index in 0 until samplesRead) {
            val sample = frame[index]
            bytes.putShort(sample)
            val amplitude = abs(sample.toInt())
            if (amplitude > peakAmplitude) peakAmplitude = amplitude
            // Samples with magnitude at or above 58 count as audible. The detector receives this
            // count together with the frame RMS and the frame size.
            if (amplitude >= 58) audibleSamples += 1
            val sampleValue = sample.toDouble()
            val squared = sampleValue * sampleValue
            frameSumSquares += squared
            sumSquares += squared
          }
          wav.write(bytes.array())
          recordedSamples += samplesRead
          val nowMonotonicMs = SystemClock.elapsedRealtime()
          // The frame RMS is in raw sample units and feeds the detector; sumSquares keeps the
          // running total for the whole-file RMS.
          val rms = sqrt(frameSumSquares / samplesRead)
          val isSpeech = SpeechActivityDetector.isSpeech(rms, audibleSamples, samplesRead)
          capture.isHearingSpeech.set(isSpeech)
          if (isSpeech) {
            speechDetected = true
            lastSpeechMonotonicMs = nowMonotonicMs
          }
          val elapsedMs = nowMonotonicMs - captureStarted
          val shouldStop = when {
            // Example: if speechEndMs were 800, speech last heard at 5000 ms and now at 5800 ms
            // would end the capture. The no-speech timeout applies only while nothing has been
            // heard, and maxDurationMs caps every case.
            speechDetected && nowMonotonicMs - lastSpeechMonotonicMs >= capture.tuning.speechEndMs -> true
            !speechDetected && elapsedMs >= capture.tuning.noSpeechTimeoutMs -> true
            elapsedMs >= capture.tuning.maxDurationMs -> true
            else -> false
          }
          if (shouldStop) break
        }
        // This may stop a recorder that was already stopped by an abort; stopRecorder tolerates
        // that.
        stopRecorder(capture.recorder)
        val stoppedMonotonicMs = SystemClock.elapsedRealtime()
        // Each mono 16-bit sample is two bytes, so 48000 samples give 96000 data bytes.
        val dataBytes = recordedSamples * 2L
        writeWavHeader(wav, dataBytes, capture.tuning.sampleRate)
        // Flushes the header and samples to storage before the path can be handed to the caller.
        wav.fd.sync()
        stoppedMonotonicMs
      }
      // An abort wins over any detected speech: the file is removed, and the error code says
      // whether removal succeeded.
      if (capture.aborted.get()) {
        if (ensureDeleted(capture.file)) {
          capture.promise.reject("E_DAGLY_WHISPER_ABORTED", "Speech capture was cancelled", null)
        } else {
          capture.promise.reject(
            "E_DAGLY_WHISPER_CLEANUP",
            "Private speech capture could not be deleted",
            null
          )
        }
        return
      }
      // A capture shorter than a quarter second counts as no speech; at 16000 Hz that is under
      // 4000 samples.
      if (!speechDetected || recordedSamples < capture.tuning.sampleRate / 4L) {
        if (ensureDeleted(capture.file)) {
          capture.promise.reject("E_DAGLY_WHISPER_NO_SPEECH", "No speech was detected", null)
        } else {
          capture.promise.reject(
            "E_DAGLY_WHISPER_CLEANUP",
            "Private speech capture could not be deleted",
            null
          )
        }
        return
      }
      // Example: 48000 samples at 16000 Hz give 3000 ms.
      val durationMs = recordedSamples * 1_000L / capture.tuning.sampleRate
      // RMS and peak are scaled by the largest positive short, so a raw RMS of 3276.7 reports 0.1.
      val rms = sqrt(sumSquares / recordedSamples) / Short.MAX_VALUE.toDouble()
      capture.promise.resolve(
        JSONObject()
          .put("path", capture.file.absolutePath)
          .put("durationMs", durationMs)
          .put("rms", rms)
          .put("peak", peakAmplitude / Short.MAX_VALUE.toDouble())
          .put("captureStoppedMonotonicMs", captureStoppedMonotonicMs)
          .toString()
      )
    } catch (error: Exception) {
      if (ensureDeleted(capture.file)) {
        capture.promise.reject("E_DAGLY_WHISPER_CAPTURE", "Local speech capture failed", error)
      } else {
        capture.promise.reject(
          "E_DAGLY_WHISPER_CLEANUP",
          "Private speech capture could not be deleted",
          error
        )
      }
    } finally {
      // Cleanup order: hardware and focus are released before the slot is cleared, so a new
      // capture cannot start while they are still held.
      capture.recorder.release()
      capture.audioEffects.forEach { it.release() }
      abandonAudioFocus(capture.audioManager, capture.focusListener, capture.focusRequest)
      synchronized(stateLock) {
        // Identity comparison clears the slot only if it still holds this capture.
        if (activeCapture === capture) activeCapture = null
      }
    }
  }

  /**
   * Called from the focus listener, cancelCapture and the end of the loop, so the same recorder
   * can be stopped more than once.
   */
  private fun stopRecorder(recorder: AudioRecord) {
    try {
      recorder.stop()
    } catch (_: IllegalStateException) {
      // The recorder may already be stopped or was never started.
    }
  }

  @Throws(IOException::class)
  private fun writeWavHeader(wav: RandomAccessFile, dataBytes: Long, sampleRate: Int) {
    val channels = 1
    val bitsPerSample = 16
    // Example: 16000 Hz mono 16-bit gives 32000 bytes per second.
    val byteRate = sampleRate * channels * bitsPerSample / 8
    wav.seek(0)
    wav.write(
      ByteBuffer.allocate(44)
        .order(ByteOrder.LITTLE_ENDIAN)
        .apply {
          put("RIFF".toByteArray(Charsets.US_ASCII))
          // The RIFF size counts everything after this field: the 36 remaining header bytes plus
          // the data, so 96000 data bytes give 96036.
          putInt((36 + dataBytes).toInt())
          put("WAVE".toByteArray(Charsets.US_ASCII))
          put("fmt ".toByteArray(Charsets.US_ASCII))
          putInt(16)
          // Format 1 marks uncompressed PCM; the block align written below is 2 bytes per mono
          // 16-bit frame.
          putShort(1)
          putShort(channels.toShort())
          putInt(sampleRate)
          putInt(byteRate)
          putShort((channels * bitsPerSample / 8).toShort())
          putShort(bitsPerSample.toShort())
          put("data".toByteArray(Charsets.US_ASCII))
          putInt(dataBytes.toInt())
        }
        .array()
    )
  }

  private fun stopActiveCapture() {
    // The capture is read under the lock but cancelled outside it; cancelling only sets flags and
    // stops the recorder.
    val capture = synchronized(stateLock) { activeCapture }
    if (capture != null) cancelCapture(capture)
  }

  private fun findCapture(sessionId: String): ActiveCapture? {
    return synchronized(stateLock) {
      // A call carrying any other session id gets null, so stop, abort and state requests for a
      // finished or foreign session do nothing.
      activeCapture?.takeIf { it.sessionId == sessionId }
    }
  }

  private fun sanitizeSessionId(sessionId: String): String {
    // Every character outside letters, digits, underscore and hyphen becomes an underscore, and
    // the result is cut to 80 characters. Example: "a/b c" becomes "a_b_c".
    return sessionId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)
  }

  /**
   * Each effect is added only when the tuning asks for it and the device offers it. An effect that
   * cannot be created is skipped, and one that cannot be enabled is released rather than kept. The
   * caller owns and releases the returned list.
   */
  private fun attachAudioEffects(recorder: AudioRecord, tuning: CaptureTuning): MutableList<AudioEffect> {
    val effects = ArrayList<AudioEffect>()
    if (tuning.noiseSuppression && NoiseSuppressor.isAvailable()) {
      val effect = runCatching { NoiseSuppressor.create(recorder.audioSessionId) }.getOrNull()
      if (effect != null) {
        runCatching { effect.enabled = true }.onSuccess { effects.add(effect) }.onFailure {
          effect.release()
        }
      }
    }
    if (tuning.automaticGainControl && AutomaticGainControl.isAvailable()) {
      val effect = runCatching { AutomaticGainControl.create(recorder.audioSessionId) }.getOrNull()
      if (effect != null) {
        runCatching { effect.enabled = true }.onSuccess { effects.add(effect) }.onFailure {
          effect.release()
        }
      }
    }
    return effects
  }

  private fun ensureDeleted(candidate: File): Boolean {
    // True when the file was already gone, was deleted, or is gone despite delete reporting
    // failure.
    return !candidate.exists() || candidate.delete() || !candidate.exists()
  }

  private fun deleteCaptureFile(context: Context?, capturePath: String) {
    if (context == null) {
      error("Native context is unavailable during capture cleanup")
    }
    // Canonical paths resolve ".." and links, so the parent comparison rejects paths that only
    // look as if they are inside the cache directory.
    val directory = File(context.cacheDir, "dagly-speech-captures").canonicalFile
    val captureFile = File(capturePath.removePrefix("file://")).canonicalFile
    // Only files directly in the capture directory with the capture naming are deleted; anything
    // else raises SecurityException instead of being removed.
    if (
      captureFile.parentFile == directory &&
      captureFile.name.startsWith("capture-") &&
      captureFile.extension == "wav"
    ) {
      // A file that is already missing counts as deleted; only a file that survives a failed
      // delete raises an error.
      if (captureFile.exists() && !captureFile.delete() && captureFile.exists()) {
        error("Private speech capture could not be deleted")
      }
      return
    }
    throw SecurityException("Capture cleanup path is outside the private speech cache")
  }

  /**
   * Returns false when there is no context, the directory cannot be listed, or any matching file
   * survives deletion. While a capture is active it returns true without touching the directory,
   * so its live file is not removed.
   */
  private fun cleanupOldCaptures(context: Context?): Boolean {
    if (context == null) return false
    if (hasActiveCapture()) return true
      val directory = File(context.cacheDir, "dagly-speech-captures")
      if (!directory.exists()) return true
      val candidates = directory.listFiles() ?: return false
      var cleaned = true
      candidates
        .filter { it.parentFile == directory && it.name.startsWith("capture-") && it.extension == "wav" }
        .forEach { candidate ->
          if (!ensureDeleted(candidate)) {
            cleaned = false
          }
        }
      return cleaned
  }

  private fun hasActiveCapture(): Boolean = synchronized(stateLock) { activeCapture != null }

  override fun definition() = ModuleDefinition {
    Name("DaglyWhisperSpeech")
    // Clears the background flag and sweeps leftover capture files; the sweep's result is ignored
    // here.
    OnCreate {
      ContributorRegistry.defaultRegistry.register(AlarmSpeechCleanupHook.instance)
      inBackground = false
      cleanupOldCaptures(appContext.reactContext)
    }
    OnActivityEntersForeground {
      inBackground = false
    }
    OnActivityEntersBackground {
      // Setting the flag before stopping covers a capture that startCapture has not yet published.
      inBackground = true
      stopActiveCapture()
    }
    OnDestroy {
      inBackground = true
      stopActiveCapture()
    }
    // Without a context the permission is reported as "unavailable". On an unsupported runtime the
    // model is not resolved at all.
    AsyncFunction("probeModel") { locale: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.resolve(buildProbeResult(locale, "unavailable", ModelAvailability(null, null), false))
        return@AsyncFunction
      }
      if (!isRuntimeSupported(context)) {
        promise.resolve(
          buildProbeResult(
            locale,
            getPermissionStatus(context),
            ModelAvailability(null, null),
            false
          )
        )
        return@AsyncFunction
      }
      // Model resolution runs off the calling thread; any failure there, or a failure to start the
      // thread, reports "model_verification_failed".
      val worker = Thread {
        val availability = try {
          modelVerifier.resolveModel(context)
        } catch (_: Exception) {
          ModelAvailability(null, "model_verification_failed")
        }
        promise.resolve(
          buildProbeResult(locale, getPermissionStatus(context), availability, true)
        )
      }
      try {
        worker.start()
      } catch (_: RuntimeException) {
        promise.resolve(
          buildProbeResult(
            locale,
            getPermissionStatus(context),
            ModelAvailability(null, "model_verification_failed"),
            true
          )
        )
      }
    }
    AsyncFunction("requestMicrophonePermission") { promise: Promise ->
      val context = appContext.reactContext
      val permissions = appContext.permissions
      if (context != null && permissions != null && isRuntimeSupported(context)) {
        // The flag is stored before asking, so getPermissionStatus can later tell a never-asked
        // state from a blocked one.
        context.getSharedPreferences("dagly_whisper_speech", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("microphone_requested", true)
          .apply()
        permissions.askForPermissions(
          PermissionsResponseListener { result ->
            val response = result[Manifest.permission.RECORD_AUDIO]
            promise.resolve(
              when {
                response?.status == PermissionsStatus.GRANTED -> "granted"
                // A denial after which the system will not ask again is reported as "blocked".
                response != null && !response.canAskAgain -> "blocked"
                else -> "denied"
              }
            )
          },
          Manifest.permission.RECORD_AUDIO
        )
        return@AsyncFunction
      }
      promise.resolve("unavailable")
    }
    AsyncFunction("captureUtterance") { sessionId: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_DAGLY_WHISPER_CONTEXT", "Native context is unavailable", null)
        return@AsyncFunction
      }
      startCapture(context, sessionId, CaptureTuning.defaults(), promise)
    }
    AsyncFunction("captureUtteranceWithParams") { sessionId: String, paramsJson: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_DAGLY_WHISPER_CONTEXT", "Native context is unavailable", null)
        return@AsyncFunction
      }
      // A null tuning means the JSON was rejected, and no capture is attempted.
      val tuning = CaptureTuning.fromJson(paramsJson)
      if (tuning == null) {
        promise.reject("E_DAGLY_WHISPER_PARAMS", "Dictation capture parameters are invalid", null)
        return@AsyncFunction
      }
      startCapture(context, sessionId, tuning, promise)
    }
    AsyncFunction("captureSpeechState") { sessionId: String ->
      val hearingSpeech = findCapture(sessionId)?.isHearingSpeech?.get() == true
      JSONObject().put("isHearingSpeech", hearingSpeech).toString()
    }
    AsyncFunction("reviewReadyMonotonicMs") {
      // Uses the same elapsedRealtime clock as captureStoppedMonotonicMs, so JavaScript can
      // subtract the two values.
      SystemClock.elapsedRealtime()
    }
    AsyncFunction("stopCapture") { sessionId: String ->
      val capture = findCapture(sessionId)
      if (capture != null) {
        // Only ends the loop; the file is kept and the capture promise resolves if enough speech
        // was recorded.
        capture.stopRequested.set(true)
      }
    }
    AsyncFunction("abortCapture") { sessionId: String ->
      val capture = findCapture(sessionId)
      if (capture != null) {
        // Unlike stopCapture, this marks the capture aborted, so the file is deleted and the
        // promise rejects with E_DAGLY_WHISPER_ABORTED.
        cancelCapture(capture)
      }
    }
    AsyncFunction("discardCapture") { capturePath: String ->
      deleteCaptureFile(appContext.reactContext, capturePath)
    }
  }
}
