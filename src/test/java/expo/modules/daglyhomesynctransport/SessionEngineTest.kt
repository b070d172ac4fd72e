/*
 * Runs SessionEngine's dialer and listener handshake over loopback connections from
 * EphemeralTlsTransport. Both devices share one home and realm, and each has a grant with
 * application and recipient keys from PossessionKeys. The tests check that the two halves agree on
 * the route and connection binding digests, and that a wrong secret or wrong peer key makes the
 * handshake fail. A last test drives HandshakeSession directly, to show that a listener refuses a
 * dialer message that answers a different listener's hello.
 */
package expo.modules.daglyhomesynctransport

import ble.session.PossessionKeys
import example.Host
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionEngineTest {
  /**
   * What a device holds: its grant coordinate, its private keys, and the public encodings its peer
   * is given.
   */
  private class Device(val grant: SessionEngine.GrantCoordinate, val keys: SessionEngine.LocalKeys, val public: SessionEngine.PeerKeys)

  private val host = Host.start()
  private val homeId = randomId("home")
  private val realmId = randomId("realm")
  private val dialer = device()
  private val listener = device()
  private val secret = Random.nextBytes(32)
  /**
   * One hello, shared by both sides of every handshake in this instance, as canonical JSON bytes.
   */
  private val hello = PossessionKeys.canonicalJsonBytes(
    JSONObject().put("capability", "tcp").put("generation", "1").put("nonce", base64Url(Random.nextBytes(32)))
      .put("protocol_major", "1").put("token", base64Url(Random.nextBytes(32))),
  )

  @After
  fun tearDown() = host.destroy()

  /**
   * Each device gets a new grant id at generation "1", so its possession keys are new under their
   * handles.
   */
  private fun device(): Device {
    val grant = SessionEngine.GrantCoordinate(randomId("grant"), "1")
    val application = possessionKey(homeId, realmId, grant.grantId, "application_signing", "DHS-APPLICATION-SIGNING-P256-1")
    val recipient = possessionKey(homeId, realmId, grant.grantId, "recipient", RECIPIENT_SUITE)
    return Device(
      grant,
      SessionEngine.LocalKeys(application.privateKey, RECIPIENT_SUITE, recipient.privateKey, recipient.certificate.publicKey),
      SessionEngine.PeerKeys(application.certificate.publicKey.encoded, RECIPIENT_SUITE, recipient.certificate.publicKey.encoded),
    )
  }

  // The dialer dials the listener on loopback; each side runs its half of the handshake.
  private fun handshake(listenerSecret: ByteArray = secret, listenerKeysSeenByDialer: SessionEngine.PeerKeys = listener.public): Pair<Result<SessionEngine.Result>, Result<SessionEngine.Result>> {
    // Port 0 picks a free port. The backlog of one is enough for the single dial.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    // The listener half runs on its own thread, because accept() and the handshake block until the
    // dialer connects below.
    val accepted = Executors.newSingleThreadExecutor().submit<SessionEngine.Result> {
      EphemeralTlsTransport.wrapAccepted(server.accept()).let { connection ->
        connection.socket.use {
          SessionEngine().runHandshake("listener", hello, "1", listenerSecret, listener.grant, dialer.grant, listener.keys, dialer.public, connection)
        }
      }
    }
    val dialed = runCatching {
      EphemeralTlsTransport.dial(InetAddress.getLoopbackAddress(), server.localPort).let { connection ->
        connection.socket.use {
          SessionEngine().runHandshake("dialer", hello, "1", secret, dialer.grant, listener.grant, dialer.keys, listenerKeysSeenByDialer, connection)
        }
      }
    }
    return dialed to runCatching { accepted.get() }.also { server.close() }
  }

  @Test
  fun dialerAndListenerAgreeOnTheRouteAndTheConnectionBinding() {
    val (dialed, accepted) = handshake()
    assertArrayEquals(dialed.getOrThrow().routeDigest, accepted.getOrThrow().routeDigest)
    assertArrayEquals(dialed.getOrThrow().connectionBindingDigest, accepted.getOrThrow().connectionBindingDigest)
  }

  @Test
  fun aWrongSecretOrPeerKeyFailsTheHandshake() {
    val (dialed, accepted) = handshake(listenerSecret = Random.nextBytes(32))
    // With mismatched secrets, the listener's failure is named route_proof.
    assertEquals("route_proof", accepted.exceptionOrNull()?.cause?.message)
    assertTrue(dialed.isFailure)
    // Here the dialer checks against another device's keys, so its own half must fail.
    val (misled, _) = handshake(listenerKeysSeenByDialer = device().public)
    assertTrue(misled.isFailure)
  }

  // Two listeners under one secret: a dialer half that answers one's hello is refused by the other.
  @Test
  fun aListenerRefusesADialerHalfThatAnswersAnotherHello() {
    val handle = keyHandle(homeId, realmId, listener.grant.grantId, "application_signing", "DHS-APPLICATION-SIGNING-P256-1")
    val peer = JSONObject().put("recipient_descriptor", JSONObject().put("suite", RECIPIENT_SUITE).put("der_spki", base64Url(dialer.public.recipientDerSpki)))
    // The same Input serves all three sessions, which differ only in role. Both handles come from
    // the listener's application key.
    val input = HandshakeSession.Input("blelease_" + "0".repeat(64), "listener", 185, homeId, realmId, listener.grant.grantId, "1", dialer.grant.grantId, "1", "1", "head", handle, handle, JSONObject(), peer)
    val (answered, other, dialing) = listOf("listener", "listener", "dialer").map { HandshakeSession(input.copy(role = it), secret) }
    // The dialer answers the hello that answered sent, giving exactly one outbound message.
    val half = dialing.handleMessage(answered.start().outbound.single()).outbound.single()
    other.start()
    // other started with its own hello, so it answers the half with nothing, while answered
    // replies with two messages.
    assertEquals(0, other.handleMessage(half).outbound.size)
    assertEquals(2, answered.handleMessage(half).outbound.size)
  }
}
