package expo.modules.daglynownextwidget

import org.json.JSONObject

/** How one utterance is captured. The JSON params use the field names; each one is optional. */
internal data class CaptureTuning(
  val sampleRate: Int = 16_000,
  val frameMs: Int = 30,
  val noiseSuppression: Boolean = true,
  val automaticGainControl: Boolean = true,
  val speechEndMs: Long = 1_200L,
  val noSpeechTimeoutMs: Long = 8_000L,
  val maxDurationMs: Long = 30_000L,
) {
  companion object {
    fun defaults() = CaptureTuning()

    /** Null when the text is not a JSON object, or a value has the wrong type or is out of range. */
    fun fromJson(json: String): CaptureTuning? = runCatching {
      val params = JSONObject(json)
      val base = defaults()
      fun int(key: String, default: Int) = if (params.has(key)) params.getInt(key) else default
      fun long(key: String, default: Long) = if (params.has(key)) params.getLong(key) else default
      fun flag(key: String, default: Boolean) = if (params.has(key)) params.getBoolean(key) else default
      CaptureTuning(
        int("sampleRate", base.sampleRate),
        int("frameMs", base.frameMs),
        flag("noiseSuppression", base.noiseSuppression),
        flag("automaticGainControl", base.automaticGainControl),
        long("speechEndMs", base.speechEndMs),
        long("noSpeechTimeoutMs", base.noSpeechTimeoutMs),
        long("maxDurationMs", base.maxDurationMs),
      )
    }.getOrNull()?.takeIf {
      it.sampleRate in 8_000..48_000 && it.frameMs in 10..100 && it.speechEndMs in 100L..10_000L &&
        it.noSpeechTimeoutMs in 500L..60_000L && it.maxDurationMs in 1_000L..300_000L
    }
  }
}
