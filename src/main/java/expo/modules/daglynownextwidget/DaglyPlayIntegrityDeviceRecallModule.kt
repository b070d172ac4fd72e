/*
 * Exposes one async JavaScript function that returns a Play Integrity standard token bound to a
 * caller-supplied request hash. It checks the hash format and reads the cloud project number from
 * the gcm_defaultSenderId string resource. Next it prepares a token provider, and only once that
 * succeeds does it request the token. Every failure path rejects with the same code,
 * device_recall_unavailable, and differs only in message and attached cause.
 */
package expo.modules.daglynownextwidget

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DaglyPlayIntegrityDeviceRecallModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DaglyPlayIntegrityDeviceRecall")

    AsyncFunction("generateTokenAsync") { requestHash: String, promise: Promise ->
      if (!requestHashPattern.matches(requestHash)) {
        promise.reject(
          "device_recall_unavailable",
          "Device recall request hash is invalid",
          null,
        )
        return@AsyncFunction
      }

      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        promise.reject("device_recall_unavailable", "Device recall is unavailable", null)
        return@AsyncFunction
      }

      // The resource is looked up by name, so a build without it still compiles; getIdentifier
      // returns 0 when it is missing.
      val senderResourceId = context.resources.getIdentifier(
        "gcm_defaultSenderId",
        "string",
        context.packageName,
      )
      val cloudProjectNumber = if (senderResourceId == 0) {
        null
      } else {
        context.getString(senderResourceId).toLongOrNull()
      }

      // A missing resource, a non-numeric value or a number of zero or below all end here.
      if (cloudProjectNumber == null || cloudProjectNumber <= 0) {
        promise.reject(
          "device_recall_unavailable",
          "Play project configuration is unavailable",
          null,
        )
        return@AsyncFunction
      }

      val integrityManager = IntegrityManagerFactory.createStandard(context)
      val providerRequest = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
        .setCloudProjectNumber(cloudProjectNumber)
        .build()
      // The provider is prepared on every call, not cached. Each request therefore pays the warmup
      // cost and can fail at either step.
      integrityManager.prepareIntegrityToken(providerRequest)
        .addOnSuccessListener { tokenProvider ->
          val request = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
            .setRequestHash(requestHash)
            .build()
          tokenProvider.request(request)
            .addOnSuccessListener { response ->
              promise.resolve(response.token())
            }
            .addOnFailureListener { error ->
              promise.reject(
                "device_recall_unavailable",
                "Device recall token is unavailable",
                error,
              )
            }
        }
        .addOnFailureListener { error ->
          promise.reject(
            "device_recall_unavailable",
            "Device recall warmup is unavailable",
            error,
          )
        }
    }
  }

  private companion object {
    /**
     * The hash must be exactly 43 characters from the URL-safe Base64 alphabet with no padding,
     * such as an unpadded encoding of 32 bytes.
     */
    val requestHashPattern = Regex("^[A-Za-z0-9_-]{43}$")
  }
}
