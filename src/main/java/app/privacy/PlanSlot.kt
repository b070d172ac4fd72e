package app.privacy

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** One plan activity as the widget shows it. */
data class PlanSlot(
    val title: String,
    val startsAt: OffsetDateTime,
    val endsAt: OffsetDateTime,
) {
    fun label(): String = title

    /** Start and end on the device clock, e.g. "09:00–09:30". */
    fun formatTime(locale: Locale): String {
        val formatter = DateTimeFormatter.ofPattern("HH:mm", locale).withZone(ZoneId.systemDefault())
        return "${formatter.format(startsAt)}–${formatter.format(endsAt)}"
    }
}
