/*
 * Keeps one HMAC-authenticated JSON record on disk per
 * home/realm/recovery-generation/selected-head coordinate, binding that coordinate to a single
 * authority grant and its public key. verifyAuthorityGrant builds an active record and, holding a
 * per-coordinate file lock, writes it if no file exists, accepts it if identical, and otherwise
 * quarantines the coordinate. resolveAuthority reads the record under the same lock, loads the
 * private key through Platform and checks its public key against the stored bytes and fingerprint,
 * quarantining on integrity failure, missing key or mismatch. Every write goes through a synced
 * temporary file renamed over the record, and leftover temporaries are removed each time the lock
 * is taken.
 */
package expo.modules.daglyhomesynccrypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import ble.session.JsonStructureChecker
import ble.session.PossessionKeys
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONObject

internal class GovernanceAuthorityIndex(
  private val platform: Platform
) {
  /**
   * Keystore and filesystem operations the index relies on; the Context constructor supplies
   * AndroidPlatform. hmacSha256 must return the same MAC for the same alias and bytes, or every
   * stored record fails verification.
   */
  internal interface Platform {
    val filesDirectory: File

    fun hmacSha256(alias: String, value: ByteArray): ByteArray
    fun atomicRename(temporary: File, target: File): Boolean
    fun fsyncDirectory(directory: File): Boolean
    fun resolvePrivateKeyEntry(
      homeId: String,
      realmId: String,
      grantId: String,
      generation: String,
    ): KeyStore.PrivateKeyEntry
  }

  /**
   * Result of a successful resolution; derSpki is a copy and fingerprint is recomputed from the
   * loaded key, not read from the record.
   */
  data class Resolved(
    val entry: KeyStore.PrivateKeyEntry,
    val derSpki: ByteArray,
    val fingerprint: ByteArray,
    val authorityGrantId: String,
    val authorityGrantGeneration: String,
  )

  constructor(context: Context) : this(
    AndroidPlatform(context),
  )

  /**
   * Returns true only when a new active record was written or the stored record equals it. It
   * returns false on invalid input, lock or IO failure, an existing quarantine, or a collision,
   * and a collision also quarantines the coordinate.
   */
  fun verifyAuthorityGrant(
    homeId: String,
    realmId: String,
    recoveryGeneration: String,
    selectedHead: String,
    authorityGrantId: String,
    authorityGrantGeneration: String,
    entry: KeyStore.PrivateKeyEntry,
  ): Boolean {
    val coordinate = Coordinate.create(
      homeId,
      realmId,
      recoveryGeneration,
      selectedHead,
    ) ?: return false
    if (!grantIdPattern.matches(authorityGrantId) ||
      !isPositiveU64Text(authorityGrantGeneration)
    ) {
      return false
    }
    val derSpki = entry.certificate.publicKey.encoded
    /**
     * The encoded public key must be exactly 91 bytes, the same size Record.parse demands when
     * reading it back, so a record written here can always be parsed.
     */
    if (derSpki.size != 91) return false
    val active = Record.active(
      coordinate,
      authorityGrantId,
      authorityGrantGeneration,
      derSpki,
    )
    /**
     * withLock yields null on any exception, so comparing with true turns failures into false.
     */
    return withLock(coordinate) { paths ->
      reconcileAuthorityHead(coordinate, active, paths)
    } == true
  }

  fun resolveAuthority(
    homeId: String,
    realmId: String,
    recoveryGeneration: String,
    selectedHead: String,
  ): Resolved? {
    val coordinate = Coordinate.create(
      homeId,
      realmId,
      recoveryGeneration,
      selectedHead,
    ) ?: return null
    return withLock(coordinate) { paths -> loadResolved(coordinate, paths) }
  }

  /**
   * The prefix and suffix match the temporary names writeRecord creates. More than 16 leftovers,
   * or any failed delete, throws through require; withLock then returns null and the whole call
   * fails instead of proceeding. The directory is fsynced only when something was removed.
   */
  private fun deleteStaleTempFiles(paths: Paths) {
    val prefix = ".${paths.record.name}."
    val stale = paths.directory.listFiles()
      ?.filter {
        it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".tmp")
      }
      .orEmpty()
    require(stale.size <= 16 && stale.all { it.delete() })
    if (stale.isNotEmpty()) {
      require(platform.fsyncDirectory(paths.directory))
    }
  }

  /**
   * Creates the directory on first use and fsyncs its parent so the new entry survives a crash. An
   * exclusive lock on the coordinate's .lock file serializes every read and write of its record.
   * Any exception, including one from block, becomes null, so callers cannot tell a failure from
   * block returning null.
   */
  private fun <T> withLock(
    coordinate: Coordinate,
    block: (Paths) -> T,
  ): T? {
    val paths = pathsFor(coordinate)
    return try {
      if (!paths.directory.exists()) {
        if (!paths.directory.mkdirs()) return null
        val parent = paths.directory.parentFile ?: return null
        if (!platform.fsyncDirectory(parent)) return null
      }
      RandomAccessFile(paths.lock, "rw").channel.use { channel ->
        channel.lock().use {
          deleteStaleTempFiles(paths)
          block(paths)
        }
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * The file key is the lowercase SHA-256 hex of the four coordinate fields joined by "|".
   * Validated fields cannot contain "|", so distinct coordinates give distinct strings. Each
   * coordinate also gets its own HMAC key alias, so a record copied to another coordinate's file
   * fails its MAC.
   */
  private fun pathsFor(coordinate: Coordinate): Paths {
    val key = sha256Hex(
      "${coordinate.homeId}|${coordinate.realmId}|${coordinate.recoveryGeneration}|${coordinate.selectedHead}",
    )
    val directory = File(platform.filesDirectory, "dagly-home-sync-governance-authority-index-v1")
    return Paths(
      directory = directory,
      lock = File(directory, "$key.lock"),
      record = File(directory, "$key.json"),
      guardAlias = "no.dagly.home-sync.governance-authority-index.guard.v1.$key",
    )
  }

  /**
   * Returns null both when the file is absent and when it is oversized, malformed or fails its
   * MAC; callers use paths.record.exists() to tell these apart. The 1..16384 byte range matches
   * the limit writeRecord enforces.
   */
  private fun readRecord(paths: Paths, coordinate: Coordinate): Record? {
    if (!paths.record.isFile) return null
    val length = paths.record.length()
    if (length !in 1L..16_384L) return null
    return try {
      val text = paths.record.readText(Charsets.UTF_8)
      require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
      // The stored file holds the payload and an HMAC over its canonical bytes.
      val record = JSONObject(text)
      // The top level must hold exactly the two keys writeRecord produces, with nothing extra.
      require(record.keys().asSequence().toSet() == setOf("mac", "payload"))
      val payload = record.getJSONObject("payload")
      val expected = platform.hmacSha256(
        paths.guardAlias,
        PossessionKeys.canonicalJsonBytes(payload),
      )
      val authenticated = record.getString("mac")
      // Constant-time comparison. The stored MAC must decode to exactly 32 bytes in canonical
      // unpadded base64url, otherwise decoding throws and the record reads as null.
      require(
        MessageDigest.isEqual(
          expected,
          decodeBase64UrlExact(authenticated, 32),
        ),
      )
      Record.parse(payload, coordinate)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Cases in order: no file at all writes the active record. An existing quarantine stays and
   * returns false without rewriting. An equal record returns true. Anything else overwrites the
   * file with an "authority_head_collision" quarantine. Example: a stored record for grant A
   * checked against grant B, or a file that exists but fails verification, reaches the last
   * branch.
   */
  private fun reconcileAuthorityHead(
    coordinate: Coordinate,
    active: Record,
    paths: Paths,
  ): Boolean {
    val current = readRecord(paths, coordinate)
    return when {
      current == null && !paths.record.exists() -> writeRecord(paths, active)
      current?.state == "quarantined" -> false
      current == active -> true
      else -> {
        writeRecord(
          paths,
          Record.quarantined(coordinate, "authority_head_collision"),
        )
        false
      }
    }
  }

  /**
   * Returns a Resolved only when an authenticated active record exists and the keystore entry's
   * public key matches it. Every failure except a missing file or an already quarantined record
   * overwrites the file with a quarantine whose reason names the failure.
   */
  private fun loadResolved(
    coordinate: Coordinate,
    paths: Paths,
  ): Resolved? {
    val record = readRecord(paths, coordinate)
    if (record == null) {
      // An existing file that fails to read is replaced with a quarantine, so later calls see a
      // valid quarantined record instead of retrying the broken one.
      if (paths.record.exists()) {
        writeRecord(
          paths,
          Record.quarantined(
            coordinate,
            "authority_index_integrity_failure",
          ),
        )
      }
      return null
    }
    // A quarantined record returns null here without being rewritten.
    if (record.state != "active" ||
      record.authorityGrantId == null ||
      record.authorityGrantGeneration == null ||
      record.derSpki == null
    ) {
      return null
    }
    val resolved = try {
      platform.resolvePrivateKeyEntry(
        coordinate.homeId,
        coordinate.realmId,
        record.authorityGrantId,
        record.authorityGrantGeneration,
      )
    } catch (_: Exception) {
      writeRecord(
        paths,
        Record.quarantined(coordinate, "authority_key_unavailable"),
      )
      return null
    }
    val derSpki = resolved.certificate.publicKey.encoded
    // Both the stored key bytes and the stored fingerprint must match the loaded key; any
    // difference quarantines the coordinate.
    if (!MessageDigest.isEqual(derSpki, record.derSpki) ||
      !MessageDigest.isEqual(sha256(derSpki), record.fingerprint)
    ) {
      writeRecord(
        paths,
        Record.quarantined(coordinate, "authority_key_mismatch"),
      )
      return null
    }
    return Resolved(
      entry = resolved,
      derSpki = derSpki.copyOf(),
      fingerprint = sha256(derSpki),
      authorityGrantId = record.authorityGrantId,
      authorityGrantGeneration = record.authorityGrantGeneration,
    )
  }

  /**
   * The MAC covers the canonical payload bytes, the same bytes readRecord recomputes, and the
   * whole canonical root must fit the 1..16384 byte read limit. Data is synced before the rename
   * so the record never becomes visible with unwritten contents. The result is atomicRename's
   * result, and any exception gives false.
   */
  private fun writeRecord(paths: Paths, record: Record): Boolean {
    return try {
      val payload = record.toJson()
      val payloadBytes = PossessionKeys.canonicalJsonBytes(payload)
      val mac = platform.hmacSha256(paths.guardAlias, payloadBytes)
      val root = JSONObject()
        .put("mac", encodeBase64Url(mac))
        .put("payload", payload)
      val bytes = PossessionKeys.canonicalJsonBytes(root)
      require(bytes.size in 1..16_384)
      // The name starts with "." plus the record name and ends in ".tmp", the pattern
      // deleteStaleTempFiles removes if a write stops before the rename.
      val temporary = File(
        paths.directory,
        ".${paths.record.name}.${System.nanoTime()}.tmp",
      )
      FileOutputStream(temporary).use { output ->
        output.write(bytes)
        output.fd.sync()
      }
      platform.atomicRename(temporary, paths.record)
    } catch (_: Exception) {
      false
    }
  }

  private class AndroidPlatform(
    private val context: Context,
  ) : Platform {
    /**
     * Loads the HMAC-SHA256 key for the alias from AndroidKeyStore, generating it on first use, so
     * the first write for a coordinate creates its guard key.
     */
    private fun secretKey(alias: String): SecretKey {
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      return keyStore.getKey(alias, null) as? SecretKey ?: KeyGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        .also { generator ->
          generator.init(
            KeyGenParameterSpec.Builder(
              alias,
              KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
              .setDigests(KeyProperties.DIGEST_SHA256)
              .build(),
          )
        }
        .generateKey()
    }

    override val filesDirectory: File
      get() = context.filesDir

    override fun hmacSha256(alias: String, value: ByteArray): ByteArray {
      return Mac.getInstance("HmacSHA256").run {
        init(secretKey(alias))
        doFinal(value)
      }
    }

    /**
     * Os.rename replaces an existing target. The parent directory is then fsynced so the rename
     * itself is durable, and a failed sync reports false even though the rename has happened.
     */
    override fun atomicRename(temporary: File, target: File): Boolean {
      return try {
        Os.rename(temporary.absolutePath, target.absolutePath)
        fsyncDirectory(
          checkNotNull(target.parentFile) { "authority index target has no parent" },
        )
      } catch (_: Exception) {
        false
      }
    }

    /**
     * Opens the directory read-only and fsyncs its descriptor, closing it even when fsync throws;
     * any error yields false.
     */
    override fun fsyncDirectory(directory: File): Boolean {
      return try {
        val descriptor = Os.open(
          directory.absolutePath,
          OsConstants.O_RDONLY,
          0,
        )
        try {
          Os.fsync(descriptor)
        } finally {
          Os.close(descriptor)
        }
        true
      } catch (_: Exception) {
        false
      }
    }

    override fun resolvePrivateKeyEntry(
      homeId: String,
      realmId: String,
      grantId: String,
      generation: String,
    ): KeyStore.PrivateKeyEntry {
      return PossessionKeys.loadGovernanceKey(
        homeId,
        realmId,
        grantId,
        generation,
      )
    }
  }

  private data class Paths(
    val directory: File,
    val lock: File,
    val record: File,
    val guardAlias: String,
  )

  private data class Coordinate(
    val homeId: String,
    val realmId: String,
    val recoveryGeneration: String,
    val selectedHead: String,
  ) {
    companion object {
      /**
       * Example: recovery "0" is accepted but "00" is not, and head must decode to exactly 32
       * bytes of canonical base64url, which is 43 characters.
       */
      fun create(
        home: String,
        realm: String,
        recovery: String,
        head: String,
      ): Coordinate? {
        if (
          !homeIdPattern.matches(home) ||
          !realmIdPattern.matches(realm) ||
          !isCanonicalU64(recovery) ||
          !isBase64UrlDigest(head)
        ) {
          return null
        }
        return Coordinate(
          home,
          realm,
          recovery,
          head,
        )
      }
    }
  }

  /**
   * One stored record. Active records carry grant, key and fingerprint; quarantined records carry
   * only a reason.
   */
  private data class Record(
    val state: String,
    val coordinate: Coordinate,
    val authorityGrantId: String?,
    val authorityGrantGeneration: String?,
    val derSpki: ByteArray?,
    val fingerprint: ByteArray?,
    val reason: String?,
  ) {
    /**
     * Emits exactly the keys in activeFieldNames or quarantinedFieldNames, which parse requires
     * when reading back.
     */
    fun toJson(): JSONObject {
      val record = JSONObject()
        .put("version", 1)
        .put("state", state)
        .put("homeId", coordinate.homeId)
        .put("authorityRealmId", coordinate.realmId)
        .put("recoveryGenerationU64", coordinate.recoveryGeneration)
        .put("selectedHeadBase64Url", coordinate.selectedHead)
      if (state == "active") {
        record
          .put("authorityGrantId", authorityGrantId)
          .put(
            "authorityGrantGeneration",
            authorityGrantGeneration,
          )
          .put("derSpkiBase64Url", encodeBase64Url(derSpki!!))
          .put("fingerprintBase64Url", encodeBase64Url(fingerprint!!))
      } else {
        record.put("reason", reason)
      }
      return record
    }

    companion object {
      /**
       * Copies the key bytes so later changes to the caller's array cannot alter the record, and
       * computes the fingerprint from them.
       */
      fun active(
        coordinate: Coordinate,
        grant: String,
        generation: String,
        der: ByteArray,
      ) = Record(
        state = "active",
        coordinate = coordinate,
        authorityGrantId = grant,
        authorityGrantGeneration = generation,
        derSpki = der.copyOf(),
        fingerprint = sha256(der),
        reason = null,
      )

      fun quarantined(coordinate: Coordinate, reason: String) = Record(
        state = "quarantined",
        coordinate = coordinate,
        authorityGrantId = null,
        authorityGrantGeneration = null,
        derSpki = null,
        fingerprint = null,
        reason = reason,
      )

      /**
       * Every coordinate field in the file must equal the expected coordinate. The active and
       * quarantined branches each require their exact key set, and active records must have a
       * fingerprint equal to the SHA-256 of their key. Any violation throws, and readRecord turns
       * that into null.
       */
      fun parse(
        value: JSONObject,
        expected: Coordinate,
      ): Record {
        require(
          value.getInt("version") == 1 &&
            value.getString("homeId") == expected.homeId &&
            value.getString("authorityRealmId") == expected.realmId &&
            value.getString("recoveryGenerationU64") == expected.recoveryGeneration &&
            value.getString("selectedHeadBase64Url") == expected.selectedHead,
        )
        return when (value.getString("state")) {
          "active" -> {
            require(
              value.keys().asSequence().toSet() ==
                activeFieldNames,
            )
            val authorityGrantId = value.getString("authorityGrantId")
            require(grantIdPattern.matches(authorityGrantId))
            val authorityGrantGeneration = value.getString("authorityGrantGeneration")
            require(isPositiveU64Text(authorityGrantGeneration))
            val derSpki = decodeBase64UrlExact(
              value.getString("derSpkiBase64Url"),
              91,
            )
            val fingerprint = decodeBase64UrlExact(
              value.getString("fingerprintBase64Url"),
              32,
            )
            require(MessageDigest.isEqual(fingerprint, sha256(derSpki)))
            Record(
              state = "active",
              coordinate = expected,
              authorityGrantId = authorityGrantId,
              authorityGrantGeneration = authorityGrantGeneration,
              derSpki = derSpki,
              fingerprint = fingerprint,
              reason = null,
            )
          }
          "quarantined" -> {
            require(
              value.keys().asSequence().toSet() ==
                quarantinedFieldNames,
            )
            val reason = value.getString("reason")
            require(Regex("^[a-z0-9_]{1,64}$").matches(reason))
            quarantined(expected, reason)
          }
          else -> throw IllegalStateException("invalid authority index state")
        }
      }
    }

    /**
     * Byte arrays are compared by content in constant time instead of by reference, so an equal
     * record read from disk matches the one built in verifyAuthorityGrant.
     */
    override fun equals(other: Any?): Boolean {
      return other is Record &&
        state == other.state &&
        coordinate == other.coordinate &&
        authorityGrantId == other.authorityGrantId &&
        authorityGrantGeneration == other.authorityGrantGeneration &&
        (derSpki == null && other.derSpki == null ||
          derSpki != null && other.derSpki != null &&
          MessageDigest.isEqual(derSpki, other.derSpki)) &&
        (fingerprint == null && other.fingerprint == null ||
          fingerprint != null && other.fingerprint != null &&
          MessageDigest.isEqual(fingerprint, other.fingerprint)) &&
        reason == other.reason
    }

    /**
     * Hashing only the coordinate stays consistent with equals, since equal records share a
     * coordinate.
     */
    override fun hashCode(): Int = coordinate.hashCode()
  }

  companion object {
    private val homeIdPattern = Regex("^home_[0-9a-f]{64}$")
    private val realmIdPattern = Regex("^realm_[0-9a-f]{64}$")
    private val grantIdPattern = Regex("^grant_[0-9a-f]{64}$")
    /**
     * Largest unsigned 64-bit value, 2^64 - 1.
     */
    private val maxUnsigned64 = BigInteger("18446744073709551615")
    private val activeFieldNames = setOf(
      "version",
      "state",
      "homeId",
      "authorityRealmId",
      "recoveryGenerationU64",
      "selectedHeadBase64Url",
      "authorityGrantId",
      "authorityGrantGeneration",
      "derSpkiBase64Url",
      "fingerprintBase64Url",
    )
    private val quarantinedFieldNames = setOf(
      "version",
      "state",
      "homeId",
      "authorityRealmId",
      "recoveryGenerationU64",
      "selectedHeadBase64Url",
      "reason",
    )

    private fun encodeBase64Url(value: ByteArray): String {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    }

    /**
     * Accepts only unpadded base64url characters, then requires the exact byte count and that
     * re-encoding reproduces the input, which rejects non-canonical trailing bits.
     */
    private fun decodeBase64UrlExact(value: String, expectedSize: Int): ByteArray {
      require(Regex("^[A-Za-z0-9_-]+$").matches(value))
      val decoded = Base64.getUrlDecoder().decode(value)
      require(decoded.size == expectedSize && encodeBase64Url(decoded) == value)
      return decoded
    }

    private fun isBase64UrlDigest(value: String): Boolean {
      return try {
        decodeBase64UrlExact(value, 32)
        true
      } catch (_: Exception) {
        false
      }
    }

    /**
     * The regex allows up to 20 digits without leading zeros, and the BigInteger bound rejects
     * 20-digit values above the limit, such as 18446744073709551616.
     */
    private fun isCanonicalU64(value: String): Boolean {
      return Regex("^(0|[1-9][0-9]{0,19})$").matches(value) &&
        value.toBigIntegerOrNull()?.let { it <= maxUnsigned64 } == true
    }

    /**
     * Same bounds as isCanonicalU64, except that "0" is excluded.
     */
    private fun isPositiveU64Text(value: String): Boolean {
      return Regex("^[1-9][0-9]{0,19}$").matches(value) &&
        value.toBigIntegerOrNull()?.let { it <= maxUnsigned64 } == true
    }

    private fun sha256(value: ByteArray): ByteArray =
      MessageDigest.getInstance("SHA-256").digest(value)

    /**
     * 64 lowercase hex characters, used as the file and alias key.
     */
    private fun sha256Hex(value: String): String =
      sha256(value.toByteArray(Charsets.UTF_8)).joinToString(separator = "") {
        "%02x".format(it)
      }
  }
}
