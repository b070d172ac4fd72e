/*
 * Renders a home-screen widget from a snapshot kept in shared preferences, and keeps it current.
 * onUpdate reads the serialized snapshot and an unavailable flag, then resolves the status for the
 * current time. It fills the same RemoteViews layout for every widget id and schedules one alarm
 * at the snapshot's next boundary. That alarm and requestWidgetUpdate both broadcast
 * ACTION_APPWIDGET_UPDATE back to this receiver, so the cycle repeats until no boundary remains.
 * The countdown is a system chronometer, so its text ticks without further updates.
 */
package expo.modules.daglynownextwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import app.privacy.ResolvedStatus
import java.util.Locale

class DaglyNowNextWidgetReceiver : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    val prefs = context.getSharedPreferences("dagly_now_next", Context.MODE_PRIVATE)
    val json = prefs.getString("privacy_safe_snapshot", null)
    // A missing key leaves snapshot null. That later shows the unavailable text, hides the next
    // row and cancels the refresh alarm.
    val snapshot = json?.let { DaglyNowNextWidgetSnapshot.fromSerialized(it) }
    val unavailable = prefs.getBoolean("unavailable", false)
    val now = System.currentTimeMillis()
    val status = snapshot?.resolveStatus(now)
    // The first configured locale, or the default if none is found, formats every slot time below.
    val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()

    for (appWidgetId in appWidgetIds) {
      val views = RemoteViews(context.packageName, R.layout.expo_now_next_widget_large)
      views.setTextViewText(R.id.widget_now_label, snapshot?.nowLabel ?: context.getString(R.string.widget_now))
      views.setTextViewText(R.id.widget_next_label, snapshot?.nextLabel ?: "")

      // The unavailable flag wins even when the snapshot resolves to a valid status.
      if (unavailable || status == null) {
        views.setTextViewText(R.id.widget_active_label, context.getString(R.string.widget_unavailable))
        views.setTextViewText(R.id.widget_active_time, "")
      } else {
        val activeNow = status.now
        if (activeNow == null) {
          views.setTextViewText(
            R.id.widget_active_label,
            context.getString(if (status.state == "between_activities") R.string.widget_between else R.string.widget_empty),
          )
          views.setTextViewText(R.id.widget_active_time, "")
        } else {
          views.setTextViewText(R.id.widget_active_label, activeNow.label())
          views.setTextViewText(R.id.widget_active_time, activeNow.formatTime(locale))
        }
      }
      // This runs whatever the availability flag says; it hides the timer itself when the status
      // has no timer style or end time.
      bindCountdown(context, views, status, now)

      val nextSlot = status?.next
      // The next label, next time and timer label share one visibility, so the whole next row
      // appears or disappears together.
      val nextVisibility = if (nextSlot == null) View.GONE else View.VISIBLE
      views.setViewVisibility(R.id.widget_next_label, nextVisibility)
      views.setViewVisibility(R.id.widget_next_time, nextVisibility)
      views.setViewVisibility(R.id.widget_timer_label, nextVisibility)
      views.setTextViewText(R.id.widget_next_time, nextSlot?.formatTime(locale) ?: "")
      views.setTextViewText(R.id.widget_timer_label, nextSlot?.label() ?: "")

      views.setOnClickPendingIntent(R.id.widget_root, buildOpenAppIntent(context))

      appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    // The boundary is computed once after the loop, so a single alarm refreshes all the given ids.
    setRefreshAlarm(context, appWidgetIds, snapshot?.findNextBoundaryAfter(now))
  }

  private fun buildOpenAppIntent(context: Context): PendingIntent {
    val launchIntent =
      context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(Intent.ACTION_MAIN)
    launchIntent.action = Intent.ACTION_VIEW
    launchIntent.data = Uri.parse("dagly:///widget")
    // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent for every widget
    // instance.
    return PendingIntent.getActivity(
      context,
      0,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  companion object {
    private fun bindCountdown(context: Context, views: RemoteViews, status: ResolvedStatus?, nowMs: Long) {
      val style = status?.timerStyle
      val endsAtMs = status?.endsAtMs
      // The timer is reset, stopped and hidden when there is no style, no end time, or the end
      // time has already passed.
      if (style == null || endsAtMs == null || endsAtMs <= nowMs) {
        views.setChronometer(R.id.widget_active_timer, 0L, null, false)
        views.setTextViewText(R.id.widget_active_timer, "")
        views.setViewVisibility(R.id.widget_active_timer, View.GONE)
        return
      }

      // Only the style "klokkeskive" selects the start instruction; any other style selects the
      // finish instruction. The prefix is then inserted into the widget_entering format.
      val instructionId = if (style == "klokkeskive") R.string.widget_instruction_start else R.string.widget_instruction_finish
      val prefix = context.getString(instructionId)
      // Chronometer bases use elapsedRealtime, so the remaining wall-clock time is added to it.
      // For example, endsAtMs 90000 ms after nowMs gives a base of elapsedRealtime plus 90000, and
      // counting down shows 1:30.
      val base = SystemClock.elapsedRealtime() + (endsAtMs - nowMs)
      views.setViewVisibility(R.id.widget_active_timer, View.VISIBLE)
      views.setChronometer(R.id.widget_active_timer, base, context.getString(R.string.widget_entering, prefix), true)
      views.setChronometerCountDown(R.id.widget_active_timer, true)
    }

    private fun setRefreshAlarm(context: Context, appWidgetIds: IntArray, nextMs: Long?) {
      // Without an AlarmManager no refresh is scheduled or cancelled.
      val manager = context.getSystemService(AlarmManager::class.java) ?: return
      val intent = Intent(context, DaglyNowNextWidgetReceiver::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
      }
      // The fixed request code and identical intent make this match the alarm set on earlier runs,
      // so the cancel below removes it.
      val pendingIntent = PendingIntent.getBroadcast(
        context,
        4476504,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      // Cancelling first leaves at most one pending refresh. With no ids or no next boundary, the
      // method stops with none scheduled.
      manager.cancel(pendingIntent)
      if (appWidgetIds.isEmpty() || nextMs == null) return

      // Firing 250 ms after the boundary means resolveStatus at refresh time sees a moment already
      // past it.
      val triggerAtMillis = nextMs + 250L
      // From Android 12 on, exact alarms need the app to be allowed them; otherwise an inexact
      // alarm is used, which may fire late.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        return
      }
      manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    fun requestWidgetUpdate(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      // Every placed instance of this widget is included. An empty array is still broadcast and
      // reaches onUpdate, which then only cancels the alarm.
      val appWidgetIds = manager.getAppWidgetIds(ComponentName(context, DaglyNowNextWidgetReceiver::class.java))
      val intent = Intent(context, DaglyNowNextWidgetReceiver::class.java).apply { action = AppWidgetManager.ACTION_APPWIDGET_UPDATE }
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
      context.sendBroadcast(intent)
    }
  }
}
