// Stand-in for Google Play services' authorization API (play-services-auth): a plain consent
// flow. authorize answers with an access token when the user has granted every requested scope,
// else with a resolution that opens ConsentActivity. Each grant gets an opaque random token;
// grants and tokens are kept in this process, one set per application.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.WeakHashMap

object Identity {
  @JvmStatic fun getAuthorizationClient(context: Context) = AuthorizationClient(context)
}

class AuthorizationClient internal constructor(private val context: Context) {
  fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Tasks.forResult(
    Grants.token(context, request.scopes)?.let { AuthorizationResult(it, Grants.granted(context), null) }
      ?: AuthorizationResult(null, emptyList(), ConsentActivity.resolution(context, request.scopes)),
  )

  fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
    val token = data?.getStringExtra(ConsentActivity.EXTRA_TOKEN) ?: throw ApiException(Status.RESULT_CANCELED)
    return AuthorizationResult(token, data.getStringArrayListExtra(ConsentActivity.EXTRA_SCOPES).orEmpty(), null)
  }

  fun clearToken(request: ClearTokenRequest): Task<Void> = Tasks.forResult<Void>(null).also { Grants.clear(context, request.token) }
}

class AuthorizationRequest private constructor(internal val scopes: List<String>) {
  class Builder internal constructor() {
    private var scopes = emptyList<String>()

    fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes.map { it.scopeUri } }

    fun build() = AuthorizationRequest(scopes)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class AuthorizationResult internal constructor(
  val accessToken: String?,
  val grantedScopes: List<String>,
  private val resolution: PendingIntent?,
) {
  fun hasResolution() = resolution != null

  fun getPendingIntent() = resolution
}

class ClearTokenRequest private constructor(internal val token: String) {
  class Builder internal constructor() {
    private var token = ""

    fun setToken(token: String) = apply { this.token = token }

    fun build() = ClearTokenRequest(token)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

/** Each application's grant (the scopes the user consented to, its cached token) and the tokens not revoked. */
internal object Grants {
  private class Grant(val scopes: MutableSet<String> = LinkedHashSet(), var token: String? = null)

  private val apps = WeakHashMap<Context, Grant>()
  private val live = HashMap<String, Grant>()

  private fun of(context: Context) = apps.getOrPut(context.applicationContext) { Grant() }

  /** The cached token, or a new one, when the user granted all of [scopes]; else null. */
  @Synchronized fun token(context: Context, scopes: List<String>): String? {
    val grant = of(context)
    if (!grant.scopes.containsAll(scopes)) return null
    return grant.token ?: UUID.randomUUID().toString().also { grant.token = it; live[it] = grant }
  }

  @Synchronized fun grant(context: Context, scopes: List<String>): String {
    of(context).also { it.scopes += scopes; it.token = null }
    return token(context, scopes)!!
  }

  @Synchronized fun granted(context: Context) = of(context).scopes.toList()

  @Synchronized fun clear(context: Context, token: String) = of(context).let { if (it.token == token) it.token = null }

  /** Revokes [token] and the grant it was issued for; false when it is unknown or revoked already. */
  @Synchronized fun revoke(token: String): Boolean {
    val grant = live.remove(token) ?: return false
    grant.scopes.clear()
    live.values.removeAll { it === grant }
    return true
  }
}
