package app.privacy

/** The widget's view of a snapshot at one moment: plan state, active and upcoming slot, timer. */
data class ResolvedStatus(
    val state: String,
    val now: PlanSlot?,
    val next: PlanSlot?,
    val timerStyle: String?,
    val endsAtMs: Long?,
)
