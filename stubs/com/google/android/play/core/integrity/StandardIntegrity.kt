// Stand-in for Play Integrity's standard requests (com.google.android.play:integrity): the members
// the app calls. A prepared provider issues opaque tokens that carry the request hash, the app's
// package and the cloud project number (base64url JSON; a real token is encrypted by Google).
package com.google.android.play.core.integrity

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object IntegrityManagerFactory {
  fun createStandard(context: Context) = StandardIntegrityManager(context.packageName)
}

class StandardIntegrityManager internal constructor(private val packageName: String) {
  /**
   * Returns a task that has already succeeded and makes no call to Google Play; in the Play
   * Integrity library, preparing the provider goes to Google Play and its task can fail.
   */
  fun prepareIntegrityToken(request: PrepareIntegrityTokenRequest): Task<StandardIntegrityTokenProvider> =
    Tasks.forResult(StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber))

  class StandardIntegrityTokenProvider internal constructor(
    private val packageName: String,
    private val cloudProjectNumber: Long,
  ) {
    fun request(request: StandardIntegrityTokenRequest): Task<StandardIntegrityToken> {
      val payload = JSONObject()
        .put("requestHash", request.requestHash)
        .put("requestPackageName", packageName)
        .put("cloudProjectNumber", cloudProjectNumber)
        .put("timestampMillis", System.currentTimeMillis())
      val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
      return Tasks.forResult(StandardIntegrityToken(Base64.encodeToString(payload.toString().toByteArray(), flags)))
    }
  }

  class StandardIntegrityToken internal constructor(private val token: String) {
    fun token() = token
  }

  class PrepareIntegrityTokenRequest private constructor(val cloudProjectNumber: Long) {
    class Builder {
      private var cloudProjectNumber = 0L

      fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }

      fun build() = PrepareIntegrityTokenRequest(cloudProjectNumber)
    }

    companion object {
      fun builder() = Builder()
    }
  }

  class StandardIntegrityTokenRequest private constructor(val requestHash: String?) {
    class Builder {
      private var requestHash: String? = null

      fun setRequestHash(requestHash: String) = apply { this.requestHash = requestHash }

      fun build() = StandardIntegrityTokenRequest(requestHash)
    }

    companion object {
      fun builder() = Builder()
    }
  }
}
