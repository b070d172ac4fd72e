/*
 * Exposes the JNI entry points of the native dagly_homesync_crypto library through a singleton
 * that tries System.loadLibrary once, when the object is first initialized. Callers should check
 * isLibraryLoaded before calling any external function, because calling into a library that failed
 * to load throws UnsatisfiedLinkError.
 */
package expo.modules.daglyhomesynccrypto

object DaglyHomeSyncRecoveryNative {
    /**
     * runCatching also catches the Error thrown by a failed load, so a missing library leaves this
     * false instead of failing the object's initialization.
     */
    private val libraryLoaded =
        runCatching {
            System.loadLibrary("dagly_homesync_crypto")
            true
        }.getOrDefault(false)

    val isLibraryLoaded: Boolean
        get() = libraryLoaded

    external fun selfTest(): Int
    external fun katVectorCount(): Int
    external fun buildId(): String
    external fun createSealedScalar(
        associated: ByteArray,
        envelopeKeyOut: ByteArray,
        publicOut: ByteArray,
    ): Int
    external fun signSealed(
        envelopeKey: ByteArray,
        sealed: ByteArray,
        associated: ByteArray,
        purpose: String,
        digest: ByteArray,
        signatureOut: ByteArray,
    ): Int
    external fun sealPackage(
        envelopeKey: ByteArray,
        sealed: ByteArray,
        associated: ByteArray,
        headerDigest: ByteArray,
        packageOut: ByteArray,
    ): Int
    external fun verifyLowS(
        sec1: ByteArray,
        digest: ByteArray,
        signature: ByteArray,
    ): Boolean
}
