/*
 * Exposes three async functions to JavaScript that ask the Play services authorization client for
 * openid and Google Calendar scopes, returning an access token with its granted scopes or revoking
 * the current token. When interactive authorization needs user consent, the promise, the consent
 * PendingIntent and the operation are stored in three fields before the registered activity
 * contract is launched. onActivityResult clears those fields before it settles the promise. The
 * silent path resolves null instead of showing consent. Revocation gets the token silently, posts
 * it to the revoke endpoint on a new thread, then clears the local token cache.
 */
package expo.modules.daglycalendarauth

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class DaglyGoogleCalendarAuthorizationModule : Module() {
    companion object {
        /**
         * Requested on every authorize call, including the silent lookup done before revocation.
         */
        private val requestedScopes = listOf(
            "openid",
            "https://www.googleapis.com/auth/calendar.events",
            "https://www.googleapis.com/auth/calendar.calendarlist.readonly",
        )
    }

    /**
     * Non-null only while a consent screen is open. Both entry points reject new calls while it is
     * set, and it is reset together with the two fields below.
     */
    private var pendingPromise: Promise? = null
    private var pendingResolution: PendingIntent? = null
    private var pendingOperation: AuthorizationAction? = null
    /**
     * Assigned in RegisterActivityContracts, which must have run before launchResolution can use
     * it.
     */
    private lateinit var authorizationLauncher: AppContextActivityResultLauncher<AuthorizationContractInput, AuthorizationContractResult>

    override fun definition() = ModuleDefinition {
        Name("DaglyGoogleCalendarAuthorization")

        RegisterActivityContracts {
            // The contract gets a lambda rather than the field's current value, so it can see the
            // PendingIntent that launchResolution stores later. At registration the field is still
            // null.
            authorizationLauncher = registerForActivityResult(
                AuthorizationContract { pendingResolution },
            )
        }

        AsyncFunction("authorizeInteractiveAsync") { promise: Promise ->
            requestAuthorization(interactive = true, promise)
        }

        AsyncFunction("getAccessTokenAsync") { promise: Promise ->
            requestAuthorization(interactive = false, promise)
        }

        // This path ends in revokeToken and resolves null when no token is available without
        // consent.
        AsyncFunction("revokeAsync") { promise: Promise ->
            requestAccessToken(promise)
        }
    }

    /**
     * Fails fast without a foreground activity or while a consent flow is pending, then requests
     * the scopes and routes the outcome to handleAuthorizationResult.
     */
    private fun requestAuthorization(interactive: Boolean, promise: Promise) {
        val activity = appContext.currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "Google authorization requires an active screen", null)
            return
        }
        if (pendingPromise != null) {
            promise.reject("E_GOOGLE_IN_PROGRESS", "Google authorization is already in progress", null)
            return
        }

        val request = AuthorizationRequest.builder().setRequestedScopes(requestedScopes.map(::Scope)).build()
        Identity.getAuthorizationClient(activity)
            .authorize(request)
            .addOnSuccessListener { result -> handleAuthorizationResult(promise, interactive, result) }
            .addOnFailureListener { error ->
                onAuthorizationFailed(promise, error)
            }
    }

    private fun handleAuthorizationResult(
        promise: Promise,
        interactive: Boolean,
        result: com.google.android.gms.auth.api.identity.AuthorizationResult,
    ) {
        // There are three outcomes. If the scopes are already granted, the token map is returned.
        // If consent is needed on the silent path, it resolves null so the caller can choose to
        // prompt. If consent is needed on the interactive path, it launches the PendingIntent, or
        // rejects when the result carries none.
        when {
            !result.hasResolution() -> resolveAccessToken(promise, result)
            !interactive -> promise.resolve(null)
            else -> result.getPendingIntent()
                ?.let { resolution -> launchResolution(promise, resolution, AuthorizationAction.AUTHORIZE) }
                ?: promise.reject(
                    "E_GOOGLE_AUTHORIZATION",
                    "Google authorization resolution is missing",
                    null,
                )
        }
    }

    /**
     * State is written before the launch so the result callback can find it. If the launch throws,
     * the fields are reset so later calls are not blocked with E_GOOGLE_IN_PROGRESS.
     */
    private fun launchResolution(promise: Promise, resolution: PendingIntent, operation: AuthorizationAction) {
        pendingPromise = promise
        pendingResolution = resolution
        pendingOperation = operation
        try {
            // Each launch passes the current nanosecond clock reading as its input value.
            authorizationLauncher.launch(AuthorizationContractInput(System.nanoTime())) { result ->
                onActivityResult(result)
            }
        } catch (error: Throwable) {
            pendingPromise = null
            pendingResolution = null
            pendingOperation = null
            promise.reject("E_GOOGLE_AUTHORIZATION", "Google authorization UI could not open", error)
        }
    }

    private fun onActivityResult(result: AuthorizationContractResult) {
        val promise = pendingPromise
        val operation = pendingOperation
        // Returns quietly when nothing is pending, such as a result arriving after the state was
        // already cleared.
        if (promise == null || operation == null) return
        // The fields are cleared before any outcome, so every branch below leaves the module ready
        // for the next call.
        pendingPromise = null
        pendingResolution = null
        pendingOperation = null
        // Anything other than RESULT_OK with data, including the user backing out, counts as a
        // cancellation.
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            promise.reject("E_GOOGLE_CANCELLED", "Google Calendar authorization was cancelled", null)
            return
        }
        // The activity is read again because the screen that launched consent may no longer be
        // current.
        val activity = appContext.currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "Google authorization requires an active screen", null)
            return
        }

        // Parsing the returned intent can throw, and runCatching turns that into an
        // E_GOOGLE_AUTHORIZATION rejection.
        runCatching { Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(result.data) }
            .onSuccess {
                when (operation) {
                    AuthorizationAction.AUTHORIZE -> resolveAccessToken(promise, it)
                }
            }
            .onFailure { error ->
                promise.reject("E_GOOGLE_AUTHORIZATION", "Google Calendar authorization failed", error)
            }
    }

    /**
     * Silent authorization used only to obtain the token to revoke. It never launches consent or
     * stores pending state, yet it still refuses to run while a consent flow is pending.
     */
    private fun requestAccessToken(promise: Promise) {
        val activity = appContext.currentActivity
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "Google authorization requires an active screen", null)
            return
        }
        if (pendingPromise != null) {
            promise.reject("E_GOOGLE_IN_PROGRESS", "Google authorization is already in progress", null)
            return
        }

        val request = AuthorizationRequest.builder()
            .setRequestedScopes(requestedScopes.map(::Scope))
            .build()
        Identity.getAuthorizationClient(activity)
            .authorize(request)
            .addOnSuccessListener { result -> handleAccessTokenResult(promise, activity, result) }
            .addOnFailureListener { error -> rejectRevocation(promise, error) }
    }

    private fun resolveAccessToken(
        promise: Promise,
        result: com.google.android.gms.auth.api.identity.AuthorizationResult,
    ) {
        val accessToken = result.accessToken
        // A null or whitespace-only token is treated as a failure rather than resolved.
        if (accessToken.isNullOrBlank()) {
            promise.reject("E_GOOGLE_TOKEN", "Google Calendar returned no access token", null)
            return
        }
        promise.resolve(
            mapOf(
                "accessToken" to accessToken,
                "grantedScopes" to result.grantedScopes,
            ),
        )
    }

    private fun handleAccessTokenResult(
        promise: Promise,
        activity: Activity,
        result: com.google.android.gms.auth.api.identity.AuthorizationResult,
    ) {
        when {
            // If consent would be required, there is no usable token, so revocation resolves null
            // and does nothing.
            result.hasResolution() -> promise.resolve(null)
            else -> revokeToken(activity, result.accessToken, promise)
        }
    }

    /**
     * With nothing to revoke it resolves null. Otherwise the blocking HTTP call runs on a new
     * thread, off the thread that delivered the Play services listener.
     */
    private fun revokeToken(context: Context, accessToken: String?, promise: Promise) {
        if (accessToken.isNullOrBlank()) {
            promise.resolve(null)
            return
        }
        Thread { revokeTokenRequest(promise, context, accessToken) }.start()
    }

    // Revokes the token at Google, then clears it from the local token cache.
    private fun revokeTokenRequest(promise: Promise, context: Context, accessToken: String) {
        // The system property points the request elsewhere (a host's stand-in endpoint); the default is Google's.
        val revokeUrl = System.getProperty("dagly.google.revokeUrl", "https://oauth2.googleapis.com/revoke")
        runCatching { URL(revokeUrl).openConnection() as HttpURLConnection }
            .fold(
                onSuccess = { connection ->
                    try {
                        // The token is form-encoded under the key token, matching the Content-Type
                        // header set below.
                        val body = "token=${URLEncoder.encode(accessToken, StandardCharsets.UTF_8.name())}"
                        connection.requestMethod = "POST"
                        // Both connect and read time out after 15 seconds. A timeout surfaces as
                        // an exception and is caught below as E_GOOGLE_REVOKE.
                        connection.connectTimeout = 15_000
                        connection.readTimeout = 15_000
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        connection.outputStream.use { stream -> stream.write(body.toByteArray(StandardCharsets.UTF_8)) }
                        // Only HTTP 200 goes on to clear the cache. Any other status rejects with
                        // the code in the message and leaves the cached token in place.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            val request = ClearTokenRequest.builder().setToken(accessToken).build()
                            // Clearing the cache is asynchronous, so the promise settles later in
                            // onTokenCacheCleared, not here.
                            Identity.getAuthorizationClient(context)
                                .clearToken(request)
                                .addOnCompleteListener { task -> onTokenCacheCleared(promise, task) }
                        } else {
                            promise.reject(
                                "E_GOOGLE_REVOKE",
                                "Google authorization revocation returned HTTP ${connection.responseCode}",
                                null,
                            )
                        }
                    } catch (error: Exception) {
                        Log.e("DaglyGoogleCalendar", "Google OAuth token revocation failed", error)
                        promise.reject("E_GOOGLE_REVOKE", "Google authorization revocation failed", error)
                    } finally {
                        // Runs on both paths, whether the status was handled or an exception was
                        // caught.
                        connection.disconnect()
                    }
                },
                onFailure = { error ->
                    promise.reject("E_GOOGLE_REVOKE", "Google authorization revocation failed", error)
                },
            )
    }

    /**
     * Once the server has revoked the token, a failed cache clear is only logged and the promise
     * still resolves.
     */
    private fun onTokenCacheCleared(promise: Promise, task: Task<Void>) {
        if (!task.isSuccessful) {
            Log.w("DaglyGoogleCalendar", "Google token cache cleanup failed", task.exception)
        }
        promise.resolve(null)
    }

    /**
     * Used when the silent authorize step before revocation fails.
     */
    private fun rejectRevocation(promise: Promise, error: Exception) {
        promise.reject("E_GOOGLE_REVOKE", "Google authorization revocation failed", error)
    }

    private fun onAuthorizationFailed(promise: Promise, error: Exception) {
        // Clears the pending state only when the failing promise is the stored one, so another
        // flow's fields stay intact.
        if (pendingPromise == promise) {
            pendingPromise = null
            pendingResolution = null
            pendingOperation = null
        }
        promise.reject("E_GOOGLE_AUTHORIZATION", "Google Calendar authorization failed", error)
    }
}
