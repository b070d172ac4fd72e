package expo.modules.daglyhomesynctransport

import ble.session.PossessionKeys
import java.security.KeyStore
import kotlin.random.Random

internal const val RECIPIENT_SUITE = "DHS-RECIPIENT-P256-HPKE-1"

internal fun randomId(prefix: String) = prefix + "_" + Random.nextBytes(32).joinToString("") { "%02x".format(it) }

internal fun base64Url(bytes: ByteArray): String = PossessionKeys.base64Url(bytes)

/** The handle the app's JS side derives for a grant's possession key. */
internal fun keyHandle(homeId: String, realmId: String, grantId: String, role: String, profile: String): String {
  val alias = "no.dagly.home-sync.v1." + PossessionKeys.sha256Hex(listOf("v1", homeId, realmId, grantId, "1", role, profile).joinToString("|"))
  return "homekey_" + PossessionKeys.sha256Hex(alias)
}

/** A grant's possession key, made through PossessionKeys under that handle. */
internal fun possessionKey(homeId: String, realmId: String, grantId: String, role: String, profile: String): KeyStore.PrivateKeyEntry =
  PossessionKeys.getOrCreatePossessionKey(homeId, realmId, grantId, "1", role, profile, keyHandle(homeId, realmId, grantId, role, profile))
