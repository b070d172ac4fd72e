/*
 * Exposes two promise-based functions to JavaScript under the module name DaglyWearReminders,
 * which schedule or cancel a wear reminder through ReminderScheduler. Each function checks the
 * React context first and then separates two kinds of failure. An exception thrown while starting
 * the call rejects with E_WEAR_REMINDER_PAYLOAD. A failure of the returned task rejects with a
 * code specific to scheduling or cancelling.
 */
package expo.modules.daglynownextwidget

import app.privacy.ReminderScheduler
import app.privacy.WearApiErrors
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class DaglyWearRemindersModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("DaglyWearReminders")

      AsyncFunction("scheduleWearReminder") { payloadJson: String, promise: Promise ->
        val context = appContext.reactContext
        // Without a React context the promise is rejected and the function returns at once, so the
        // promise is settled only once.
        if (context == null) {
          promise.reject("E_WEAR_REMINDER_CONTEXT", "Dagly native context is unavailable", null)
          return@AsyncFunction
        }

        // runCatching also covers parsing payloadJson, so malformed JSON rejects as an invalid
        // payload instead of being thrown out of the function.
        runCatching { ReminderScheduler.INSTANCE.scheduleReminder(context, JSONObject(payloadJson)) }
            .onSuccess { task ->
              task.addOnSuccessListener {
                    // The task's Boolean result only changes the log message; the promise resolves
                    // to true either way.
                    Log.i("DaglyWearReminder", if (it) "REMINDER_PUBLISHED" else "REMINDER_UNCHANGED")
                    promise.resolve(true)
                  }
                  .addOnFailureListener { error ->
                    WearApiErrors.INSTANCE.rejectFailure(
                        promise,
                        error,
                        "DaglyWearReminder",
                        "E_WEAR_REMINDER_SCHEDULE",
                        "Wear reminder sync failed",
                    )
                  }
            }
            .onFailure { error ->
              WearApiErrors.INSTANCE.rejectFailure(
                  promise,
                  error,
                  "DaglyWearReminder",
                  "E_WEAR_REMINDER_PAYLOAD",
                  "Wear reminder payload is invalid",
              )
            }
      }

      AsyncFunction("cancelWearReminder") { blockKey: String, promise: Promise ->
        val context = appContext.reactContext
        if (context == null) {
          promise.reject("E_WEAR_REMINDER_CONTEXT", "Dagly native context is unavailable", null)
          return@AsyncFunction
        }

        // An exception from cancelReminder itself is reported as an invalid identifier, while a
        // failure of the task it returns gets E_WEAR_REMINDER_CANCEL.
        runCatching { ReminderScheduler.INSTANCE.cancelReminder(context, blockKey) }
            .onSuccess { task ->
              task.addOnSuccessListener {
                    Log.i("DaglyWearReminder", "REMINDER_CANCELED")
                    promise.resolve(true)
                  }
                  .addOnFailureListener { error ->
                    WearApiErrors.INSTANCE.rejectFailure(
                        promise,
                        error,
                        "DaglyWearReminder",
                        "E_WEAR_REMINDER_CANCEL",
                        "Wear reminder cancellation failed",
                    )
                  }
            }
            .onFailure { error ->
              WearApiErrors.INSTANCE.rejectFailure(
                  promise,
                  error,
                  "DaglyWearReminder",
                  "E_WEAR_REMINDER_PAYLOAD",
                  "Wear reminder identifier is invalid",
              )
            }
      }
    }
}
