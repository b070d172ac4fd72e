package expo.modules.daglyhomesynctransport

import ble.session.PossessionKeys
import java.security.KeyStore
import kotlin.random.Random

internal const val RECIPIENT_SUITE = "DHS-RECIPIENT-P256-HPKE-1"

internal fun randomId(prefix: String) = prefix + "_" + Random.nextBytes(32).joinToString("") { "%02x".format(it) }

internal fun base64Url(bytes: ByteArray): String = PossessionKeys.base64Url(bytes)

/** A grant's possession key, made through PossessionKeys under the handle the app's JS side derives. */
internal fun possessionKey(homeId: String, realmId: String, grantId: String, role: String, profile: String): KeyStore.PrivateKeyEntry {
  val alias = "no.dagly.home-sync.v1." + PossessionKeys.sha256Hex(listOf("v1", homeId, realmId, grantId, "1", role, profile).joinToString("|"))
  return PossessionKeys.getOrCreatePossessionKey(homeId, realmId, grantId, "1", role, profile, "homekey_" + PossessionKeys.sha256Hex(alias))
}
