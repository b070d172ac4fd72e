/*
 * Validates plan snapshots for the now/next widget, either from a host payload (schema 3) or from
 * this type's own stored JSON (schema 1). Both parsers apply the same label, slot and plan-state
 * checks and return null on any failure, so every snapshot that exists has passed them.
 * toJsonString writes the schema-1 form that fromSerialized reads back. At render time,
 * resolveStatus recomputes the current slot from the clock instead of trusting planState, and
 * findNextBoundaryAfter gives the next instant at which that result can change.
 */
package expo.modules.daglynownextwidget

import app.privacy.PlanSlot
import app.privacy.ResolvedStatus
import java.time.OffsetDateTime
import org.json.JSONObject

internal data class DaglyNowNextWidgetSnapshot(
    val planState: String,
    val nowLabel: String,
    val nextLabel: String,
    val now: PlanSlot?,
    val next: PlanSlot?,
    val timerVisualStyle: String?,
    val timerEndsAtEpochMs: Long?,
) {
    /**
     * Finds the first of now or next whose half-open range [start, end) holds nowEpochMs, and the
     * earliest slot that starts strictly later. For example, a now slot of 10:00–11:00 is no
     * longer active at exactly 11:00. The timer is kept only while the active slot equals now, and
     * its end only while that end is still in the future.
     */
    fun resolveStatus(nowEpochMs: Long): ResolvedStatus {
        val activeNow = listOfNotNull(now, next).firstOrNull { nowEpochMs >= it.startsAt.toInstant().toEpochMilli() && nowEpochMs < it.endsAt.toInstant().toEpochMilli() }
        val upcoming = listOfNotNull(now, next).filter { it.startsAt.toInstant().toEpochMilli() > nowEpochMs }.minByOrNull { it.startsAt.toInstant().toEpochMilli() }
        val state = when {
            activeNow != null -> "current_activity"
            upcoming != null -> "between_activities"
            else -> "empty_day"
        }
        val timer = if (activeNow == now) timerVisualStyle else null
        val timerEnd = timerEndsAtEpochMs?.takeIf { activeNow == now && it > nowEpochMs }
        return ResolvedStatus(state, activeNow, upcoming, timer, timerEnd)
    }

    /**
     * Collects every slot start and end plus the timer end, keeps those strictly after nowEpochMs
     * and returns the smallest. For example, at 10:30 with now 10:00–11:00, next 11:15–12:00 and a
     * timer ending at 10:45, it returns 10:45.
     */
    fun findNextBoundaryAfter(nowEpochMs: Long): Long? =
        listOfNotNull(now, next)
            .flatMap { listOf(it.startsAt.toInstant().toEpochMilli(), it.endsAt.toInstant().toEpochMilli()) }
            .plus(listOfNotNull(timerEndsAtEpochMs))
            .filter { it > nowEpochMs }
            .minOrNull()

    /**
     * Writes schemaVersion 1, the only version fromSerialized accepts.
     */
    fun toJsonString(): String =
        JSONObject()
            .put("schemaVersion", 1)
            .put("planState", planState)
            .put("nowLabel", nowLabel)
            .put("nextLabel", nextLabel)
            .put("now", slotToJson(now))
            .put("next", slotToJson(next))
            .put(
                "timer",
                if (timerVisualStyle != null && timerEndsAtEpochMs != null) {
                    JSONObject()
                        .put("visualStyle", timerVisualStyle)
                        .put("endsAtEpochMs", timerEndsAtEpochMs)
                } else {
                    // JSONObject.NULL is not a JSONObject, so optJSONObject in fromSerialized
                    // reads it as no timer.
                    JSONObject.NULL
                },
            )
            .toString()

    companion object {
        private val PLAN_STATES = setOf("current_activity", "between_activities", "empty_day")
        private val VISUAL_STYLES = setOf("ring", "klokkeskive")

        // soundOffEquivalent and forbiddenFieldsAbsent must be present and true, and privacyMode
        // must be one of two values, though none of the three is kept in the snapshot.
        fun fromHostPayload(host: JSONObject, nowEpochMs: Long): DaglyNowNextWidgetSnapshot? {
            if (host.optInt("schemaVersion", -1) != 3) return null
            if (!host.optBoolean("soundOffEquivalent", false)) return null
            if (!host.optBoolean("forbiddenFieldsAbsent", false)) return null
            val privacyMode = host.optString("privacyMode")
            if (privacyMode !in setOf("full", "private_summary")) return null
            val planState = host.optString("planState")
            if (planState !in PLAN_STATES) return null
            // Labels are trimmed and must then be 1 to 80 characters long.
            val nowLabel = host.optString("nowLabel").trim().takeIf { it.isNotEmpty() && it.length <= 80 } ?: return null
            val nextLabel = host.optString("nextLabel").trim().takeIf { it.isNotEmpty() && it.length <= 80 } ?: return null
            val nowValue = host.optJSONObject("now")
            val nextValue = host.optJSONObject("next")
            val now = parseSlot(nowValue)
            val next = parseSlot(nextValue)
            // A slot may be absent, but a slot object that fails parseSlot rejects the whole
            // payload instead of being dropped.
            if (nowValue != null && now == null) return null
            if (nextValue != null && next == null) return null
            if (!isStateConsistent(planState, now, next)) return null
            // parseTimer returns a pair of nulls when there is no timer, and null only when the
            // timer is invalid, which rejects the payload.
            val timer = parseTimer(host.optJSONObject("timer"), nowEpochMs, now != null) ?: return null
            return DaglyNowNextWidgetSnapshot(planState, nowLabel, nextLabel, now, next, timer.first, timer.second)
        }

        fun fromSerialized(serialized: String): DaglyNowNextWidgetSnapshot? {
            val value = runCatching { JSONObject(serialized) }.getOrNull() ?: return null
            if (value.optInt("schemaVersion", -1) != 1) return null
            val planState = value.optString("planState")
            if (planState !in PLAN_STATES) return null
            val nowLabel = value.optString("nowLabel").trim().takeIf { it.isNotEmpty() && it.length <= 80 } ?: return null
            val nextLabel = value.optString("nextLabel").trim().takeIf { it.isNotEmpty() && it.length <= 80 } ?: return null
            val nowValue = value.optJSONObject("now")
            val nextValue = value.optJSONObject("next")
            val now = parseSlot(nowValue)
            val next = parseSlot(nextValue)
            if (nowValue != null && now == null) return null
            if (nextValue != null && next == null) return null
            if (!isStateConsistent(planState, now, next)) return null
            val timer = value.optJSONObject("timer")
            val style = timer?.optString("visualStyle")?.takeIf(VISUAL_STYLES::contains)
            // The stored end only has to be positive and is not compared with the clock here;
            // resolveStatus drops an end that has already passed.
            val end = timer?.optLong("endsAtEpochMs", -1L)?.takeIf { it > 0 }
            // A timer object must be complete and requires a now slot, the same rule parseTimer
            // applies to host payloads.
            if (timer != null && (style == null || end == null || now == null)) return null
            return DaglyNowNextWidgetSnapshot(planState, nowLabel, nextLabel, now, next, style, end)
        }

        // A missing field reads as an empty string, which then fails the title check or the time
        // parse. A title must be 1 to 200 characters after trimming, and the end must be after the
        // start.
        private fun parseSlot(value: JSONObject?): PlanSlot? {
            value ?: return null
            val title = value.optString("title").trim().takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            val start = parseIsoTime(value.optString("startsAtIso")) ?: return null
            val end = parseIsoTime(value.optString("endsAtIso")) ?: return null
            if (!end.isAfter(start)) return null
            return PlanSlot(title, start, end)
        }

        private fun parseIsoTime(value: String): OffsetDateTime? =
            runCatching { OffsetDateTime.parse(value) }.getOrNull()

        // Converts relative seconds into an absolute end, so 90 remaining seconds gives nowEpochMs
        // + 90000. Remaining must lie in 0..total and total must be positive, so missing numbers,
        // which read as -1, fail. addExact rejects a sum that would overflow Long.
        private fun parseTimer(value: JSONObject?, nowEpochMs: Long, hasCurrentActivity: Boolean): Pair<String?, Long?>? {
            if (value == null) return Pair(null, null)
            if (!hasCurrentActivity) return null
            val style = value.optString("visualStyle").takeIf(VISUAL_STYLES::contains) ?: return null
            val remaining = value.optInt("remainingSeconds", -1)
            val total = value.optInt("totalSeconds", -1)
            if (remaining < 0 || remaining > total || total <= 0) return null
            val end = runCatching { Math.addExact(nowEpochMs, remaining * 1_000L) }.getOrNull() ?: return null
            return Pair(style, end)
        }

        // current_activity requires only now, so next may be present or absent.
        private fun isStateConsistent(planState: String, now: PlanSlot?, next: PlanSlot?): Boolean =
            when (planState) {
                "current_activity" -> now != null
                "between_activities" -> now == null && next != null
                "empty_day" -> now == null && next == null
                else -> false
            }

        // OffsetDateTime.toString produces ISO-8601 text that parseIsoTime reads back.
        private fun slotToJson(slot: PlanSlot?): Any =
            slot?.let {
                JSONObject()
                    .put("title", it.title)
                    .put("startsAtIso", it.startsAt.toString())
                    .put("endsAtIso", it.endsAt.toString())
            } ?: JSONObject.NULL
    }
}
