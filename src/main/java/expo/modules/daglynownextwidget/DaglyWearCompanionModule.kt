/*
 * Bridges JavaScript calls to native watch companion work through an Expo module named
 * DaglyWearCompanion. Each async function first gets the React context and rejects with
 * E_WEAR_COMPANION_CONTEXT when it is null. All except the analytics drain then let WearApiErrors
 * end the call when Play services are missing. Work is handed to WearAgendaPublisher, WearActions
 * or AnalyticsInbox, and where a task comes back, its success or failure listener settles the
 * promise. Failures go through WearApiErrors.rejectFailure with an error code for each call, so
 * JavaScript can tell bad input apart from failed sync work.
 */
package expo.modules.daglynownextwidget

import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import app.privacy.AnalyticsInbox
import app.privacy.ContributorRegistry
import app.privacy.WearActions
import app.privacy.WearAgendaPublisher
import app.privacy.WearApiErrors
import app.privacy.WearPurgeContributor

class DaglyWearCompanionModule : Module() {
    override fun definition() =
        ModuleDefinition {
            // JavaScript looks the module up by this string, so renaming it breaks callers.
            Name("DaglyWearCompanion")

            OnCreate {
                // Registration runs when the module is created, ahead of any of the functions
                // below being called.
                ContributorRegistry.defaultRegistry.register(WearPurgeContributor.INSTANCE)
            }

            AsyncFunction("publishWearAgenda") { payload: String, promise: Promise ->
                val context = appContext.reactContext
                // Without a React context none of the native helpers can be called, so the promise
                // is rejected and the function returns before doing any work.
                if (context == null) {
                    promise.reject("E_WEAR_COMPANION_CONTEXT", "Dagly native context is unavailable", null)
                    return@AsyncFunction
                }
                // A true result ends the function here, and the promise has already been handed to
                // the helper, so nothing below settles it a second time.
                if (WearApiErrors.INSTANCE.rejectIfPlayServicesMissing(context, promise)) return@AsyncFunction

                // runCatching covers both the JSON parse of the payload and the synchronous part
                // of publish, so a malformed string such as "{" is rejected as
                // E_WEAR_AGENDA_PAYLOAD, while an error the returned task reports later comes back
                // as E_WEAR_AGENDA_PUBLISH.
                runCatching { WearAgendaPublisher.INSTANCE.publish(context, JSONObject(payload)) }
                    .onSuccess { task ->
                        task
                            .addOnSuccessListener { published ->
                                Log.i("DaglyWearCompanion", if (published) "AGENDA_PUBLISHED" else "AGENDA_UNCHANGED")
                                // Resolves with the task's boolean, which the log line above
                                // records as AGENDA_PUBLISHED for true and AGENDA_UNCHANGED for
                                // false.
                                promise.resolve(published)
                            }
                            .addOnFailureListener { error ->
                                WearApiErrors.INSTANCE.rejectFailure(
                                    promise,
                                    error,
                                    "DaglyWearCompanion",
                                    "E_WEAR_AGENDA_PUBLISH",
                                    "Wear agenda sync failed",
                                )
                            }
                    }.onFailure { error ->
                        WearApiErrors.INSTANCE.rejectFailure(
                            promise,
                            error,
                            "DaglyWearCompanion",
                            "E_WEAR_AGENDA_PAYLOAD",
                            "Wear agenda payload is invalid",
                        )
                    }
            }

            AsyncFunction("clearWearAgenda") { promise: Promise ->
                val context = appContext.reactContext
                if (context == null) {
                    promise.reject("E_WEAR_COMPANION_CONTEXT", "Dagly native context is unavailable", null)
                    return@AsyncFunction
                }
                if (WearApiErrors.INSTANCE.rejectIfPlayServicesMissing(context, promise)) return@AsyncFunction

                // Clearing takes no payload, so there is no parse step; success resolves true and
                // any task failure becomes E_WEAR_AGENDA_CLEAR.
                WearAgendaPublisher.INSTANCE.clearAgenda(context)
                    .addOnSuccessListener {
                        promise.resolve(true)
                    }
                    .addOnFailureListener { error ->
                        WearApiErrors.INSTANCE.rejectFailure(
                            promise,
                            error,
                            "DaglyWearCompanion",
                            "E_WEAR_AGENDA_CLEAR",
                            "Wear agenda clear failed",
                        )
                    }
            }

            AsyncFunction("drainPendingWearActionsAsync") { promise: Promise ->
                val context = appContext.reactContext
                if (context == null) {
                    promise.reject("E_WEAR_COMPANION_CONTEXT", "Dagly native context is unavailable", null)
                    return@AsyncFunction
                }
                if (WearApiErrors.INSTANCE.rejectIfPlayServicesMissing(context, promise)) return@AsyncFunction

                WearActions.instance.flushPending(context)
                    .addOnSuccessListener { actionsJson ->
                        if (actionsJson != "[]") {
                            Log.i("DaglyWearCompanion", "WATCH_ACTION_DRAINED")
                        }
                        promise.resolve(actionsJson)
                    }
                    .addOnFailureListener { error ->
                        WearApiErrors.INSTANCE.rejectFailure(
                            promise,
                            error,
                            "DaglyWearCompanion",
                            "E_WEAR_ACTION_DRAIN",
                            "Wear action inbox could not be read",
                        )
                    }
            }

            AsyncFunction("drainPendingWearAnalyticsAsync") { promise: Promise ->
                val context = appContext.reactContext
                if (context == null) {
                    promise.reject("E_WEAR_COMPANION_CONTEXT", "Dagly native context is unavailable", null)
                    return@AsyncFunction
                }
                // This function has no Play services check and no task: the inbox is drained
                // synchronously and its JSON string resolves the promise directly.
                promise.resolve(AnalyticsInbox.INSTANCE.drainInboxJson(context))
            }

            AsyncFunction("completeWearAction") { actionId: String, payload: String, promise: Promise ->
                val context = appContext.reactContext
                if (context == null) {
                    promise.reject("E_WEAR_COMPANION_CONTEXT", "Dagly native context is unavailable", null)
                    return@AsyncFunction
                }
                if (WearApiErrors.INSTANCE.rejectIfPlayServicesMissing(context, promise)) return@AsyncFunction

                // As with publishing, a bad payload or a synchronous throw from recordOutcome
                // becomes E_WEAR_ACTION_OUTCOME, a failed task becomes E_WEAR_ACTION_ACK, and
                // actionId is forwarded unchecked.
                runCatching { WearActions.instance.recordOutcome(context, actionId, JSONObject(payload)) }
                    .onSuccess { task ->
                        task
                            .addOnSuccessListener {
                                Log.i("DaglyWearCompanion", "WATCH_ACTION_COMPLETED")
                                // Resolves true only after the outcome task succeeds, so
                                // JavaScript can treat the action as acknowledged.
                                promise.resolve(true)
                            }
                            .addOnFailureListener { error ->
                                WearApiErrors.INSTANCE.rejectFailure(
                                    promise,
                                    error,
                                    "DaglyWearCompanion",
                                    "E_WEAR_ACTION_ACK",
                                    "Wear action acknowledgment failed",
                                )
                            }
                    }.onFailure { error ->
                        WearApiErrors.INSTANCE.rejectFailure(
                            promise,
                            error,
                            "DaglyWearCompanion",
                            "E_WEAR_ACTION_OUTCOME",
                            "Wear action outcome is invalid",
                        )
                    }
            }
        }
}
