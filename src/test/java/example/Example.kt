package example

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs module calls as JavaScript would. The calls come as JSON, `[["Module.function", arg, ...],
 * ...]`, from the system property `calls` or the file named by `calls.file`; each call's outcome
 * is printed in order.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val text = System.getProperty("calls") ?: System.getProperty("calls.file")?.let { File(it).readText() } ?: "[]"
    val calls = JSONArray(text)
    val host = Host.start()
    for (index in 0 until calls.length()) {
      val call = calls.getJSONArray(index)
      val args = (1 until call.length()).map { call.get(it).let { v -> if (v == JSONObject.NULL) null else v } }
      println("${call.getString(0)} -> ${host.call(call.getString(0), *args.toTypedArray())}")
    }
    host.destroy()
  }
}
