/*
 * Defines the request and result types for a native key-custody provider and a gate that only lets
 * through providers with full qualification evidence. createProvider asks CustodyProvider for a
 * provider, which may be null. requireQualified turns a null or unqualified provider into an
 * UnsupportedPlatformException. Only a provider it returns should reach createKey or signRequest.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import org.json.JSONException

internal object ProviderSupport {
  data class ProviderOwner(val applicationContext: Context)

  /**
   * Being sealed, implementations must live in this module and package, so no outside code can
   * supply its own provider.
   */
  sealed interface NativeProvider {
    val qualification: QualificationEvidence

    @Throws(JSONException::class)
    fun createKey(request: KeyCreationRequest): PublicMaterial
    @Throws(JSONException::class)
    fun signRequest(request: SigningRequest): ByteArray
  }

  /**
   * A null result here is reported as unsupported_platform once it passes through
   * requireQualified.
   */
  fun createProvider(owner: ProviderOwner): NativeProvider? = CustodyProvider.INSTANCE.createCustody(owner)

  /**
   * The generated equals and hashCode compare ByteArray fields by reference, so two requests with
   * identical digest bytes are not equal unless they share the same array.
   */
  data class KeyCreationRequest(
    val nativeRequestId: String,
    val canonicalRequestDigest: ByteArray,
    val homeId: String,
    val authorityRealmId: String,
    val grantId: String,
    val generation: Long,
  )

  /**
   * The same reference equality applies to all four ByteArray fields, so compare key material with
   * contentEquals rather than ==.
   */
  data class PublicMaterial(
    val nativeKeyReference: NativeKeyReference,
    val publicSec1: ByteArray,
    val derSpki: ByteArray,
    val fingerprint: ByteArray,
    val hardwareWrappedLocalBlob: ByteArray,
  )

  data class SigningRequest(
    val nativeRequestId: String,
    val canonicalRequestDigest: ByteArray,
    val nativeKeyReference: NativeKeyReference,
    val purpose: String,
    val digest32: ByteArray,
  )

  /**
   * For example, a provider with every flag true and a pinned build id but only 6 TypeScript
   * vectors is not qualified.
   */
  data class QualificationEvidence(
    val pinnedProviderBuildId: String,
    val freshUniformP256Scalar32Bytes: Boolean,
    val auditedConstantTimeP256: Boolean,
    val rfc6979Sha256Section32: Boolean,
    val boundedRetryConstantTime: Boolean,
    val strictLowSP1363: Boolean,
    val lockedMemoryAndZeroization: Boolean,
    val hardwareWrappedLocalCustody: Boolean,
    val encryptedRecoveryExportOnly: Boolean,
    val exactReplayJournalAndQuarantine: Boolean,
    val androidToAppleKatCount: Int,
    val appleToAndroidKatCount: Int,
    val typescriptVerificationKatCount: Int,
  ) {
    // Every evidence flag must hold and each KAT suite needs at least seven vectors.
    val isQualified: Boolean
      get() = pinnedProviderBuildId.isNotBlank() &&
        freshUniformP256Scalar32Bytes &&
        auditedConstantTimeP256 &&
        rfc6979Sha256Section32 &&
        boundedRetryConstantTime &&
        strictLowSP1363 &&
        lockedMemoryAndZeroization &&
        hardwareWrappedLocalCustody &&
        encryptedRecoveryExportOnly &&
        exactReplayJournalAndQuarantine &&
        androidToAppleKatCount >= 7 &&
        appleToAndroidKatCount >= 7 &&
        typescriptVerificationKatCount >= 7
  }

  class UnsupportedPlatformException : UnsupportedOperationException("unsupported_platform")

  class RequestConflictException : IllegalStateException("request_conflict")

  /**
   * Entries are matched as exact, case-sensitive strings.
   */
  val purposes: Set<String> = setOf(
    "recovery_claim",
    "recipient_pop_attestation",
    "authority_transfer_next_key_pop",
    "recovery_rotation_next_key_pop",
    "recovery_candidate_next_key_pop",
    "recovery_session_auth",
    "genesis_recovery_signing_key_pop",
  )

  /**
   * The null check runs first, so qualification is never read from a missing provider. Both
   * failures throw the same exception, and callers cannot tell them apart.
   */
  fun requireQualified(provider: NativeProvider?): NativeProvider {
    if (provider == null) throw UnsupportedPlatformException()
    if (!provider.qualification.isQualified) throw UnsupportedPlatformException()
    return provider
  }

  /**
   * Gives key references a distinct type from the other String ids without a wrapper object in
   * most uses.
   */
  @JvmInline
  value class NativeKeyReference(val value: String)
}
