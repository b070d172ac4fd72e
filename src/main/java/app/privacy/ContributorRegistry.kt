/*
 * Keeps purge contributors keyed by id. Path checks consult every registered contributor, but a
 * purge runs only the required ids, in that list's order, and sums their counts. The map is
 * guarded by its own lock, and reads copy a snapshot so contributor calls run outside the lock.
 */
package app.privacy

import android.content.Context

class ContributorRegistry(
    private val requiredContributorIds: List<String> = defaultContributorIds,
) {
    /**
     * Registering an id that already exists replaces the earlier contributor.
     */
    private val contributors: MutableMap<String, PurgeContributor> = LinkedHashMap()

    fun register(contributor: PurgeContributor) {
        synchronized(contributors) {
            contributors[contributor.id] = contributor
        }
    }

    fun matchesPath(path: String): Boolean = synchronized(contributors) {
            contributors.values.toList()
        }.any { contributor -> contributor.matchesPath(path) }

    fun purge(context: Context): PurgeResult {
        val snapshot = synchronized(contributors) {
            // If any required id is unregistered, this throws before any contributor runs, e.g.
            // when only two of the three ids are registered.
            val missing = requiredContributorIds.filterNot(contributors::containsKey)
            check(missing.isEmpty()) {
                "Native privacy purge contributors are unavailable: ${missing.joinToString()}"
            }
            requiredContributorIds.map { id -> contributors.getValue(id) }
        }
        return snapshot.fold(PurgeResult(0, 0)) { total, contributor ->
            val result = contributor.purge(context)
            PurgeResult(
                total.clearedPreferences + result.clearedPreferences,
                total.deletedFiles + result.deletedFiles,
            )
        }
    }

    companion object {
        private val defaultContributorIds: List<String> = listOf("now-next-widget", "alarm-speech", "wear")

        @JvmField
        val defaultRegistry: ContributorRegistry = ContributorRegistry()
    }
}
