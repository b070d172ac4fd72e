/*
 * Runs a two-party handshake between a "dialer" and a "listener" over an already connected TLS
 * socket, where both sides hold the same 32-byte secret and the same rendezvous hello. Each side
 * derives its own candidate tag and the peer's with HMAC under the secret. The dialer builds and
 * proves a route document that binds the nonces, the TLS version and cipher and both certificates,
 * and the listener re-checks every field against its own view of the connection. Each side then
 * seals a possession envelope through LocalDiscoveryCrypto and verifies the peer's, in opposite
 * orders so every write meets a read. The result holds copies of the route data plus a canonical
 * connection binding and its labeled digest, and any failed check throws through require.
 */
package expo.modules.daglyhomesynctransport

import android.util.Log
import expo.modules.daglyhomesynccrypto.LocalDiscoveryCrypto
import expo.modules.daglyhomesynctransport.EphemeralTlsTransport.LiveConnection
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject
import ble.session.JsonStructureChecker
import ble.session.PossessionKeys

class SessionEngine(
    private val random: SecureRandom = SecureRandom()
) {
    data class GrantCoordinate(
        val grantId: String,
        val generation: String
    )

    data class LocalKeys(
        val applicationPrivateKey: PrivateKey,
        val recipientSuite: String,
        val recipientPrivateKey: PrivateKey,
        val recipientPublicKey: PublicKey
    )

    data class PeerKeys(
        val applicationDerSpki: ByteArray,
        val recipientSuite: String,
        val recipientDerSpki: ByteArray
    )

    data class Result(
        val routeCanonical: ByteArray,
        val routeDigest: ByteArray,
        val candidateProofDigest: ByteArray,
        val ownCandidateTag: ByteArray,
        val peerCandidateTag: ByteArray,
        val dialerPossessionEnvelopeDigest: ByteArray,
        val listenerPossessionEnvelopeDigest: ByteArray,
        val connectionBindingCanonical: ByteArray,
        val connectionBindingDigest: ByteArray
    )

    private data class Hello(
        val generation: String,
        val nonce: String,
        val token: String
    )

    private data class Route(
        val body: JSONObject,
        val bodyCanonical: ByteArray,
        val digest: ByteArray,
        val proof: ByteArray,
        val structureCanonical: ByteArray
    )

    private fun encodeBase64(value: ByteArray): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    }

    // Only accepts the unpadded URL-safe form that re-encodes to the same text.
    private fun decodeBase64(value: String): ByteArray {
        val bytes = Base64.getUrlDecoder().decode(value)
        // A value that decodes but re-encodes differently is rejected, such as padded text ending
        // in '='. This gives every binary field a single textual form, so the canonical JSON bytes
        // stay stable.
        require(encodeBase64(bytes) == value)
        return bytes
    }

    private fun getBinaryField(value: JSONObject, name: String, size: Int): ByteArray {
        val bytes = decodeBase64(value.getString(name))
        // The decoded size is fixed per field. For example, 32 bytes must arrive as exactly 43
        // unpadded characters.
        require(bytes.size == size)
        return bytes
    }

    private fun canonicalBytes(value: JSONObject, maxLength: Int): ByteArray {
        val bytes = PossessionKeys.canonicalJsonBytes(value)
        // Empty output and output longer than the cap both fail, so each message kind has a hard
        // size bound.
        require(bytes.size in 1..maxLength)
        return bytes
    }

    private fun deriveLabelDigest(label: String, value: ByteArray): ByteArray {
        return PossessionKeys.labeledHash(label, value)
    }

    // Parses JSON that must carry exactly the given keys and already be in canonical form.
    private fun parseCanonicalJson(
        value: ByteArray,
        maxLength: Int,
        fields: Set<String>
    ): JSONObject {
        require(value.size in 1..maxLength)
        val text = String(value, Charsets.UTF_8)
        // Text flagged by JsonStructureChecker is rejected before JSONObject ever parses it.
        require(!JsonStructureChecker.INSTANCE.violatesSmallJsonLimits(text))
        val root = JSONObject(text)
        // Both parts are needed. The key set must match exactly, with nothing extra and nothing
        // missing, and re-serializing must reproduce the input byte for byte, so any byte form
        // other than what canonicalJsonBytes produces is refused.
        require(
            root.keys().asSequence().toSet() == fields &&
                canonicalBytes(root, maxLength).contentEquals(value)
        )
        return root
    }

    private fun parseHello(canonical: ByteArray): Hello {
        // A hello is capped at 185 bytes and must carry exactly the five HELLO_FIELDS.
        val hello = parseCanonicalJson(canonical, 185, HELLO_FIELDS)
        require(hello.getString("capability") == "tcp" && hello.getString("protocol_major") == "1")
        // This generation becomes Hello.generation and is later sent and checked as the route's
        // token_generation. It is separate from the secret generation.
        val generation = hello.getString("generation").also { require(isValidGeneration(it)) }
        // Nonce and token must decode to 32 bytes. Because decodeBase64 enforces a round trip, the
        // re-encoded text equals the text that was received.
        return Hello(
            generation,
            encodeBase64(getBinaryField(hello, "nonce", 32)),
            encodeBase64(getBinaryField(hello, "token", 32))
        )
    }

    private fun oppositeRole(role: String): String {
        // Any value other than "dialer" maps to "dialer". Public entry points check role before
        // reaching here.
        return when (role) {
            "dialer" -> "listener"
            else -> "dialer"
        }
    }

    private fun requireGrant(grant: GrantCoordinate) {
        // A grant id is "grant_" followed by 64 lowercase hex digits, and its generation follows
        // isValidGeneration.
        require(GRANT_ID_PATTERN.matches(grant.grantId) && isValidGeneration(grant.generation))
    }

    private fun requireKeys(localKeys: LocalKeys, peerKeys: PeerKeys) {
        // Only membership in SUPPORTED_SUITES is checked for the local suite. The peer's SPKI
        // sizes below are also checked, because those bytes come from outside.
        require(
            SUPPORTED_SUITES.contains(localKeys.recipientSuite) &&
                SUPPORTED_SUITES.contains(peerKeys.recipientSuite)
        )
        require(peerKeys.applicationDerSpki.size == 91)
        // The expected recipient SPKI size depends on the suite: 91 bytes for the P256 suite, 294
        // otherwise.
        require(
            peerKeys.recipientDerSpki.size ==
                if (peerKeys.recipientSuite == "DHS-RECIPIENT-P256-HPKE-1") 91 else 294
        )
    }

    private fun isValidGeneration(value: String): Boolean {
        // The pattern allows 1 to 20 digits with no leading zero, so "0" and "01" fail. The
        // BigInteger bound catches 20-digit values above MAX_GENERATION, such as
        // "99999999999999999999".
        return GENERATION_PATTERN.matches(value) &&
            value.toBigInteger() <= MAX_GENERATION
    }

    private fun buildTlsPeer(
        role: String,
        connection: LiveConnection
    ): JSONObject {
        // local is true when the requested role is the one this socket plays, with client mode
        // meaning dialer. On the dialer, "dialer" takes the local certificate; on the listener the
        // same call takes the peer certificate. Both ends therefore build identical tls_peers
        // objects.
        val local = role == if (connection.socket.useClientMode) "dialer" else "listener"
        return JSONObject()
            .put(
                "der_certificate",
                encodeBase64(
                    if (local) connection.localCertificateDer else connection.peerCertificateDer
                )
            )
            .put(
                "der_spki",
                encodeBase64(if (local) connection.localSpkiDer else connection.peerSpkiDer)
            )
    }

    private fun computeCandidateTag(
        candidateSecretKey: ByteArray,
        grant: GrantCoordinate,
        role: String,
        generation: String,
        helloDigest: ByteArray
    ): ByteArray {
        // The tag is an HMAC under the shared secret over a labeled hash of the canonical grant,
        // role, hello digest and secret generation, capped at 260 bytes. The dialer's local tag
        // equals the listener's remote tag only if both agree on every input.
        return PossessionKeys.hmacSha256(
            candidateSecretKey,
            deriveLabelDigest(
                "local-discovery-candidate-tag",
                canonicalBytes(
                    JSONObject()
                        .put("grant_generation", grant.generation)
                        .put("grant_id", grant.grantId)
                        .put("rendezvous_hello_digest", encodeBase64(helloDigest))
                        .put("role", role)
                        .put("secret_generation", generation),
                    260
                )
            )
        )
    }

    private fun buildHelloBody(
        hello: Hello,
        helloDigest: ByteArray,
        generation: String,
        senderTag: ByteArray,
        connection: LiveConnection,
        dialerNonceBase64Url: String
    ): JSONObject {
        // The keys set here are exactly the 11 in ROUTE_BODY_FIELDS, which the listener enforces.
        // The listener nonce and token generation come from the hello, and the dialer nonce is
        // supplied by the caller.
        return JSONObject()
            .put("candidate_sender_tag", encodeBase64(senderTag))
            .put("dialer_nonce_32_bytes", dialerNonceBase64Url)
            .put("ip_rendezvous_hello_digest", encodeBase64(helloDigest))
            .put("listener_nonce_32_bytes", hello.nonce)
            .put("local_discovery_secret_generation", generation)
            .put("negotiated_cipher", connection.negotiatedCipher)
            .put("negotiated_tls_version", connection.negotiatedVersion)
            .put("protocol_major", "1")
            .put("record_capability_offer", "DHS-IP-FRAME-1")
            .put(
                "tls_peers",
                JSONObject()
                    .put("dialer", buildTlsPeer("dialer", connection))
                    .put("listener", buildTlsPeer("listener", connection))
            )
            .put("token_generation", hello.generation)
    }

    private fun buildRoute(
        body: JSONObject,
        bodyCanonical: ByteArray,
        bodyDigest: ByteArray,
        proof: ByteArray
    ): Route {
        // structureCanonical is what goes on the wire. Its 3780-byte cap equals the listener's
        // frame limit and parse cap.
        return Route(
            body = body,
            bodyCanonical = bodyCanonical,
            digest = bodyDigest,
            proof = proof,
            structureCanonical = canonicalBytes(
                JSONObject()
                    .put("body", body)
                    .put("candidate_proof_digest", encodeBase64(proof))
                    .put("ip_candidate_route_digest", encodeBase64(bodyDigest)),
                3780
            )
        )
    }

    private fun createDialerRoute(
        hello: Hello,
        helloDigest: ByteArray,
        generation: String,
        senderTag: ByteArray,
        candidateSecretKey: ByteArray,
        connection: LiveConnection
    ): Route {
        val body = buildHelloBody(
            hello,
            helloDigest,
            generation,
            senderTag,
            connection,
            encodeBase64(ByteArray(32).also { random.nextBytes(it) })
        )
        val bodyCanonical = canonicalBytes(body, 3633)
        // The digest covers only the canonical body. The proof is the HMAC of that digest under
        // the secret, so a peer without the secret cannot produce a valid route.
        val bodyDigest = deriveLabelDigest("ip-candidate-route", bodyCanonical)
        return buildRoute(
            body,
            bodyCanonical,
            bodyDigest,
            PossessionKeys.hmacSha256(candidateSecretKey, bodyDigest)
        )
    }

    private fun parseListenerRoute(
        routeCanonical: ByteArray,
        hello: Hello,
        helloDigest: ByteArray,
        generation: String,
        expectedSenderTag: ByteArray,
        candidateSecretKey: ByteArray,
        connection: LiveConnection
    ): Route {
        // Checks run in a fixed order: outer structure, digest recomputation, proof, sender tag,
        // then field-by-field agreement. The exception message names the first failing step.
        val root = parseCanonicalJson(routeCanonical, 3780, ROUTE_FIELDS)
        val routeBody = root.getJSONObject("body")
        // The body's keys are checked here because parseCanonicalJson only checked the outer keys.
        require(routeBody.keys().asSequence().toSet() == ROUTE_BODY_FIELDS)
        val bodyCanonical = canonicalBytes(routeBody, 3633)
        val bodyDigest = deriveLabelDigest("ip-candidate-route", bodyCanonical)
        require(MessageDigest.isEqual(bodyDigest, getBinaryField(root, "ip_candidate_route_digest", 32))) {
            "route_digest"
        }
        val proof = getBinaryField(root, "candidate_proof_digest", 32)
        require(
            MessageDigest.isEqual(
                proof,
                PossessionKeys.hmacSha256(candidateSecretKey, bodyDigest)
            )
        ) {
            "route_proof"
        }
        // The expected tag is the listener's remote tag, computed from the peer's grant with role
        // "dialer". A route from a different grant or role fails here.
        require(MessageDigest.isEqual(expectedSenderTag, getBinaryField(routeBody, "candidate_sender_tag", 32))) {
            "candidate_tag"
        }
        verifyRoute(routeBody, hello, helloDigest, generation, connection)
        // The received wire bytes are copied, so later changes to the caller's array do not reach
        // the Route.
        return Route(routeBody, bodyCanonical, bodyDigest, proof, routeCanonical.copyOf())
    }

    private fun verifyRoute(
        candidate: JSONObject,
        hello: Hello,
        helloDigest: ByteArray,
        generation: String,
        connection: LiveConnection
    ) {
        require(
            candidate.getString("protocol_major") == "1" &&
                candidate.getString("record_capability_offer") == "DHS-IP-FRAME-1"
        ) {
            "route_profile"
        }
        // The route must echo the hello this listener parsed, which ties it to the same
        // rendezvous.
        require(
            candidate.getString("token_generation") == hello.generation &&
                candidate.getString("listener_nonce_32_bytes") == hello.nonce
        ) {
            "route_hello"
        }
        require(
            MessageDigest.isEqual(
                getBinaryField(candidate, "ip_rendezvous_hello_digest", 32),
                helloDigest
            )
        ) {
            "route_hello_digest"
        }
        require(candidate.getString("local_discovery_secret_generation") == generation) {
            "route_secret_generation"
        }
        // The failure message carries both the claimed and the actual version and cipher to make
        // mismatches visible.
        require(
            candidate.getString("negotiated_tls_version") == connection.negotiatedVersion &&
                candidate.getString("negotiated_cipher") == connection.negotiatedCipher
        ) {
            "route_tls_${candidate.optString("negotiated_tls_version")}_${candidate.optString("negotiated_cipher")}_expected_${connection.negotiatedVersion}_${connection.negotiatedCipher}"
        }
        // The dialer nonce cannot be compared with anything here. Decoding it only enforces that
        // it is 32 bytes of canonical base64.
        getBinaryField(candidate, "dialer_nonce_32_bytes", 32)
        val peers = candidate.getJSONObject("tls_peers")
        require(peers.keys().asSequence().toSet() == setOf("dialer", "listener"))
        listOf("dialer", "listener").forEach { role ->
            val peer = peers.getJSONObject(role)
            require(peer.keys().asSequence().toSet() == PEER_FIELDS)
            // Each certificate and SPKI must match what this end sees on the live TLS socket,
            // using the same role mapping as buildTlsPeer.
            val expected = buildTlsPeer(role, connection)
            require(
                peer.getString("der_certificate") ==
                    expected.getString("der_certificate") &&
                    peer.getString("der_spki") == expected.getString("der_spki")
            ) {
                "route_peer_$role"
            }
        }
    }

    private fun buildEnvelopeParams(
        routeDigest: ByteArray,
        generation: String,
        senderRole: String,
        senderTag: ByteArray,
        recipientTag: ByteArray
    ): LocalDiscoveryCrypto.ExpectedRoute {
        // Seal and verify must build identical parameters. For example, the listener seals with
        // ("listener", its local tag, its remote tag), and the dialer verifies with ("listener",
        // its remote tag, its local tag), which are the same values.
        return LocalDiscoveryCrypto.ExpectedRoute(
            "ip",
            encodeBase64(routeDigest),
            encodeBase64(routeDigest),
            generation,
            senderRole,
            oppositeRole(senderRole),
            encodeBase64(senderTag),
            encodeBase64(recipientTag)
        )
    }

    private fun buildResult(
        route: Route,
        localTag: ByteArray,
        remoteTag: ByteArray,
        dialerDigest: ByteArray,
        listenerDigest: ByteArray
    ): Result {
        // A dialer digest equal to the listener digest is refused, so the two envelopes must
        // differ.
        require(!MessageDigest.isEqual(dialerDigest, listenerDigest))
        // The binding repeats the nonces, TLS parameters, full route body, proof and both envelope
        // digests. Both sides hold the same values, so they produce the same canonical bytes and
        // digest.
        val binding = JSONObject()
            .put("dialer_nonce_32_bytes", route.body.getString("dialer_nonce_32_bytes"))
            .put("listener_nonce_32_bytes", route.body.getString("listener_nonce_32_bytes"))
            .put(
                "transport_binding",
                JSONObject()
                    .put("kind", "tls")
                    .put("negotiated_cipher", route.body.getString("negotiated_cipher"))
                    .put(
                        "negotiated_tls_version",
                        route.body.getString("negotiated_tls_version")
                    )
                    .put(
                        "required",
                        JSONObject()
                            .put(
                                "candidate_possession_envelope_digests",
                                JSONObject()
                                    .put("dialer", encodeBase64(dialerDigest))
                                    .put("listener", encodeBase64(listenerDigest))
                            )
                            .put("candidate_proof_digest", encodeBase64(route.proof))
                            .put("ip_candidate_route", route.body)
                            .put(
                                "local_discovery_secret_generation",
                                route.body.getString("local_discovery_secret_generation")
                            )
                    )
                    .put("tls_peers", route.body.getJSONObject("tls_peers"))
            )
        // The 7311-byte cap bounds the binding, which embeds a full route body.
        val bindingCanonical = canonicalBytes(binding, 7311)
        // Every array is copied, so the Result shares no mutable storage with Route or with the
        // caller.
        return Result(
            routeCanonical = route.bodyCanonical.copyOf(),
            routeDigest = route.digest.copyOf(),
            candidateProofDigest = route.proof.copyOf(),
            ownCandidateTag = localTag.copyOf(),
            peerCandidateTag = remoteTag.copyOf(),
            dialerPossessionEnvelopeDigest = dialerDigest.copyOf(),
            listenerPossessionEnvelopeDigest = listenerDigest.copyOf(),
            connectionBindingCanonical = bindingCanonical,
            connectionBindingDigest = deriveLabelDigest("session-connection-binding", bindingCanonical)
        )
    }

    private fun logStage(stage: String) {
        // Nothing is logged unless the call runs on a thread with exactly this name.
        if (Thread.currentThread().name == "DaglyMdnsPhysicalQualification") {
            Log.i("DaglyHomeSyncMDNS", "android-pair-mdns-possession-v1=stage:$stage")
        }
    }

    // Frames carry a 4-byte big-endian length prefix followed by the payload.
    private fun readFrame(
        stream: InputStream,
        maxAllowed: Int
    ): ByteArray {
        val header = ByteArray(4)
        readFully(stream, header)
        // The length is assembled as a Long with each byte masked, so it cannot go negative. For
        // example, 00 00 01 00 gives 256, and FF FF FF FF gives 4294967295, which the range check
        // then rejects.
        val length =
            ((header[0].toLong() and 0xff) shl 24) or
                ((header[1].toLong() and 0xff) shl 16) or
                ((header[2].toLong() and 0xff) shl 8) or
                (header[3].toLong() and 0xff)
        // Zero-length frames and frames over the caller's limit are refused before any allocation,
        // which caps the buffer size.
        require(length in 1..maxAllowed.toLong())
        val value = ByteArray(length.toInt())
        readFully(stream, value)
        return value
    }

    private fun readFully(stream: InputStream, target: ByteArray) {
        var offset = 0
        while (offset < target.size) {
            // A single read may return fewer bytes than requested, so the loop continues from the
            // new offset.
            val read = stream.read(target, offset, target.size - offset)
            // End of stream (-1) or a zero-byte read fails the require instead of looping forever.
            require(read > 0)
            offset += read
        }
    }

    private fun writeFrame(stream: OutputStream, value: ByteArray) {
        stream.write(FrameEncoder.instance.frameWithLengthPrefix(value))
        // Flushing before returning lets the peer receive the frame before this side blocks on its
        // own read.
        stream.flush()
    }

    fun exchangeRouteFrame(
        role: String,
        localEnvelopeCanonical: ByteArray,
        connection: LiveConnection
    ): ByteArray {
        require(role == "dialer" || role == "listener")
        require(localEnvelopeCanonical.size in 1..16_384)
        val input = connection.socket.inputStream
        val output = connection.socket.outputStream
        // The listener writes first and the dialer reads first. If both read first, both would
        // block.
        return if (role == "listener") {
            writeFrame(output, localEnvelopeCanonical)
            readFrame(input, 16_384)
        } else {
            readFrame(input, 16_384).also { writeFrame(output, localEnvelopeCanonical) }
        }
    }

    fun exchangeEnvelope(
        role: String,
        localEnvelopeCanonical: ByteArray,
        connection: LiveConnection
    ): ByteArray {
        require(role == "dialer" || role == "listener")
        // This limit is 32768 bytes against 16384 for route frames, and the same limit applies to
        // the frame read back.
        require(localEnvelopeCanonical.size in 1..32_768)
        val input = connection.socket.inputStream
        val output = connection.socket.outputStream
        return if (role == "listener") {
            writeFrame(output, localEnvelopeCanonical)
            readFrame(input, 32_768)
        } else {
            readFrame(input, 32_768).also { writeFrame(output, localEnvelopeCanonical) }
        }
    }

    fun runHandshake(
        role: String,
        rendezvousHelloCanonical: ByteArray,
        secretGeneration: String,
        secret: ByteArray,
        localGrant: GrantCoordinate,
        peerGrant: GrantCoordinate,
        localKeys: LocalKeys,
        peerKeys: PeerKeys,
        connection: LiveConnection
    ): Result {
        // All inputs are validated before any I/O, so a bad argument fails without touching the
        // socket.
        require(role == "dialer" || role == "listener")
        require(secret.size == 32 && isValidGeneration(secretGeneration))
        requireGrant(localGrant)
        requireGrant(peerGrant)
        // Data-class equality compares both grant id and generation, so the two grants may share
        // one of them but not both.
        require(localGrant != peerGrant)
        requireKeys(localKeys, peerKeys)
        val hello = parseHello(rendezvousHelloCanonical)
        // The digest is taken over the raw canonical bytes that parseHello has just proven
        // canonical.
        val helloDigest = deriveLabelDigest("ip-rendezvous-hello", rendezvousHelloCanonical)
        // Both tags come from the same secret and hello digest. Only the grant and role differ,
        // which keeps the two tags distinct.
        val localTag = computeCandidateTag(
            secret,
            localGrant,
            role,
            secretGeneration,
            helloDigest
        )
        val remoteTag = computeCandidateTag(
            secret,
            peerGrant,
            oppositeRole(role),
            secretGeneration,
            helloDigest
        )
        val streams = connection.socket.inputStream to connection.socket.outputStream
        // Dialer order is: send route, read listener envelope, verify it, seal and send its own.
        // This mirrors the listener branch step for step, so every write meets a read.
        return if (role == "dialer") {
            logStage("dialer_route_create")
            val route = createDialerRoute(
                hello,
                helloDigest,
                secretGeneration,
                localTag,
                secret,
                connection
            )
            writeFrame(streams.second, route.structureCanonical)
            logStage("dialer_listener_envelope_read")
            // A possession envelope frame is capped at 1562 bytes in both directions.
            val listenerEnvelopeCanonical = readFrame(streams.first, 1_562)
            // One LocalDiscoveryCrypto instance, backed by the engine's SecureRandom, serves both
            // the seal and the verify on each side.
            val crypto = LocalDiscoveryCrypto(random)
            logStage("dialer_listener_envelope_open")
            // The listener envelope is verified against the dialer's own route digest and
            // decrypted with the local recipient key. Its signature is checked with the peer's
            // application SPKI.
            val listener = crypto.verifyEnvelope(
                listenerEnvelopeCanonical,
                buildEnvelopeParams(
                    route.digest,
                    secretGeneration,
                    "listener",
                    remoteTag,
                    localTag
                ),
                LocalDiscoveryCrypto.RecipientPrivateKey(
                    localKeys.recipientSuite,
                    localKeys.recipientPrivateKey,
                    localKeys.recipientPublicKey
                ),
                peerKeys.applicationDerSpki
            )
            logStage("dialer_envelope_seal")
            // The envelope is signed with the local application key and sealed to the peer's
            // recipient key.
            val dialer = crypto.seal(
                buildEnvelopeParams(route.digest, secretGeneration, "dialer", localTag, remoteTag),
                localKeys.applicationPrivateKey,
                LocalDiscoveryCrypto.RecipientPublicKey(
                    peerKeys.recipientSuite,
                    peerKeys.recipientDerSpki
                )
            )
            writeFrame(streams.second, dialer.canonicalEnvelope)
            buildResult(route, localTag, remoteTag, dialer.envelopeDigest, listener.envelopeDigest)
        } else {
            logStage("listener_route_read")
            // Listener order is: read and fully verify the route, seal and send its envelope, then
            // read and verify the dialer's envelope.
            val route = parseListenerRoute(
                readFrame(streams.first, 3780),
                hello,
                helloDigest,
                secretGeneration,
                remoteTag,
                secret,
                connection
            )
            val crypto = LocalDiscoveryCrypto(random)
            logStage("listener_envelope_seal")
            val listener = crypto.seal(
                buildEnvelopeParams(route.digest, secretGeneration, "listener", localTag, remoteTag),
                localKeys.applicationPrivateKey,
                LocalDiscoveryCrypto.RecipientPublicKey(
                    peerKeys.recipientSuite,
                    peerKeys.recipientDerSpki
                )
            )
            writeFrame(streams.second, listener.canonicalEnvelope)
            logStage("listener_dialer_envelope_read")
            val dialerEnvelopeCanonical = readFrame(streams.first, 1_562)
            val dialer = crypto.verifyEnvelope(
                dialerEnvelopeCanonical,
                buildEnvelopeParams(
                    route.digest,
                    secretGeneration,
                    "dialer",
                    remoteTag,
                    localTag
                ),
                LocalDiscoveryCrypto.RecipientPrivateKey(
                    localKeys.recipientSuite,
                    localKeys.recipientPrivateKey,
                    localKeys.recipientPublicKey
                ),
                peerKeys.applicationDerSpki
            )
            buildResult(route, localTag, remoteTag, dialer.envelopeDigest, listener.envelopeDigest)
        }
    }

    companion object {
        /**
         * A grant id is a fixed "grant_" prefix followed by exactly 64 lowercase hex digits.
         */
        private val GRANT_ID_PATTERN = Regex("^grant_[0-9a-f]{64}$")
        /**
         * One to twenty decimal digits with no leading zero. The numeric upper bound is enforced
         * separately through MAX_GENERATION.
         */
        private val GENERATION_PATTERN = Regex("^[1-9][0-9]{0,19}$")
        private val MAX_GENERATION = BigInteger("18446744073709551615")
        private val SUPPORTED_SUITES = setOf(
            "DHS-RECIPIENT-P256-HPKE-1",
            "DHS-RECIPIENT-RSA-OAEP-1"
        )
        private val HELLO_FIELDS = setOf(
            "capability",
            "generation",
            "nonce",
            "protocol_major",
            "token"
        )
        private val ROUTE_FIELDS = setOf(
            "body",
            "candidate_proof_digest",
            "ip_candidate_route_digest"
        )
        /**
         * These 11 keys must match the keys buildHelloBody writes, or the listener rejects every
         * dialer route.
         */
        private val ROUTE_BODY_FIELDS = setOf(
            "candidate_sender_tag",
            "dialer_nonce_32_bytes",
            "ip_rendezvous_hello_digest",
            "listener_nonce_32_bytes",
            "local_discovery_secret_generation",
            "negotiated_cipher",
            "negotiated_tls_version",
            "protocol_major",
            "record_capability_offer",
            "tls_peers",
            "token_generation"
        )
        private val PEER_FIELDS = setOf("der_certificate", "der_spki")
    }
}
