/*
 * Gives JavaScript functions that store or clear a Now/Next snapshot for the home-screen widget,
 * purge user data, and mirror each change to Wear OS. publishNowNext parses the host JSON into a
 * snapshot, commits it to the "dagly_now_next" preferences with unavailable=false, asks the widget
 * receiver to refresh, and then publishes the raw JSON to Wear. clearNowNext writes
 * unavailable=true with no snapshot, reads that state back, refreshes, and publishes an
 * unavailable state to Wear. For both functions, the promise resolves only after the Wear task
 * succeeds, and a local failure rejects it before Wear is contacted.
 */
package expo.modules.daglynownextwidget

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import support.NowNextWidgetPurgeContributor
import app.privacy.ContributorRegistry
import app.privacy.NowNextPublisher
import app.privacy.WearApiErrors
import app.privacy.UserDataPurge

class DaglyNowNextWidgetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DaglyNowNextWidget")

    OnCreate {
      // Runs when the module is created, so the widget store is in the default registry before any
      // purge call from JavaScript.
      ContributorRegistry.defaultRegistry.register(NowNextWidgetPurgeContributor)
    }

    AsyncFunction("publishNowNext") { widgetState: String, promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("E_NOW_NEXT_CONTEXT", "Dagly native context is unavailable", null)
        return@AsyncFunction
      }
      // Parse errors, a null snapshot and a failed commit all end here, and each becomes a single
      // E_NOW_NEXT_PUBLISH rejection.
      val publicationResult = runCatching {
        val root = JSONObject(widgetState)
        val snapshot = DaglyNowNextWidgetSnapshot.fromHostPayload(root, System.currentTimeMillis())
          ?: error("Now/Next payload is malformed")
        // Clearing before the puts makes the commit replace the whole store, so no key from an
        // earlier state survives. commit is synchronous and returns false on a write failure,
        // which check turns into an exception.
        check(
          context.getSharedPreferences("dagly_now_next", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .putBoolean("unavailable", false)
            .putString("privacy_safe_snapshot", snapshot.toJsonString())
            .commit(),
        ) {
          "Now/Next widget store commit failed"
        }
        DaglyNowNextWidgetReceiver.requestWidgetUpdate(context)
        // The unparsed root JSON, not the snapshot, is what goes to Wear.
        root
      }
      publicationResult.onFailure {
        promise.reject("E_NOW_NEXT_PUBLISH", "Now/Next publication failed", it)
      }
      // After a local failure, getOrNull is null and the Wear steps are skipped, so the promise is
      // rejected only once. A true result from rejectIfPlayServicesMissing ends the chain without
      // resolving here, leaving that call to settle the promise.
      publicationResult.getOrNull()
        ?.takeUnless { WearApiErrors.INSTANCE.rejectIfPlayServicesMissing(context, promise) }
        ?.let { root ->
          runCatching { NowNextPublisher.INSTANCE.publishSnapshot(context, root) }
            .onSuccess { task ->
              task
                .addOnSuccessListener { promise.resolve(true) }
                .addOnFailureListener { error ->
                  WearApiErrors.INSTANCE.rejectFailure(
                    promise,
                    error,
                    "DaglyNowNextWidget",
                    "E_WEAR_PUBLISH",
                    "Wear OS publication failed",
                  )
                }
            }
            .onFailure { error ->
              WearApiErrors.INSTANCE.rejectFailure(
                promise,
                error,
                "DaglyNowNextWidget",
                "E_WEAR_PUBLISH",
                "Wear OS publication failed",
              )
            }
        }
    }

    AsyncFunction("clearNowNext") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("E_NOW_NEXT_CONTEXT", "Dagly native context is unavailable", null)
        return@AsyncFunction
      }
      val preferences = context.getSharedPreferences("dagly_now_next", Context.MODE_PRIVATE)
      val cleared = preferences
        .edit()
        .clear()
        .putBoolean("unavailable", true)
        .commit()
      // Read the store back to make sure the cleared state was actually persisted.
      if (!cleared || !preferences.getBoolean("unavailable", false) || preferences.contains("privacy_safe_snapshot")) {
        promise.reject("E_NOW_NEXT_CLEAR_READBACK", "Now/Next widget clear readback failed", null)
        return@AsyncFunction
      }
      DaglyNowNextWidgetReceiver.requestWidgetUpdate(context)
      // When this returns true, the helper has already settled the promise, so nothing further
      // runs.
      if (!WearApiErrors.INSTANCE.rejectIfPlayServicesMissing(context, promise)) {
        runCatching { NowNextPublisher.INSTANCE.publishUnavailable(context) }
          .onSuccess { task ->
            task
              .addOnSuccessListener { promise.resolve(true) }
              .addOnFailureListener { error ->
                WearApiErrors.INSTANCE.rejectFailure(
                  promise,
                  error,
                  "DaglyNowNextWidget",
                  "E_WEAR_CLEAR",
                  "Wear OS clear failed",
                )
              }
          }
          .onFailure { error ->
            WearApiErrors.INSTANCE.rejectFailure(
              promise,
              error,
              "DaglyNowNextWidget",
              "E_WEAR_CLEAR",
              "Wear OS clear failed",
            )
          }
      }
    }

    // Clears every contributor's store and the listed home-sync data, then publishes the Wear
    // tombstone. The Wear steps block, so this must not run on the main thread.
    AsyncFunction("purgeUserDataAsync") {
      // Unlike the other functions, a missing context throws here instead of calling reject; the
      // purge result is returned as its string form.
      val context = appContext.reactContext ?: error("Dagly native context is unavailable")
      UserDataPurge.INSTANCE.purgeUserData(context).toString()
    }
  }

}
