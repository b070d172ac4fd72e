/*
 * Lets a caller drive an offline join over local Wi-Fi through JSON method calls, with one side
 * acting as listener and the other as dialer. The listener advertises a DNS-SD service whose TXT
 * attributes bind a rendezvous id, its TLS key digest, the transcript digest and the expiry, then
 * accepts one pinned TLS peer. The dialer discovers that exact advertisement, checks every
 * attribute against a descriptor and dials with a pinned TLS connection. handleRequest strictly
 * parses each call, filters replays by request id and digest, routes it to a handler and caches
 * final outcomes. Sessions live in a shared map guarded by `lock`, each with its own monitor for
 * socket work, and are closed on expiry, on close calls or by closeAllSessions.
 */
package expo.modules.daglyhomesynctransport

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FilterInputStream
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import ble.session.EphemeralIdentity
import ble.session.PossessionKeys

/**
 * `context` may return null, and every runtime check then fails. `foreground` gates prepare and
 * establish through ensureRuntime. `now` is the clock behind every expiry, deadline and timeout
 * computation, so every comparison uses the same Unix-millisecond source.
 */
internal class HomeJoinC25Bridge(
  private val context: () -> Context?,
  private val foreground: () -> Boolean = { true },
  private val now: () -> Long = System::currentTimeMillis,
) {
  // `monitor` serialises socket I/O and teardown for one session. `expiry` is in Unix
  // milliseconds. `connection` is null for a listener until its peer is accepted, and it is set
  // back to null on close.
  private sealed class BridgeSession {
    val monitor = Any()
    abstract val id: String
    abstract val digest: String
    abstract val expiry: Long
    abstract var connection: EphemeralTlsTransport.LiveConnection?
  }

  // Registered only after dialPinned returns, so its connection is present from the start and is
  // cleared only by closeSession.
  private data class Dialer(
    override val id: String,
    override val digest: String,
    override val expiry: Long,
    override var connection: EphemeralTlsTransport.LiveConnection?,
  ) : BridgeSession()

  // Owns everything closeSession must release: the NSD registration, the listening socket and the
  // multicast lock. `peerSpkiDigest` is the SHA-256 of the joiner transport SPKI taken from the
  // transcript, and it is zero-filled on close. `pending` holds at most one received request until
  // it is answered.
  private data class Listener(
    override val id: String,
    override val digest: String,
    override val expiry: Long,
    override var connection: EphemeralTlsTransport.LiveConnection?,
    val identity: EphemeralIdentity.Identity,
    val peerSpkiDigest: ByteArray,
    val manager: NsdManager,
    val registration: NsdManager.RegistrationListener,
    val server: ServerSocket,
    val multicast: WifiManager.MulticastLock,
    val endpoint: JSONObject,
    var pending: Pending?,
  ) : BridgeSession()

  // Created by acceptRequest. `id` is the server exchange id returned to the caller. `carrierId`
  // is the request_id read from the frame. `exact` holds the received bytes and is zero-filled
  // after respond or close.
  private data class Pending(
    val id: String,
    val carrierId: String,
    val exact: ByteArray,
  )

  // Stores the canonical digest of method plus raw request text, together with the exact response
  // string returned for it.
  private data class Replay(
    val digest: String,
    val outcome: String,
  )

  // Raised when a frame or peer does not arrive before the deadline. handleRequest turns it into a
  // retryable response. The session stays open unless the timeout left its stream out of step (a
  // request sent without its reply, or a frame read in part); then it is closed before the raise.
  private class ResponseTimeoutException : Exception()

  // Guards sessions, replayCache, equivocatedIds, requestDigests, scheduledExpiries, pendingCount
  // and generation. No socket I/O happens while it is held.
  private val lock = Any()
  private val sessions = mutableMapOf<String, BridgeSession>()
  // mutableMapOf keeps insertion order, so keys.first() is the oldest entry. This makes the
  // 128-entry trim in handleRequest drop the earliest cached outcome first.
  private val replayCache = mutableMapOf<String, Replay>()
  // Holds request ids seen with two different digests. Every later request with such an id is
  // refused until closeAllSessions clears the set.
  private val equivocatedIds = mutableSetOf<String>()
  // Holds requests that are admitted but not yet finished, keyed by id. This lets a concurrent
  // duplicate be told apart from a finished one.
  private val requestDigests = mutableMapOf<String, String>()
  // Maps each session to its expiry task, so closeSession can cancel the task and a later schedule
  // can replace it.
  private val scheduledExpiries = mutableMapOf<String, ScheduledFuture<*>>()
  // A single daemon thread runs expiry closes one after another and does not keep the process
  // alive.
  private val scheduler =
    Executors.newSingleThreadScheduledExecutor { runnable ->
      Thread(runnable, "dagly-c25-expiry").apply { isDaemon = true }
    }
  // Counts slots reserved by prepare or establish that have not yet been registered or released.
  // Together with sessions it enforces the cap in reservePendingSlot.
  private var pendingCount = 0
  // Bumped by closeAllSessions. registerSession and the caching step compare against a snapshot of
  // it, so work that started before a reset can neither register a session nor store an outcome.
  private var generation = 0L

  // Runs the pipeline in this order: parse and validate, digest the raw call, sweep expired
  // sessions, check for a replay, route the call, then cache the result. Every path returns a
  // canonical JSON string. Failures become error responses rather than thrown exceptions, except
  // that a timeout on exchange or accept becomes a retryable response.
  @Suppress("ReturnCount", "TooGenericExceptionCaught")
  fun handleRequest(
    method: String,
    requestJson: String,
  ): String {
    // Only establish gets a stage tracker. Every other method passes null through to routeMethod.
    val connectionTracker =
      if (method == "establishOfflineHomeJoinC25WifiSessionAsync") {
        ConnectionStageTracker()
      } else {
        null
      }
    val request =
      try {
        if (connectionTracker == null) {
          parseRequest(method, requestJson)
        } else {
          connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.BRIDGE_PARSE) {
            // A null parse is turned into an exception so the tracker's BRIDGE_PARSE stage sees a
            // failure. The catch below reports it once and maps it to malformed_payload.
            parseRequest(method, requestJson) ?: error("closed bridge parse refusal")
          }
        }
      } catch (_: Exception) {
        connectionTracker?.reportFailedOnce()
        null
      }
    if (request == null) {
      // A malformed call has no trusted fields, so the error is built from an empty object rather
      // than the raw input.
      return errorResponse(method, JSONObject(), "malformed_payload")
    }
    val requestId = request.getString("requestId")
    // Hashes the method name, a NUL separator and the raw request text. Any byte difference in the
    // text gives a different digest, and that difference is what marks equivocation below.
    val canonicalDigest =
      sha256(
        "$method\u0000$requestJson"
          .toByteArray(Charsets.UTF_8),
      ).toHex()
    // Expired ids are listed under the lock but closed outside it, because closeSession takes the
    // lock itself and then the session monitor.
    val expired =
      synchronized(lock) {
        listExpiredSessionIds()
      }
    expired.forEach(::closeSession)
    // Generation at admission; the outcome is cached only if no reset happened meanwhile.
    var requestGeneration = 0L
    val replayed =
      synchronized(lock) {
        // These returns leave handleRequest directly from inside the inline synchronized block, so
        // the lock is released as they exit.
        if (requestId in equivocatedIds) {
          return errorResponse(method, request, "replay_equivocation")
        }
        // The same request id with different bytes is treated as equivocation.
        replayCache[requestId]?.let {
          if (it.digest == canonicalDigest) {
            return it.outcome
          }
          equivocatedIds.add(requestId)
          return@synchronized true
        }
        // An identical copy of a request that is still running gets operation_failed. This answer
        // returns early and is never cached, so the first run's outcome stays authoritative.
        requestDigests[requestId]?.let {
          if (it == canonicalDigest) {
            return errorResponse(method, request, "operation_failed")
          }
          equivocatedIds.add(requestId)
          return@synchronized true
        }
        // Marks the request as in flight and snapshots the generation before any work starts.
        requestDigests[requestId] = canonicalDigest
        requestGeneration = generation
        false
      }
    // On equivocation, the session named by the conflicting request is also closed when its id is
    // well formed. Prepare and establish calls carry no such field, so optString yields an empty
    // string, which fails the pattern and closes nothing.
    if (replayed) {
      request
        .optString("postPossessionSessionId")
        .takeIf(sessionIdPattern::matches)
        ?.let(::closeSession)
      return errorResponse(method, request, "replay_equivocation")
    }
    // A ResponseTimeoutException becomes a retryable answer and leaves the session as the handler
    // left it. Any other exception closes the targeted session and answers operation_failed.
    val response =
      try {
        routeMethod(method, request, requestGeneration, connectionTracker)
      } catch (_: ResponseTimeoutException) {
        fallbackResponse(method, request)
      } catch (_: Exception) {
        connectionTracker?.reportFailedOnce()
        request
          .optString("postPossessionSessionId")
          .takeIf(sessionIdPattern::matches)
          ?.let(::closeSession)
        errorResponse(method, request, "operation_failed")
      }
    synchronized(lock) {
      // The outcome is stored only if no reset happened and this request still owns its in-flight
      // entry. Retryable answers are not cached, and their in-flight entry is removed, so the same
      // id and bytes can be sent again and will run afresh.
      if (generation == requestGeneration && requestDigests[requestId] == canonicalDigest) {
        requestDigests.remove(requestId)
        val retryable = runCatching { JSONObject(response) }.getOrNull()?.optString("status") == "retryable"
        if (!retryable) {
          replayCache[requestId] = Replay(canonicalDigest, response)
          // For example, with 129 entries the earliest-inserted id is removed, leaving 128.
          while (replayCache.size > 128) replayCache.remove(replayCache.keys.first())
        }
      }
    }
    return response
  }

  // Bumping the generation makes any prepare or establish still in progress fail in
  // registerSession. Those calls then release their own slots in their catch blocks, so
  // pendingCount is not reset here. Sessions are closed after the lock is released.
  fun closeAllSessions() {
    val ids =
      synchronized(lock) {
        sessions.keys.toList().also {
          generation += 1
          replayCache.clear()
          equivocatedIds.clear()
          requestDigests.clear()
        }
      }
    ids.forEach(::closeSession)
  }

  // Closes every session first, so no expiry task is still needed when the scheduler is stopped.
  fun shutdown() {
    closeAllSessions()
    scheduler.shutdownNow()
  }

  // handleRequest creates a tracker exactly for establish, so requireNotNull holds on that branch.
  private fun routeMethod(method: String, request: JSONObject, generation: Long, connectionTracker: ConnectionStageTracker?): String =
    when (method) {
      "prepareOfflineHomeJoinC25WifiListenerAsync" -> prepareListener(request, generation)
      "establishOfflineHomeJoinC25WifiSessionAsync" ->
        establishSession(
          request,
          generation,
          requireNotNull(connectionTracker),
        )
      "exchangeOfflineHomeJoinC25WifiAsync" -> exchangeRequest(request)
      "respondOfflineHomeJoinC25WifiRequestAsync" -> respondRequest(request)
      "acceptOfflineHomeJoinC25WifiRequestAsync" -> acceptRequest(request)
      "closeOfflineHomeJoinC25WifiSessionAsync" -> closeRequest(request)
      else -> errorResponse(method, request, "unsupported_platform")
    }

  // Any failure yields null. The request must have exactly the expected key set, version must be
  // the integer 1, and requestId must equal the hash that computeRequestId derives from the rest
  // of the body.
  @Suppress("TooGenericExceptionCaught")
  private fun parseRequest(
    method: String,
    requestJson: String,
  ): JSONObject? =
    runCatching {
      val requestBytes = requestJson.toByteArray(Charsets.UTF_8)
      // The size is checked on the UTF-8 bytes before any JSON decoding happens.
      require(ValueRanges.instance.isValidRequestSize(requestBytes.size))
      val request = decodeJsonPayload(requestBytes)
      val expectedKeys =
        when (method) {
          "prepareOfflineHomeJoinC25WifiListenerAsync" -> prepareKeys
          "establishOfflineHomeJoinC25WifiSessionAsync" ->
            establishKeys
          "exchangeOfflineHomeJoinC25WifiAsync" -> {
            setOf(
              "version",
              "requestId",
              "postPossessionSessionId",
              "carrierRequestId",
              "possessionTranscriptDigestBase64Url",
              "deadlineAtUnixMs",
              "exactRequestBase64Url",
            )
          }
          "respondOfflineHomeJoinC25WifiRequestAsync" -> {
            setOf(
              "version",
              "requestId",
              "postPossessionSessionId",
              "possessionTranscriptDigestBase64Url",
              "serverExchangeId",
              "carrierRequestId",
              "exactResponseBase64Url",
              "deadlineAtUnixMs",
            )
          }
          "acceptOfflineHomeJoinC25WifiRequestAsync" -> {
            setOf(
              "version",
              "requestId",
              "postPossessionSessionId",
              "possessionTranscriptDigestBase64Url",
              "deadlineAtUnixMs",
            )
          }
          "closeOfflineHomeJoinC25WifiSessionAsync" -> {
            setOf(
              "version",
              "requestId",
              "postPossessionSessionId",
              "possessionTranscriptDigestBase64Url",
            )
          }
          else -> error("method")
        }
      // Set equality rejects both missing and extra keys.
      require(request.keySetOf() == expectedKeys)
      require(request.opt("version") == 1)
      require(requestIdPattern.matches(request.getString("requestId")))
      // Binds the id to the content: changing any other field changes the required requestId.
      require(request.getString("requestId") == computeRequestId(method, request))
      // Prepare and establish carry the full transcript. Here its parts are only checked for size
      // after base64url decoding; parseTranscript verifies them later.
      if (method == "prepareOfflineHomeJoinC25WifiListenerAsync" || method == "establishOfflineHomeJoinC25WifiSessionAsync") {
        require(isValidTranscriptDigest(request.getString("possessionTranscriptDigestBase64Url")))
        // Only prepare carries its own expiry. Establish takes its expiry from the endpoint
        // descriptor.
        if (method == "prepareOfflineHomeJoinC25WifiListenerAsync") require(request.getLong("expiresAtUnixMs") > 0L)
        require(ValueRanges.instance.isValidTranscriptMessageSize(request.getString("exactJoinRequestBase64Url").decodeBase64Url().size))
        require(ValueRanges.instance.isValidTranscriptMessageSize(request.getString("exactPossessionChallengeBase64Url").decodeBase64Url().size))
        require(ValueRanges.instance.isValidTranscriptMessageSize(request.getString("exactPossessionResponseBase64Url").decodeBase64Url().size))
        if (method == "establishOfflineHomeJoinC25WifiSessionAsync") {
          // Decoded only to check the base64url alphabet, the size and canonical JSON. Its fields
          // are checked in establishSession.
          request
            .getString("exactEndpointDescriptorBase64Url")
            .decodeEndpointDescriptor(maximumBytes = 16_384)
        }
      } else {
        // The remaining methods act on an existing session and must name it with a well-formed
        // session id.
        require(sessionIdPattern.matches(request.getString("postPossessionSessionId")))
        require(isValidTranscriptDigest(request.getString("possessionTranscriptDigestBase64Url")))
        // Close is the only session method without a deadline.
        if (method != "closeOfflineHomeJoinC25WifiSessionAsync") require(request.getLong("deadlineAtUnixMs") > 0L)
        if (method == "exchangeOfflineHomeJoinC25WifiAsync" || method == "respondOfflineHomeJoinC25WifiRequestAsync") {
          require(requestIdPattern.matches(request.getString("carrierRequestId")))
        }
        if (method == "exchangeOfflineHomeJoinC25WifiAsync") {
          // Decoded only for alphabet checks. The carrier id inside is checked when the handler
          // calls decodeCarrierRequest.
          request.getString("exactRequestBase64Url").decodeBase64Url()
        }
        if (method == "respondOfflineHomeJoinC25WifiRequestAsync") {
          require(exchangeIdPattern.matches(request.getString("serverExchangeId")))
          request.getString("exactResponseBase64Url").decodeBase64Url()
        }
      }
      request
    }.getOrNull()

  // Verifies the transcript against the requested expiry, opens a server socket and registers a
  // DNS-SD service carrying TXT attributes. It waits for the registration callback, then registers
  // a Listener session and schedules its expiry. It returns the endpoint descriptor the dialing
  // side needs. Every resource acquired is released if any step fails before the session takes
  // ownership.
  @Suppress("ReturnCount")
  private fun prepareListener(
    request: JSONObject,
    generation: Long,
  ): String {
    ensureRuntime()
    val transcript = parseTranscript(request, request.getLong("expiresAtUnixMs"))
    val context = this.context() ?: error("context")
    val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: error("nsd")
    val wifi =
      context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: error("wifi")
    val identity = EphemeralIdentity.generateIdentity()
    // Port 0 picks a free ephemeral port, and a backlog of 1 suits the single expected peer.
    val server = ServerSocket(0, 1)
    val sessionId = "c25session_${randomToken(32)}"
    val serviceInstanceName = "dagly-c25-${randomToken(16)}"
    val rendezvousId = "c25rendezvous_${randomToken(32)}"
    // The registration callbacks run on another thread, so their results are passed back through
    // atomics and a latch.
    val actualName = AtomicReference<String>(serviceInstanceName)
    val registered = AtomicBoolean(false)
    val latch = CountDownLatch(1)
    val registrationListener =
      object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
          actualName.set(serviceInfo.serviceName)
          registered.set(true)
          latch.countDown()
        }

        // Failure counts the latch down without setting `registered`, so the require below fails
        // immediately instead of waiting out the full timeout.
        override fun onRegistrationFailed(
          serviceInfo: NsdServiceInfo,
          errorCode: Int,
        ) = latch.countDown()

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit

        override fun onUnregistrationFailed(
          serviceInfo: NsdServiceInfo,
          errorCode: Int,
        ) = Unit
      }
    val multicast = wifi.createMulticastLock("dagly-c25-listener")
    // A lock that is not reference-counted is released by a single release call, however often it
    // was acquired.
    multicast.setReferenceCounted(false)
    // Tracks ownership. While `reserved` is set, the catch releases the slot. Once `transferred`
    // is set, closeSession owns all cleanup.
    var reserved = false
    var transferred = false
    try {
      reservePendingSlot()
      reserved = true
      multicast.acquire()
      // The SHA-256 of the identity's encoded public key is advertised and put in the descriptor,
      // so the dialer can pin it.
      val spkiDigest = sha256(identity.keyPair.public.encoded)
      val endpoint =
        NsdServiceInfo().apply {
          serviceName = serviceInstanceName
          serviceType = "_dagly-join-c25._tcp"
          port = server.localPort
          // Each TXT attribute mirrors a descriptor field. matchesAdvertisement on the dialing
          // side compares them one by one as UTF-8 strings.
          setAttribute("v", "1")
          setAttribute("r", rendezvousId)
          setAttribute("s", spkiDigest.toBase64Url())
          setAttribute("t", request.getString("possessionTranscriptDigestBase64Url"))
          setAttribute("x", request.getLong("expiresAtUnixMs").toString())
        }
      manager.registerService(endpoint, NsdManager.PROTOCOL_DNS_SD, registrationListener)
      // Waits up to 3000 ms for a callback and requires that it reported success.
      require(latch.await(3_000, TimeUnit.MILLISECONDS) && registered.get())
      // The registered name can differ from the requested one. The name reported by the callback
      // is advertised, and it must still fit serviceInstanceNamePattern because the dialing side
      // checks it in validateEndpointDescriptor.
      require(serviceInstanceNamePattern.matches(actualName.get()))
      // Carries the advertised name, not the requested one, together with the exact values placed
      // in the TXT attributes.
      val descriptor =
        JSONObject()
          .put("schemaVersion", 1)
          .put("profile", "DHS-001-OFFLINE-HOME-JOIN-C25-WIFI-ENDPOINT-1")
          .put("serviceType", "_dagly-join-c25._tcp")
          .put("serviceInstanceName", actualName.get())
          .put("rendezvousId", rendezvousId)
          .put("listenerTlsSpkiSha256Base64Url", spkiDigest.toBase64Url())
          .put(
            "possessionTranscriptDigestBase64Url",
            request.getString("possessionTranscriptDigestBase64Url"),
          ).put("expiresAtUnixMs", request.getLong("expiresAtUnixMs"))
      registerSession(
        Listener(
          id = sessionId,
          digest = request.getString("possessionTranscriptDigestBase64Url"),
          expiry = request.getLong("expiresAtUnixMs"),
          connection = null,
          identity = identity,
          peerSpkiDigest = sha256(transcript.joinerTransportSpki),
          manager = manager,
          registration = registrationListener,
          server = server,
          multicast = multicast,
          endpoint = descriptor,
          pending = null,
        ),
        generation,
      )
      // From here the slot has been consumed by registration, so it must not be released again.
      reserved = false
      transferred = true
      // Scheduled after registration, because scheduleExpiry cancels the task if the session is
      // not in the map.
      scheduleExpiry(sessionId, request.getLong("expiresAtUnixMs"))
      return JSONObject()
        .put("version", 1)
        .put("method", "prepareOfflineHomeJoinC25WifiListenerAsync")
        .put("ok", true)
        .put("requestId", request.getString("requestId"))
        .put("postPossessionSessionId", sessionId)
        .put("state", "listening")
        .put("endpointDescriptor", descriptor)
        .toCanonicalString()
    } catch (error: Exception) {
      // After transfer, closeSession already performs the steps below. Each step is wrapped, so a
      // repeated or failing release does not replace the original error that is rethrown.
      if (transferred) closeSession(sessionId) else if (reserved) releasePendingSlot()
      runCatching { manager.unregisterService(registrationListener) }
      runCatching { server.close() }
      runCatching {
        if (multicast.isHeld) {
          multicast.release()
        }
      }
      throw error
    }
  }

  // Reserves a slot, then decodes and verifies the descriptor and the transcript. It loads the
  // grant's transport key, checks the joiner transport descriptor against it and builds a TLS
  // identity from it. It discovers exactly one matching service, then dials it pinned to the
  // advertised SPKI digest and registers a Dialer session. Each stage is reported to the tracker,
  // and on failure the slot, the session and the socket are released.
  @Suppress("ReturnCount")
  private fun establishSession(request: JSONObject, generation: Long, connectionTracker: ConnectionStageTracker): String {
    connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.RUNTIME) { ensureRuntime() }
    var connection: EphemeralTlsTransport.LiveConnection? = null
    var sessionId: String? = null
    var reserved = false
    try {
      // The slot is reserved before discovery, so attempts still in progress count toward the cap
      // of four.
      reservePendingSlot()
      reserved = true
      val descriptor =
        connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.ENDPOINT_PARSE) {
          request
            .getString("exactEndpointDescriptorBase64Url")
            .decodeEndpointDescriptor(maximumBytes = 16_384)
        }
      val transcript =
        connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.TRANSCRIPT) {
          // The transcript is verified against the expiry the descriptor carries.
          // validateEndpointDescriptor then requires that same expiry and the request's transcript
          // digest in the descriptor.
          parseTranscript(request, descriptor.getLong("expiresAtUnixMs"))
        }
      connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.ENDPOINT_BINDING) {
        validateEndpointDescriptor(
          descriptor,
          request.getString("possessionTranscriptDigestBase64Url"),
          transcript.expiresAtUnixMs,
        )
      }
      val grantKey =
        connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.INTERNAL_TRANSPORT_KEY) {
          // Loads the possession key for this grant under the given purpose labels. Its
          // certificate and private key become the TLS client identity built below.
          PossessionKeys.loadPossessionKey(
            transcript.homeId,
            transcript.authorityRealmId,
            transcript.grantId,
            transcript.grantGeneration,
            "transport_auth",
            "DHS-TRANSPORT-AUTH-P256-1",
          )
        }
      connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.DESCRIPTOR_KEY) {
        PossessionKeys.verifyDescriptor(
          grantKey,
          transcript.joinerTransportDescriptor,
          true,
        )
      }
      val certificateIdentity =
        connectionTracker.runStage(ConnectionStageTracker.ConnectionStage.IDENTITY_CERTIFICATE) {
          EphemeralIdentity.createIdentity(
            KeyPair(
              grantKey.certificate.publicKey,
              grantKey.privateKey,
            ),
          )
        }
      // Throws unless exactly one resolved service matched every advertised attribute.
      val resolved = discoverResolvedService(descriptor, connectionTracker)
      // This is a duration, not a timestamp: the time left to transcript expiry, capped at 10 000
      // ms and at least 1. For example, an expiry 4 s away gives 4000.
      val deadline = timeoutMillis(transcript.expiresAtUnixMs, 10_000)
      connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.DIAL_STARTED)
      connection =
        try {
          EphemeralTlsTransport.dialPinned(
            resolved.host ?: error("host"),
            resolved.port,
            certificateIdentity,
            descriptor.getString("listenerTlsSpkiSha256Base64Url").decodeBase64Url(32),
            deadline,
          )
        } catch (error: Exception) {
          connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.TLS_FAILED)
          throw error
        }
      val newSessionId = "c25session_${randomToken(32)}"
      registerSession(
        Dialer(
          newSessionId,
          request.getString("possessionTranscriptDigestBase64Url"),
          transcript.expiresAtUnixMs,
          connection,
        ),
        generation,
      )
      // Once registered, failure is handled by closing the session by id rather than by releasing
      // the slot.
      sessionId = newSessionId
      reserved = false
      scheduleExpiry(newSessionId, transcript.expiresAtUnixMs)
      connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.ESTABLISHED)
      return JSONObject()
        .put("version", 1)
        .put("method", "establishOfflineHomeJoinC25WifiSessionAsync")
        .put("ok", true)
        .put("requestId", request.getString("requestId"))
        .put(
          "possessionTranscriptDigestBase64Url",
          request.getString("possessionTranscriptDigestBase64Url"),
        ).put("postPossessionSessionId", newSessionId)
        .put("expiresAtUnixMs", transcript.expiresAtUnixMs)
        .put("state", "established")
        .toCanonicalString()
    } catch (error: Exception) {
      sessionId?.let(::closeSession)
      if (reserved) releasePendingSlot()
      // Closes a connection that was dialed but never registered. If the session was registered,
      // closeSession has already closed it, and the wrapped call ignores any error.
      runCatching { connection?.socket?.close() }
      throw error
    }
  }

  // Dialer only. It sends one framed carrier request and reads one framed reply on the session's
  // TLS socket. Cheap checks run before the monitor is taken, and checkSessionCurrent repeats them
  // inside it, because closeSession may run between the two.
  @Suppress("ReturnCount")
  private fun exchangeRequest(request: JSONObject): String {
    val session = synchronized(lock) { sessions[request.getString("postPossessionSessionId")] } as? Dialer ?: error("session")
    require(session.digest == request.getString("possessionTranscriptDigestBase64Url"))
    require(now() < session.expiry)
    val deadline = readDeadline(request, session)
    // The bytes must be canonical JSON whose request_id equals carrierRequestId before anything is
    // written.
    val exact = decodeCarrierRequest(request.getString("exactRequestBase64Url"), request.getString("carrierRequestId"))
    synchronized(session.monitor) {
      checkSessionCurrent(session)
      require(deadline > now())
      val connection = session.connection ?: error("socket")
      val socket = connection.socket ?: error("socket")
      // The socket read timeout becomes min(time to deadline, 5000 ms), at least 1. readDeadline
      // already keeps the deadline within 5000 ms of now.
      socket.soTimeout = timeoutMillis(deadline, 5_000)
      val exactResponse =
        try {
          writeFrame(DataOutputStream(socket.getOutputStream()), exact)
          readFrame(DataInputStream(socket.getInputStream()))
        } catch (_: SocketTimeoutException) {
          // The request was sent, so a late reply would be read by the next exchange.
          closeSession(session.id)
          throw ResponseTimeoutException()
        }
      // The reply must carry the same carrier request id, which rejects a reply belonging to a
      // different request.
      validateCarrierRequestId(exactResponse, request.getString("carrierRequestId"))
      return JSONObject()
        .put("version", 1)
        .put("method", "exchangeOfflineHomeJoinC25WifiAsync")
        .put("ok", true)
        .put("requestId", request.getString("requestId"))
        .put("postPossessionSessionId", session.id)
        .put("carrierRequestId", request.getString("carrierRequestId"))
        .put("possessionTranscriptDigestBase64Url", session.digest)
        .put("status", "response")
        .put("exactResponseBase64Url", exactResponse.toBase64Url())
        .toCanonicalString()
    }
  }

  // Listener only. It answers the one pending request taken by acceptRequest: the exchange id and
  // carrier id must both match, and the response's own request_id must equal the carrier id. The
  // pending entry is cleared whether the write succeeds or not, so a following accept is not
  // blocked.
  @Suppress("ReturnCount")
  private fun respondRequest(request: JSONObject): String {
    val session = synchronized(lock) { sessions[request.getString("postPossessionSessionId")] } as? Listener ?: error("session")
    require(session.digest == request.getString("possessionTranscriptDigestBase64Url"))
    require(now() < session.expiry)
    val deadline = readDeadline(request, session)
    synchronized(session.monitor) {
      checkSessionCurrent(session)
      require(deadline > now())
      val pending = session.pending ?: error("pending")
      require(pending.id == request.getString("serverExchangeId"))
      require(pending.carrierId == request.getString("carrierRequestId"))
      val exact = decodeCarrierRequest(request.getString("exactResponseBase64Url"), pending.carrierId)
      val connection = session.connection ?: error("socket")
      val socket = connection.socket ?: error("socket")
      socket.soTimeout = timeoutMillis(deadline, 5_000)
      try {
        writeFrame(DataOutputStream(socket.getOutputStream()), exact)
      } catch (error: Exception) {
        // Zeroes and clears the pending entry on failure, then rethrows. handleRequest turns that
        // into operation_failed and closes the session.
        pending.exact.fill(0)
        session.pending = null
        throw error
      }
      pending.exact.fill(0)
      session.pending = null
      return JSONObject()
        .put("version", 1)
        .put("method", "respondOfflineHomeJoinC25WifiRequestAsync")
        .put("ok", true)
        .put("requestId", request.getString("requestId"))
        .put("postPossessionSessionId", session.id)
        .put("possessionTranscriptDigestBase64Url", session.digest)
        .put("serverExchangeId", pending.id)
        .put("carrierRequestId", pending.carrierId)
        .put("status", "sent")
        .toCanonicalString()
    }
  }

  // Listener only. The first call accepts and pins the peer connection, and later calls reuse it.
  // Each call reads one framed request, checks its carrier id and records it as pending with a new
  // exchange id that respondRequest must quote back.
  @Suppress("ReturnCount")
  private fun acceptRequest(request: JSONObject): String {
    val session = synchronized(lock) { sessions[request.getString("postPossessionSessionId")] } as? Listener ?: error("session")
    require(session.digest == request.getString("possessionTranscriptDigestBase64Url"))
    require(now() < session.expiry)
    val deadline = readDeadline(request, session)
    synchronized(session.monitor) {
      checkSessionCurrent(session)
      require(deadline > now())
      // Only one request may be outstanding: it must be answered before the next one is accepted.
      require(session.pending == null)
      val connection = acceptConnection(session, deadline)
      connection.socket.soTimeout = timeoutMillis(deadline, 5_000)
      // A wait that ends before a request's first byte is polled again; one that ends partway
      // through a frame leaves the stream out of step.
      var started = false
      val input =
        object : FilterInputStream(connection.socket.getInputStream()) {
          // `started` is set only after a read returns, so a timeout before any byte arrives
          // leaves it false. For example, if readInt gets its first byte and then times out,
          // `started` is true and the session is closed.
          override fun read(): Int = super.read().also { started = true }
          override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { started = true }
        }
      val exact =
        try {
          readFrame(DataInputStream(input))
        } catch (_: SocketTimeoutException) {
          if (started) closeSession(session.id)
          throw ResponseTimeoutException()
        }
      // A null expectation accepts any well-formed request_id, and that id is recorded for the
      // matching respond call.
      val carrierRequestId = validateCarrierRequestId(exact, expected = null)
      val pending =
        Pending(
          id = "c25exchange_${randomToken(32)}",
          carrierId = carrierRequestId,
          exact = exact,
        )
      session.pending = pending
      return JSONObject()
        .put("version", 1)
        .put("method", "acceptOfflineHomeJoinC25WifiRequestAsync")
        .put("ok", true)
        .put("requestId", request.getString("requestId"))
        .put("postPossessionSessionId", session.id)
        .put("possessionTranscriptDigestBase64Url", session.digest)
        .put("serverExchangeId", pending.id)
        .put("carrierRequestId", pending.carrierId)
        .put("status", "received")
        .put("exactRequestBase64Url", exact.toBase64Url())
        .toCanonicalString()
    }
  }

  // Works for either session type. It requires the matching transcript digest and an unexpired
  // session. closeSession does the teardown.
  private fun closeRequest(request: JSONObject): String {
    val session = synchronized(lock) { sessions[request.getString("postPossessionSessionId")] } as? BridgeSession ?: error("session")
    require(session.digest == request.getString("possessionTranscriptDigestBase64Url"))
    require(now() < session.expiry)
    closeSession(session.id)
    return JSONObject()
      .put("version", 1)
      .put("method", "closeOfflineHomeJoinC25WifiSessionAsync")
      .put("ok", true)
      .put("requestId", request.getString("requestId"))
      .put("postPossessionSessionId", session.id)
      .put("closed", true)
      .put("possessionTranscriptDigestBase64Url", session.digest)
      .toCanonicalString()
  }

  // Only exchange and accept have retryable shapes, with null placeholders in their result fields.
  // Any other method gets operation_failed.
  private fun fallbackResponse(
    method: String,
    request: JSONObject,
  ): String =
    when (method) {
      "exchangeOfflineHomeJoinC25WifiAsync" -> {
        JSONObject()
          .put("version", 1)
          .put("method", method)
          .put("ok", true)
          .put("requestId", request.getString("requestId"))
          .put(
            "postPossessionSessionId",
            request.getString("postPossessionSessionId"),
          ).put("carrierRequestId", request.getString("carrierRequestId"))
          .put("possessionTranscriptDigestBase64Url", request.getString("possessionTranscriptDigestBase64Url"))
          .put("status", "retryable")
          .put("exactResponseBase64Url", JSONObject.NULL)
          .toCanonicalString()
      }
      "acceptOfflineHomeJoinC25WifiRequestAsync" -> {
        JSONObject()
          .put("version", 1)
          .put("method", method)
          .put("ok", true)
          .put("requestId", request.getString("requestId"))
          .put(
            "postPossessionSessionId",
            request.getString("postPossessionSessionId"),
          ).put("possessionTranscriptDigestBase64Url", request.getString("possessionTranscriptDigestBase64Url"))
          .put("status", "retryable")
          .put("serverExchangeId", JSONObject.NULL)
          .put("carrierRequestId", JSONObject.NULL)
          .put("exactRequestBase64Url", JSONObject.NULL)
          .toCanonicalString()
      }
      else -> errorResponse(method, request, "operation_failed")
    }

  // Holds a multicast lock while browsing the join service type, and keeps only services whose
  // instance name equals the descriptor's. Each one is resolved at most once, and a resolved
  // service is kept only if every attribute matches. It waits until the first match, a start
  // failure or a time limit, then requires exactly one result. Discovery and the lock are released
  // in every case.
  private fun discoverResolvedService(descriptor: JSONObject, connectionTracker: ConnectionStageTracker): NsdServiceInfo {
    val context = this.context() ?: error("context")
    val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: error("nsd")
    val wifi =
      context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: error("wifi")
    val multicast = wifi.createMulticastLock("dagly-c25-dialer")
    multicast.setReferenceCounted(false)
    // Holds up to two matches so that ambiguity can be detected. An offer beyond that capacity
    // returns false and is dropped.
    val resolved = ArrayBlockingQueue<NsdServiceInfo>(2)
    // Released by the first matching resolution or by a discovery start failure, so the wait ends
    // early in either case.
    val latch = CountDownLatch(1)
    // Each advertised name and type is resolved at most once.
    val seenServices = LinkedHashSet<String>()
    val discoveryListener =
      object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
          connectionTracker.recordStage(
            ConnectionStageTracker.ConnectionStage.DISCOVERY_STARTED,
          )
        }

        override fun onDiscoveryStopped(serviceType: String) = Unit

        @Suppress("ReturnCount")
        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
          if (!isServiceType(serviceInfo.serviceType)) return
          if (serviceInfo.serviceName != descriptor.getString("serviceInstanceName")) {
            return
          }
          connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.SERVICE_SEEN)
          val identity = "${serviceInfo.serviceName}\u0000${serviceInfo.serviceType}"
          // Callbacks can arrive on other threads, so the set is only touched under its own
          // monitor.
          synchronized(seenServices) {
            if (!seenServices.add(identity)) return
          }
          try {
            manager.resolveService(
              serviceInfo,
              object : NsdManager.ResolveListener {
                override fun onResolveFailed(
                  serviceInfo: NsdServiceInfo,
                  errorCode: Int,
                ) {
                  connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.RESOLVE_FAILED)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                  if (serviceInfo.matchesAdvertisement(descriptor)) {
                    resolved.offer(serviceInfo)
                    latch.countDown()
                  } else {
                    connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.ATTRIBUTE_MISMATCH)
                  }
                }
              },
            )
          } catch (_: Exception) {
            connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.RESOLVE_FAILED)
          }
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
          connectionTracker.recordStage(
            ConnectionStageTracker.ConnectionStage.DISCOVERY_START_FAILED,
          )
          latch.countDown()
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
      }
    return try {
      multicast.acquire()
      connectionTracker.runStage(
        ConnectionStageTracker.ConnectionStage.DISCOVERY_START,
      ) {
        manager.discoverServices(
          "_dagly-join-c25._tcp",
          NsdManager.PROTOCOL_DNS_SD,
          discoveryListener,
        )
      }
      // Waits up to min(2500 ms, time to descriptor expiry), at least 1. For example, an expiry
      // 800 ms away gives an 800 ms wait. Only matches already queued when the wait ends are
      // counted.
      latch.await(
        minOf(2_500, descriptor.getLong("expiresAtUnixMs") - now()).coerceAtLeast(1),
        TimeUnit.MILLISECONDS,
      )
      val results = mutableListOf<NsdServiceInfo>()
      while (true) {
        val result = resolved.poll() ?: break
        results.add(result)
      }
      // The tracker is closed with a stage that reflects the result before the require below
      // decides whether to fail.
      if (results.isEmpty()) {
        connectionTracker.finishFromCounters()
      } else if (results.size > 1) {
        connectionTracker.finishWithStage(
          ConnectionStageTracker.ConnectionStage.RESULT_AMBIGUOUS,
        )
      } else {
        connectionTracker.recordStage(ConnectionStageTracker.ConnectionStage.UNIQUE_RESULT)
      }
      require(results.size == 1)
      results.single()
    } finally {
      runCatching { manager.stopServiceDiscovery(discoveryListener) }
      runCatching {
        if (multicast.isHeld) {
          multicast.release()
        }
      }
    }
  }

  // Returns the existing connection if there is one. Otherwise it accepts sockets until the
  // deadline, allowing up to 8 failed pinned TLS handshakes, each bounded by at most 5000 ms. An
  // accept timeout is reported as retryable, because no stream has started yet.
  private fun acceptConnection(session: Listener, deadline: Long): EphemeralTlsTransport.LiveConnection {
    session.connection?.let { return it }
    var failures = 0
    while (now() < deadline && failures < 8) {
      session.server.soTimeout = timeoutMillis(deadline, 5_000)
      val socket =
        try {
          // Each accept waits at most min(time to deadline, 5000 ms).
          session.server.accept()
        } catch (_: SocketTimeoutException) {
          throw ResponseTimeoutException()
        }
      try {
        val connection =
          EphemeralTlsTransport.wrapWithPin(
            socket,
            session.identity,
            session.peerSpkiDigest,
            timeoutMillis(deadline, 5_000),
          )
        session.connection = connection
        // Only one peer is accepted; the advertisement and listening socket are no longer needed.
        runCatching { session.manager.unregisterService(session.registration) }
        runCatching { session.server.close() }
        runCatching {
          if (session.multicast.isHeld) {
            session.multicast.release()
          }
        }
        return connection
      } catch (_: Exception) {
        // A handshake failure counts toward the limit of 8, and that socket alone is closed, while
        // the server keeps listening.
        failures += 1
        runCatching { socket.close() }
      }
    }
    throw ResponseTimeoutException()
  }

  // Any exception, such as a missing descriptor key, yields false. TXT values are compared as
  // UTF-8 strings against the descriptor fields written by prepareListener.
  @Suppress("ReturnCount")
  private fun NsdServiceInfo.matchesAdvertisement(descriptor: JSONObject): Boolean {
    return runCatching {
      isServiceType(serviceType) &&
        serviceName == descriptor.getString("serviceInstanceName") &&
        host != null &&
        port in 1..65535 &&
        attributes["v"]?.toString(Charsets.UTF_8) == "1" &&
        attributes["r"]?.toString(Charsets.UTF_8) == descriptor.getString("rendezvousId") &&
        attributes["s"]?.toString(Charsets.UTF_8) == descriptor.getString("listenerTlsSpkiSha256Base64Url") &&
        attributes["t"]?.toString(Charsets.UTF_8) == descriptor.getString("possessionTranscriptDigestBase64Url") &&
        attributes["x"]?.toString(Charsets.UTF_8) == descriptor.getLong("expiresAtUnixMs").toString()
    }.getOrDefault(false)
  }

  // Requires the exact key set, schema version 1, the fixed profile and service type, well-formed
  // name and rendezvous id, and an SPKI digest that decodes to 32 bytes. It also requires the
  // transcript digest and expiry to equal the caller's values.
  private fun validateEndpointDescriptor(
    descriptor: JSONObject,
    transcriptDigest: String,
    expiresAtUnixMs: Long,
  ) {
    require(
      descriptor.keySetOf() == endpointDescriptorKeys &&
        descriptor.opt("schemaVersion") == 1 &&
        descriptor.getString("profile") == "DHS-001-OFFLINE-HOME-JOIN-C25-WIFI-ENDPOINT-1",
    )
    require(
      descriptor.getString("serviceType") == "_dagly-join-c25._tcp" &&
        serviceInstanceNamePattern.matches(descriptor.getString("serviceInstanceName")),
    )
    require(rendezvousIdPattern.matches(descriptor.getString("rendezvousId")))
    descriptor.getString("listenerTlsSpkiSha256Base64Url").decodeBase64Url(32)
    require(
      descriptor.getString("possessionTranscriptDigestBase64Url") == transcriptDigest &&
        descriptor.getLong("expiresAtUnixMs") == expiresAtUnixMs,
    )
  }

  // Caps sessions plus reservations at four. For example, 3 sessions and 0 reservations allow one
  // more reservation, after which 3 + 1 refuses the next.
  private fun reservePendingSlot() {
    synchronized(lock) {
      require(sessions.size + pendingCount < 4)
      pendingCount += 1
    }
  }

  // Never goes below zero, so an extra release cannot make room for more sessions.
  private fun releasePendingSlot() {
    synchronized(lock) {
      if (pendingCount > 0) pendingCount -= 1
    }
  }

  // Moves one reservation into the session map. It fails after a reset, without a reservation, or
  // on a duplicate id. On failure the caller still holds its slot and must release it.
  private fun registerSession(session: BridgeSession, generation: Long) {
    synchronized(lock) {
      require(this.generation == generation)
      require(pendingCount > 0)
      require(session.id !in sessions)
      sessions[session.id] = session
      pendingCount -= 1
    }
  }

  // Removing the session under the lock means only one caller ever gets it, so repeat calls do
  // nothing. Teardown then takes the session monitor, so it runs after any I/O in progress;
  // because the monitor is reentrant, a handler already holding it can close its own session.
  private fun closeSession(sessionId: String) {
    val session =
      synchronized(lock) {
        scheduledExpiries.remove(sessionId)?.cancel(false)
        sessions.remove(sessionId)
      } ?: return
    synchronized(session.monitor) {
      runCatching { session.connection?.socket?.close() }
      session.connection = null
      if (session is Listener) {
        session.pending?.exact?.fill(0)
        session.pending = null
        runCatching { session.manager.unregisterService(session.registration) }
        runCatching { session.server.close() }
        runCatching {
          if (session.multicast.isHeld) {
            session.multicast.release()
          }
        }
        // Zeroes the stored pin once the session is gone.
        session.peerSpkiDigest.fill(0)
      }
    }
  }

  // Waits at least 1 ms, even for an expiry already past. The lock check handles a session closed
  // before the task was stored: the task is cancelled. An earlier task for the same id is also
  // cancelled when replaced.
  private fun scheduleExpiry(
    sessionId: String,
    expiresAtUnixMs: Long,
  ) {
    val future =
      scheduler.schedule(
        {
          closeSession(sessionId)
        },
        maxOf(expiresAtUnixMs - now(), 1L),
        TimeUnit.MILLISECONDS,
      )
    synchronized(lock) {
      if (sessions[sessionId] == null) {
        future.cancel(false)
      } else {
        scheduledExpiries.put(sessionId, future)?.cancel(false)
      }
    }
  }

  // The caller must hold `lock`, because this reads `sessions` directly.
  private fun listExpiredSessionIds(): List<String> =
    sessions.values.filter {
      it.expiry <= now()
    }.map { it.id }

  // Delegates full verification to OfflineHomeJoinVerifier using the bridge clock. On rejection it
  // logs only the stage name and throws an error naming it, defaulting to BRIDGE_INPUT when no
  // stage is given.
  private fun parseTranscript(
    request: JSONObject,
    expectedExpiresAtUnixMs: Long,
  ): OfflineHomeJoinVerifier.VerifiedTranscript =
    runCatching {
      val outcome =
        OfflineHomeJoinVerifier.verifyBase64UrlTranscript(
          exactJoinRequestBase64Url = request.getString("exactJoinRequestBase64Url"),
          exactPossessionChallengeBase64Url = request.getString("exactPossessionChallengeBase64Url"),
          exactPossessionResponseBase64Url = request.getString("exactPossessionResponseBase64Url"),
          expectedTranscriptDigestBase64Url = request.getString("possessionTranscriptDigestBase64Url"),
          expiresAtUnixMs = expectedExpiresAtUnixMs,
          nowUnixMs = now(),
        )
      outcome.transcript ?: run {
        val stage = (outcome.rejectionStage ?: OfflineHomeJoinVerifier.RejectionStage.BRIDGE_INPUT).wireName
        Log.w("DaglyOfflineHomeJoinC25", "Offline Home Join C25 transcript rejected stage=$stage")
        error("transcript_rejected_$stage")
      }
    }.getOrElse { throw it }

  // Requires the same object to still be registered, so a session replaced or closed since lookup
  // is rejected.
  private fun checkSessionCurrent(session: BridgeSession) {
    synchronized(lock) {
      require(sessions[session.id] === session)
      require(now() < session.expiry)
    }
  }

  // The request id commits to the method and the canonical request without its own id.
  private fun computeRequestId(
    method: String,
    request: JSONObject,
  ): String {
    // Works on a copy rebuilt from text, so removing requestId leaves the caller's request intact.
    val clone = JSONObject(request.toString())
    clone.remove("requestId")
    val input = "$method\u0000${clone.toCanonicalString()}"
    return "request_${sha256(input.toByteArray(Charsets.UTF_8)).toHex()}"
  }

  // 43 unpadded base64url characters decode to 32 bytes, and the decode confirms that size.
  private fun isValidTranscriptDigest(value: String): Boolean =
    base64UrlKeyPattern.matches(value) &&
      kotlin
        .runCatching {
          value.decodeBase64Url(32)
          true
        }.getOrDefault(false)

  private fun decodeCarrierRequest(
    requestBase64Url: String,
    expectedRequestId: String,
  ): ByteArray {
    val bytes = requestBase64Url.decodeBase64Url()
    validateCarrierRequestId(bytes, expectedRequestId)
    return bytes
  }

  // Checks the frame size through ValueRanges, requires canonical JSON, and reads its request_id,
  // which must fit the request pattern. When `expected` is given the id must equal it; otherwise
  // any well-formed id is returned.
  private fun validateCarrierRequestId(
    bytes: ByteArray,
    expected: String?,
  ): String {
    require(ValueRanges.instance.isValidCarrierFrameSize(bytes.size))
    val requestId = decodeJsonPayload(bytes).getString("request_id")
    require(requestIdPattern.matches(requestId) && (expected == null || expected == requestId))
    return requestId
  }

  // For example, with now = 1000 and expiry = 10 000, a deadline of 6000 passes and 6001 fails the
  // 5000 ms limit.
  private fun readDeadline(
    request: JSONObject,
    session: BridgeSession,
  ): Long {
    val deadline = request.getLong("deadlineAtUnixMs")
    require(deadline > now())
    require(deadline <= session.expiry)
    require(deadline - now() <= 5_000)
    return deadline
  }

  // For example, 12 000 ms left with a 5000 maximum gives 5000, and a deadline already 50 ms past
  // gives 1.
  private fun timeoutMillis(
    deadline: Long,
    maximum: Long,
  ): Int = minOf(deadline - now(), maximum).coerceAtLeast(1).toInt()

  // Frames are a 4-byte big-endian length followed by the body.
  private fun writeFrame(stream: DataOutputStream, body: ByteArray) {
    // No size check happens here. Callers pass bytes that decodeCarrierRequest has already
    // bounded.
    stream.writeInt(body.size)
    stream.write(body)
    stream.flush()
  }

  private fun readFrame(stream: DataInputStream): ByteArray {
    // Throws EOFException if the peer closes before four bytes arrive.
    val length = stream.readInt()
    // The length prefix is checked before the buffer is allocated, so the allocation is bounded by
    // what ValueRanges accepts.
    require(ValueRanges.instance.isValidCarrierFrameSize(length))
    val body = ByteArray(length)
    stream.readFully(body)
    return body
  }

  // The only caller passes 16 384, which routes the size check to ValueRanges. Any other value
  // would require 2 to maximumBytes bytes.
  private fun String.decodeEndpointDescriptor(maximumBytes: Int): JSONObject =
    decodeBase64Url().also { bytes ->
      require(
        if (maximumBytes == 16_384) ValueRanges.instance.isValidDescriptorSize(bytes.size) else bytes.size in 2..maximumBytes,
      )
    }.let(::decodeJsonPayload)

  // Accepts only strict UTF-8 JSON that is already in canonical form.
  private fun decodeJsonPayload(bytes: ByteArray): JSONObject {
    // REPORT makes invalid UTF-8 throw instead of being replaced with substitute characters.
    val text =
      Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    val payload = JSONObject(text)
    // The text must round-trip exactly through canonicalJson, which rejects any other spacing, key
    // order or number form.
    require(payload.toCanonicalString() == text)
    return payload
  }

  private fun String.decodeBase64Url(expectedSize: Int? = null): ByteArray {
    // The pattern rejects empty strings, padding and standard-alphabet characters before decoding.
    require(base64UrlPattern.matches(this))
    val decoded = Base64Url.instance.decodeBase64Url(this)
    require(expectedSize == null || decoded.size == expectedSize)
    return decoded
  }

  private fun ByteArray.toBase64Url(): String = Base64Url.instance.encodeBase64Url(this)

  private fun JSONObject.keySetOf(): Set<String> = keys().asSequence().toSet()

  private fun JSONObject.toCanonicalString(): String = PossessionKeys.canonicalJson(this)

  private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

  // 32 bytes give the 64 hex characters the session, exchange and rendezvous patterns expect. 16
  // give the 32 of serviceInstanceNamePattern.
  private fun randomToken(byteCount: Int): String = ByteArray(byteCount).also(SecureRandom()::nextBytes).toHex()

  // Two lower-case hex digits per byte, with negative bytes shown as their unsigned value, so -1
  // gives "ff".
  private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

  // Echoes the request's id when there is one. Every error carries the same message key.
  private fun errorResponse(
    method: String,
    request: JSONObject,
    code: String,
  ): String =
    JSONObject()
      .put("version", 1)
      .put("method", method)
      .put("ok", false)
      .put(
        "requestId",
        request.optString(
          "requestId",
          "request_0000000000000000000000000000000000000000000000000000000000000000",
        ),
      ).put("errorCode", code)
      .put("safeMessageKey", "home_sync_nearby_unavailable")
      .toCanonicalString()

  // Prepare and establish both refuse to start unless the app is in the foreground and a context
  // is available.
  private fun ensureRuntime() {
    require(foreground())
    require(context() != null)
  }

  private fun isServiceType(serviceType: String): Boolean = JoinServiceTypes.isJoinServiceType(serviceType)

  // The hex lengths here match the sizes randomToken produces. The key sets are compared for exact
  // equality by parseRequest and validateEndpointDescriptor.
  private companion object {
    val requestIdPattern = Regex("^request_[0-9a-f]{64}$")
    val sessionIdPattern = Regex("^c25session_[0-9a-f]{64}$")
    val exchangeIdPattern = Regex("^c25exchange_[0-9a-f]{64}$")
    val serviceInstanceNamePattern = Regex("^dagly-c25-[0-9a-f]{32}$")
    val rendezvousIdPattern = Regex("^c25rendezvous_[0-9a-f]{64}$")
    val base64UrlKeyPattern = Regex("^[A-Za-z0-9_-]{43}$")
    val base64UrlPattern = Regex("^[A-Za-z0-9_-]+$")
    val prepareKeys =
      setOf(
        "version",
        "requestId",
        "possessionTranscriptDigestBase64Url",
        "expiresAtUnixMs",
        "exactJoinRequestBase64Url",
        "exactPossessionChallengeBase64Url",
        "exactPossessionResponseBase64Url",
      )
    val establishKeys =
      setOf(
        "version",
        "requestId",
        "possessionTranscriptDigestBase64Url",
        "exactJoinRequestBase64Url",
        "exactPossessionChallengeBase64Url",
        "exactPossessionResponseBase64Url",
        "exactEndpointDescriptorBase64Url",
      )
    val endpointDescriptorKeys =
      setOf(
        "schemaVersion",
        "profile",
        "serviceType",
        "serviceInstanceName",
        "rendezvousId",
        "listenerTlsSpkiSha256Base64Url",
        "possessionTranscriptDigestBase64Url",
        "expiresAtUnixMs",
      )
  }
}
