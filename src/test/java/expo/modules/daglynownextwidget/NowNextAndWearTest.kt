/*
 * Exercises the now/next widget module and the Wear agenda companion by calling their functions
 * through the host by name. Each test then reads back one or more of three sinks: the widget's
 * rendered views, the dagly_now_next preferences file and the Wear data client's items. A fresh
 * host is started before each test and destroyed after it. The now/next fixture puts the current
 * slot ten minutes in the past and the next one twenty minutes ahead, so the widget has a live
 * current slot. The last test deletes the published items and checks that a watch request message
 * alone publishes both paths again.
 */
package expo.modules.daglynownextwidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import example.Host
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NowNextAndWearTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: Host

  @Before fun start() {
    host = Host.start()
  }

  @After fun stop() = host.destroy()

  /**
   * Builds a slot whose start and end are minute offsets from the current time, written as ISO
   * offset timestamps; for example slot("Frokost", -10, 20) began ten minutes ago and ends in
   * twenty, so it is current when the test runs.
   */
  private fun slot(title: String, fromMin: Long, toMin: Long) = JSONObject().put("title", title)
    .put("startsAtIso", OffsetDateTime.now().plusMinutes(fromMin).toString())
    .put("endsAtIso", OffsetDateTime.now().plusMinutes(toMin).toString())

  /**
   * A now/next payload that publishes successfully, with 600 of 1200 timer seconds left; the
   * malformed test shows that a bare schemaVersion 2 object is rejected instead.
   */
  private val nowNext = JSONObject()
    .put("schemaVersion", 3).put("soundOffEquivalent", true).put("forbiddenFieldsAbsent", true)
    .put("privacyMode", "full").put("planState", "current_activity").put("nowLabel", "Nå").put("nextLabel", "Etterpå")
    .put("now", slot("Frokost", -10, 20)).put("next", slot("Tannpuss", 20, 30))
    .put("timer", JSONObject().put("visualStyle", "ring").put("remainingSeconds", 600).put("totalSeconds", 1200))
    .toString()

  /**
   * An agenda payload with one item starting an hour from now; it is kept as one fixed string so
   * that publishing it twice sends identical content.
   */
  private val agenda = JSONObject()
    .put("schemaVersion", 4).put("privacyMode", "full")
    .put("items", JSONArray().put(slot("Lunsj", 60, 90).put("source", "dagly").put("symbolName", "mat")))
    .put("presentation", JSONObject().put("level", "full").put("theme", "standard").put("contrast", "normal"))
    .put("authorityContext", JSONObject().put("accountId", JSONObject.NULL).put("homeId", JSONObject.NULL).put("personId", "p1").put("profile", "full"))
    .toString()

  /**
   * Returns the host outcome as text such as "resolved true", so a single assertion checks both
   * the kind of outcome and its value.
   */
  private fun call(function: String, vararg args: Any?) = host.call(function, *args).toString()

  /**
   * Finds the Wear data item whose path matches exactly and parses its bytes as JSON; returns null
   * when no item has that path.
   */
  private fun wearItem(path: String) =
    Wearable.getDataClient(app).dataItems.result.firstOrNull { it.uri.path == path }?.let { JSONObject(String(it.data)) }

  private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

  @Test fun publishNowNextStoresRefreshesTheWidgetAndPublishesToWear() {
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(DaglyNowNextWidgetReceiver::class.java, R.layout.expo_now_next_widget_large)
    // Nothing stored yet: the widget shows the unavailable text.
    assertEquals(app.getString(R.string.widget_unavailable), text(widgets.getViewFor(id), R.id.widget_active_label))

    // The widget was created before publishing, so this checks that a publish refreshes an
    // existing widget and does not only store the data.
    assertEquals("resolved true", call("DaglyNowNextWidget.publishNowNext", nowNext))
    val view = widgets.getViewFor(id)
    assertEquals("Frokost", text(view, R.id.widget_active_label))
    assertEquals("Tannpuss", text(view, R.id.widget_timer_label))
    // The next slot's time range is rendered as two HH:mm times joined by an en dash.
    assertTrue(text(view, R.id.widget_next_time).matches(Regex("\\d\\d:\\d\\d–\\d\\d:\\d\\d")))
    assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_active_timer)!!.visibility)
    assertTrue(text(view, R.id.widget_active_timer).startsWith(app.getString(R.string.widget_instruction_finish) + " "))
    // Publishing leaves at least one alarm scheduled in the shadow alarm manager.
    assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    val stored = app.getSharedPreferences("dagly_now_next", Context.MODE_PRIVATE)
    // The read defaults to true, so this passes only if publishing explicitly stored false.
    assertFalse(stored.getBoolean("unavailable", true))
    assertEquals("Frokost", wearItem("/dagly/now-next")!!.getJSONObject("now").getString("title"))
  }

  @Test fun clearNowNextShowsUnavailableOnWidgetAndWatch() {
    // Publishes before the widget exists, so the new widget starts with data and the clear must
    // replace it with the unavailable text.
    call("DaglyNowNextWidget.publishNowNext", nowNext)
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(DaglyNowNextWidgetReceiver::class.java, R.layout.expo_now_next_widget_large)

    assertEquals("resolved true", call("DaglyNowNextWidget.clearNowNext"))
    assertEquals(app.getString(R.string.widget_unavailable), text(widgets.getViewFor(id), R.id.widget_active_label))
    // Clearing keeps the Wear item but overwrites it with planState unavailable.
    assertEquals("unavailable", wearItem("/dagly/now-next")!!.getString("planState"))
  }

  @Test fun malformedNowNextRejectsAndStoresNothing() {
    // Calls the host directly instead of through the text helper so that the rejection code can be
    // read.
    assertEquals("E_NOW_NEXT_PUBLISH", host.call("DaglyNowNextWidget.publishNowNext", "{\"schemaVersion\":2}").code)
    // A rejected publish writes no Wear item.
    assertNull(wearItem("/dagly/now-next"))
  }

  @Test fun agendaPublishesThenIsUnchangedThenClears() {
    assertEquals("resolved true", call("DaglyWearCompanion.publishWearAgenda", agenda))
    // The second identical publish resolves false, which shows the companion detects content it
    // has already published.
    assertEquals("resolved false", call("DaglyWearCompanion.publishWearAgenda", agenda))
    assertEquals("Lunsj", wearItem("/dagly/agenda")!!.getJSONArray("items").getJSONObject(0).getString("title"))

    assertEquals("resolved true", call("DaglyWearCompanion.clearWearAgenda"))
    // Clearing the agenda keeps the item and marks it cleared rather than deleting it.
    assertTrue(wearItem("/dagly/agenda")!!.getBoolean("cleared"))
  }

  @Test fun watchRefreshMessageRepublishesNowNextAndAgenda() {
    call("DaglyNowNextWidget.publishNowNext", nowNext)
    call("DaglyWearCompanion.publishWearAgenda", agenda)
    val paths = listOf("/dagly/now-next", "/dagly/agenda")
    paths.forEach { Wearable.getDataClient(app).deleteDataItems(Uri.parse("wear:$it")) }

    // Delivers the watch's request message straight to the refresh service; host.idle lets any
    // queued work finish before the deleted paths are checked again.
    Robolectric.buildService(DaglyWearRefreshService::class.java).create().get()
      .onMessageReceived(MessageEvent { "/dagly/request-now-next" })
    host.idle()
    paths.forEach { assertNotNull(it, wearItem(it)) }
  }
}
