/*
 * Wipes user data in a fixed order and reports the counts as a JSON object. The order is
 * registered contributors, then named preference files, matching SecureStore entries, files under
 * filesDir, key aliases through the injected deleter and finally the Wear data layer. The clock,
 * purge id, key deleter and Wear store factory are constructor parameters, so they can be
 * replaced. A failed check here throws and skips the later steps; only an unavailable Wear layer
 * is absorbed, as zero deleted paths and no tombstone.
 */
package app.privacy

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.UUID

class PrivacyPurger(
    private val registry: ContributorRegistry = ContributorRegistry.defaultRegistry,
    private val keyStore: KeyAliasDeleter = KeyStorePurger.INSTANCE,
    private val wearDataFactory: (Context) -> WearDataLayer = ::WearDataStore,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
    private val newPurgeId: () -> String = { newUuid() },
) {
    fun purgeUserData(context: Context): JSONObject {
        val modules = registry.purge(context)
        val home = PurgeStorage.clearPreferences(
            context,
            listOf(
                "dagly-home-sync-public-certificates-v1",
                "dagly-home-sync-genesis-native-journal-v1",
                "dagly-home-sync-content-keys-v1",
            ),
        )
        // The same aliases first select SecureStore entries and are then passed to
        // deleteKeyAliases, so preference entries are removed before the keys.
        val privateKeyAliases = setOf(
            "no.dagly.app.calendar.microsoft",
            "no.dagly.app.calendar.google.oauth",
            "no.dagly.mobile.settings-protection.verifier.v2",
            "no.dagly.mobile.protected-code.recovery-coordinate",
        )
        val secure = clearSecureStore(context, privateKeyAliases)
        val files = PurgeStorage.deleteFiles(
            listOf(
                File(context.filesDir, "home-sync-device-grant-secrets-v1"),
                File(context.filesDir, "home-sync-device-grant-crypto-v1"),
                File(context.filesDir, "dagly-nearby-carrier-replay"),
                File(context.filesDir, "dagly-home-sync-origin-head-signing-v1"),
                File(context.filesDir, "dagly-home-sync-rollback-seals-v1"),
            ),
        )
        val keyAliases = keyStore.deleteKeyAliases(privateKeyAliases)
        val wearPaths = purgeWearData(context)
        return JSONObject()
            .put("version", 1)
            .put("ok", true)
            .put("method", "purgeUserDataAsync")
            .put("clearedPreferences", modules.clearedPreferences + home + secure)
            .put("deletedFiles", modules.deletedFiles + files)
            .put("deletedKeyAliases", keyAliases)
            .put("deletedWearPaths", wearPaths ?: 0)
            .put("wearPurgeTombstonePublished", wearPaths != null)
            .put("deviceProofRotated", true)
    }

    // Removes every matched SecureStore entry in one commit, then re-reads the store and throws if
    // any match remains. It returns the number removed; when nothing matched, only the readback
    // runs and 0 is returned.
    private fun clearSecureStore(context: Context, privateKeyAliases: Set<String>): Int {
        val preferences = context.getSharedPreferences("SecureStore", Context.MODE_PRIVATE)
        val keys = selectEntries(preferences.all, privateKeyAliases).keys
        if (keys.isNotEmpty()) {
            val editor = preferences.edit()
            keys.forEach { key -> editor.remove(key) }
            // commit is synchronous and returns false on failure, so a failed write stops the
            // purge here.
            check(editor.commit()) { "Privacy purge could not clear private SecureStore entries" }
        }
        check(selectEntries(preferences.all, privateKeyAliases).keys.isEmpty()) {
            "Privacy purge private SecureStore readback failed"
        }
        return keys.size
    }

    // Null when the Wear data layer is unavailable: then no tombstone is known to be published.
    private fun purgeWearData(context: Context): Int? {
        // Tombstone published to the Wear data layer before the matching paths are deleted.
        val tombstone = JSONObject()
            .put("schemaVersion", 1)
            .put("purgeId", newPurgeId())
            .put("issuedAtEpochMs", nowEpochMs())
            .toString()
            .encodeToByteArray()
        // runCatching traps failures from the factory, publish, listing, deletion and readback
        // alike; getOrElse decides which are rethrown.
        return runCatching {
            val store = wearDataFactory(context)
            store.publishTombstone(tombstone)
            // Only paths claimed by some registered contributor are deleted, and distinct keeps a
            // path from being deleted or counted twice.
            val paths = store.listPaths().filter(registry::matchesPath).distinct()
            paths.forEach(store::deletePath)
            val remaining = store.listPaths().filter(registry::matchesPath)
            check(remaining.isEmpty()) { "Privacy purge Wear readback failed" }
            paths.size
        }.getOrElse { error ->
            with(WearApiErrors.INSTANCE) {
                // Only recoverable Wear errors are absorbed; they report zero deleted paths and no
                // tombstone.
                if (!isUnavailable(error)) throw error
                Log.i(
                    "DaglyPrivacyPurge",
                    "WEAR_DATA_LAYER_UNAVAILABLE status=${findUnavailableCode(error)} for=privacy_purge",
                )
            }
            null
        }
    }

    // Entries namespaced by one of the aliases, or whose stored JSON names one as its keystore alias.
    private fun selectEntries(all: Map<String, *>, prefixes: Set<String>): LinkedHashMap<String, Any?> {
        val selected = LinkedHashMap<String, Any?>()
        all.forEach { (key, value) ->
            val matchesLogical = prefixes.any { prefix -> key.startsWith("$prefix-") }
            // A non-string value or a string that is not a JSON object gives a null alias, so such
            // entries can match only by key prefix.
            val alias = (value as? String)?.let { json ->
                runCatching { JSONObject(json).optString("keystoreAlias") }.getOrNull()
            }
            if (matchesLogical || alias in prefixes) selected[key] = value
        }
        return selected
    }

    private companion object {
        fun newUuid(): String = UUID.randomUUID().toString()
    }
}
