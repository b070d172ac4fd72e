/*
 * Exposes four async functions to the JavaScript side that check a local WAV file and pass
 * reminder requests to SpokenReminderScheduler. Each function first needs the React context and
 * throws IllegalStateException when it is absent. prepareNotificationSound only checks the URI's
 * scheme, name and size, then returns a file name. scheduleCustomAudioReminder rebuilds the JSON
 * request from known keys before passing it on, while scheduleSpokenReminder forwards its string
 * unchanged.
 */
package expo.modules.daglynownextwidget

import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import app.privacy.SpokenReminderScheduler

class DaglyReminderAudioModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("DaglyReminderAudio")

        AsyncFunction("prepareNotificationSound") { sourceUri: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Android context is unavailable")
            val uri = Uri.parse(sourceUri)
            // Only file and content schemes pass; an http URI or one without a scheme throws
            // IllegalArgumentException.
            require(uri.scheme == "file" || uri.scheme == "content") {
                "sourceUri must use file:// or content://"
            }
            // Only the last path segment is checked, so "clip.WAV" passes but a content URI ending
            // in a numeric id such as "42" fails.
            require(uri.lastPathSegment?.endsWith(".wav", ignoreCase = true) == true) {
                "sourceUri must identify a WAV file"
            }

            val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
                ?: throw IllegalArgumentException("sourceUri is unreadable")
            descriptor.use {
                val length = it.length
                // Accepts 1 to 2,097,152 bytes (2 MiB); an empty file, or a length of -1 because
                // the size is unknown, is rejected, and use closes the descriptor either way.
                require(length in 1L..(2L * 1024L * 1024L)) {
                    "sourceUri has an invalid size"
                }
            }

            uri.lastPathSegment ?: "dagly-reminder.wav"
        }

        AsyncFunction("scheduleCustomAudioReminder") { encodedRequest: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Android context is unavailable")
            // A missing notificationId, fileUri or fireAtEpochMs makes getString or getLong throw
            // JSONException, schedulingMode defaults to "inexact", and any other keys are dropped.
            val request = JSONObject(encodedRequest)
            SpokenReminderScheduler.instance.scheduleCustomAudioReminder(
                context,
                JSONObject()
                    .put("notificationId", request.getString("notificationId"))
                    .put("fileUri", request.getString("fileUri"))
                    .put("fireAtEpochMs", request.getLong("fireAtEpochMs"))
                    .put(
                        "schedulingMode",
                        request.optString("schedulingMode", "inexact"),
                    )
                    .toString(),
            )
        }

        // The request carries notificationId, spokenText, fireAtEpochMs and schedulingMode, which the
        // scheduler reads and checks itself.
        AsyncFunction("scheduleSpokenReminder") { encodedRequest: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Android context is unavailable")
            SpokenReminderScheduler.instance.scheduleSpokenReminder(context, encodedRequest)
        }

        AsyncFunction("cancelCustomAudioReminder") { notificationId: String ->
            val context = appContext.reactContext
                ?: throw IllegalStateException("Android context is unavailable")
            SpokenReminderScheduler.instance.cancelReminder(context, notificationId)
        }
    }
}
