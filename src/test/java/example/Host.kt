package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.security.keystore.AndroidKeyStoreProvider
import com.googleapis.oauth2.RevokeEndpoint
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.security.Security
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * The JavaScript host's part: creates every module that expo-module.config.json lists against
 * the Robolectric application and a started activity, runs their OnCreate and makes calls. It
 * also plays the user on screens started for a result (the consent screen) and serves the
 * Google revoke endpoint's stand-in on loopback.
 */
class Host private constructor(
  private val controller: ActivityController<HostActivity>,
  val appContext: AppContext,
  val modules: Map<String, ModuleDefinitionData>,
  private val revokeEndpoint: RevokeEndpoint,
) {
  val activity: HostActivity get() = controller.get()

  /** The user's answer on a consent screen: accept (true, the default), cancel (false), none yet (null). */
  var consent: Boolean? = true
  private var answered: ShadowActivity.IntentSenderRequest? = null

  /** What a call settled with: the value, or the rejection's code and message. */
  data class Outcome(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
    override fun toString() = if (resolved) "resolved ${render(value)}" else "rejected $code: $message"
  }

  /** Calls `Module.function` with [args] and waits, running the main looper, until it settles. */
  fun call(function: String, vararg args: Any?): Outcome {
    val (moduleName, functionName) = function.split('.', limit = 2)
    val module = modules[moduleName] ?: return Outcome(false, null, "ERR_MODULE_NOT_FOUND", moduleName)
    val promise = HostPromise()
    module.call(functionName, args.toList(), promise)
    return settle(promise)
  }

  fun settle(promise: HostPromise, timeoutMs: Long = 60_000): Outcome {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (promise.outcome == null) {
      idle()
      if (System.currentTimeMillis() > deadline) return Outcome(false, null, "E_HOST_TIMEOUT", "no answer in $timeoutMs ms")
      Thread.sleep(5)
    }
    idle()
    return promise.outcome!!
  }

  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    answerScreen()
  }

  /** Runs the screen the activity started through an intent sender, answers it and hands back its result. */
  private fun answerScreen() {
    val request = shadowOf(activity).lastIntentSenderRequest
    val accept = consent ?: return
    if (request == null || request === answered) return
    answered = request
    val intent = shadowOf(activity).nextStartedActivity
    val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    screen.get().findViewById<View>(if (accept) android.R.id.button1 else android.R.id.button2)!!.performClick()
    shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
    screen.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun destroy() {
    controller.pause().stop().destroy()
    modules.values.forEach { it.destroy() }
    WorkManagerTestInitHelper.closeWorkDatabase()
    revokeEndpoint.close()
  }

  class HostPromise : Promise {
    @Volatile var outcome: Outcome? = null

    override fun resolve(value: Any?) {
      if (outcome == null) outcome = Outcome(true, value)
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (outcome == null) outcome = Outcome(false, null, code, message)
    }
  }

  /** The app's activity: forwards activity results and going to the fore- or background to the modules, as React Native does. */
  class HostActivity : Activity() {
    var host: Host? = null

    override fun onResume() {
      super.onResume()
      host?.modules?.values?.forEach { it.enterForeground() }
    }

    override fun onPause() {
      host?.modules?.values?.forEach { it.enterBackground() }
      super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      host?.appContext?.onActivityResult(requestCode, resultCode, data)
    }
  }

  companion object {
    fun moduleClasses(): List<String> {
      val config = JSONObject(File("expo-module.config.json").readText())
      val list = config.getJSONObject("android").getJSONArray("modules")
      return (0 until list.length()).map { list.getString(it) }
    }

    fun start(): Host {
      // The platform installs its keystore provider at process start.
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
      // On a device androidx.startup initialises WorkManager.
      WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
      val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
      val appContext = AppContext(RuntimeEnvironment.getApplication(), controller.get())
      val modules = LinkedHashMap<String, ModuleDefinitionData>()
      for (className in moduleClasses()) {
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = definition
      }
      val revokeEndpoint = RevokeEndpoint()
      System.setProperty("dagly.google.revokeUrl", revokeEndpoint.url)
      val host = Host(controller, appContext, modules, revokeEndpoint)
      controller.get().host = host
      modules.values.forEach { it.create() }
      host.idle()
      return host
    }

    fun render(value: Any?): String = when (value) {
      null -> "null"
      is String -> JSONObject.quote(value)
      is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { toJson(it.value) }).toString()
      is Collection<*> -> JSONArray(value.map { toJson(it) }).toString()
      else -> value.toString()
    }

    private fun toJson(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { toJson(it.value) })
      is Collection<*> -> JSONArray(value.map { toJson(it) })
      else -> value
    }
  }
}
