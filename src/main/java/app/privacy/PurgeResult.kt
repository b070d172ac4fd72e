/*
 * Counts of cleared preferences and deleted files, with a custom string form.
 */
package app.privacy

data class PurgeResult(
    val clearedPreferences: Int = 0,
    val deletedFiles: Int = 0,
) {
    override fun toString(): String =
        "DaglyNativeUserDataPurgeResult(clearedPreferences=$clearedPreferences, deletedFiles=$deletedFiles)"
}
