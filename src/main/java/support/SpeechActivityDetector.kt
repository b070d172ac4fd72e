package support

/**
 * Speech in one capture frame: enough energy (RMS in raw 16-bit units), spread over at least a
 * quarter of the samples, so a single click does not count.
 */
object SpeechActivityDetector {
    private const val MIN_FRAME_RMS = 200.0

    fun isSpeech(frameRms: Double, audibleSamples: Int, samples: Int): Boolean =
        samples > 0 && frameRms >= MIN_FRAME_RMS && audibleSamples * 4 >= samples
}
