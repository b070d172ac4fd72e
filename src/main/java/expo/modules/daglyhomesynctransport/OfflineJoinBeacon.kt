/*
 * Advertises a base64url offer string over DNS-SD on the local network, serves it once over TCP,
 * and finds and fetches such offers from peers. advertise checks its input and opens a server
 * socket on a free port. It then claims the single session slot under sessionLock and registers
 * the service with version, owner, hash and size attributes. It also starts a serving thread and
 * an expiry thread. Every teardown path goes through releaseSession, which frees a session at most
 * once and is keyed by its token. discover browses for the service type, resolves found services
 * one at a time, skips this instance's own, and fetches up to eight offers, checking each one's
 * size and SHA-256 against the advertised attributes.
 */
package expo.modules.daglyhomesynctransport

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Base64
import android.util.Log
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

internal class OfflineJoinBeacon(
  private val contextProvider: () -> Context?,
) {
  /**
   * Bundles everything releaseSession must tear down. serviceName is atomic because the
   * registration callback, on an NSD thread, replaces the requested name with the name actually
   * registered, and discover reads it from other threads.
   */
  private data class HostSession(
    val token: String,
    val manager: NsdManager,
    val registration: NsdManager.RegistrationListener,
    val socket: ServerSocket,
    val multicastLock: WifiManager.MulticastLock,
    val serviceName: AtomicReference<String>,
  )

  /**
   * Fixed for this object's lifetime and published as the owner attribute, so discover can drop
   * this instance's own offers even when the service name has changed.
   */
  private val ownerToken = UUID.randomUUID().toString()
  private val sessionLock = Any()
  /**
   * Guarded by sessionLock; null means the advertising slot is free.
   */
  private var session: HostSession? = null

  fun advertise(offerBase64Url: String, ttlMillis: Double): Boolean {
    // The TTL must be a whole number of milliseconds from 1000 to 900000 inclusive. For example,
    // 60000 passes, while 1500.5 and NaN are rejected.
    if (!ttlMillis.isFinite() || ttlMillis % 1.0 != 0.0 || ttlMillis < 1_000.0 || ttlMillis > 900_000.0) {
      return logStageFailure("advertise_ttl_malformed")
    }
    // These are the bytes of the base64url text itself, not its decoded payload, and they are what
    // gets hashed, sized and served.
    val offerBytes = toOfferBytes(offerBase64Url) ?: return logStageFailure("advertise_offer_malformed")
    val context = contextProvider() ?: return logStageFailure("advertise_context_unavailable")
    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
      ?: return logStageFailure("advertise_nsd_unavailable")
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      ?: return logStageFailure("advertise_wifi_unavailable")
    val serverSocket = try {
      ServerSocket(0)
    } catch (_: Exception) {
      return logStageFailure("advertise_socket_unavailable")
    }
    val multicastLock = wifiManager.createMulticastLock("dagly-join-beacon").apply {
      // Not reference-counted, so a single release drops the lock however many times it was
      // acquired.
      setReferenceCounted(false)
    }
    val token = UUID.randomUUID().toString()
    val requestedServiceName = "dagly-join-${token.take(16)}"
    val registeredServiceName = AtomicReference(requestedServiceName)
    val registrationReady = AtomicBoolean(false)
    val registrationLatch = CountDownLatch(1)
    // Both callbacks count the latch down, so advertise stops waiting as soon as either success or
    // failure is reported.
    val regListener = object : NsdManager.RegistrationListener {
      override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
        registeredServiceName.set(serviceInfo.serviceName)
        registrationReady.set(true)
        registrationLatch.countDown()
      }
      override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.w(TAG, "$STAGE_PREFIX$ADVERTISE_REGISTRATION_FAILED_STAGE code:$errorCode")
        registrationLatch.countDown()
        // Only releases the slot if this session still holds it.
        releaseSession(token)
      }
      override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
      override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
    }
    val nextSession = HostSession(
      token,
      nsdManager,
      regListener,
      serverSocket,
      multicastLock,
      registeredServiceName,
    )
    // Only one hosted offer may be advertised at a time.
    synchronized(sessionLock) {
      if (session != null) {
        // The multicast lock is not yet acquired at this point, so the socket is the only resource
        // to free.
        serverSocket.close()
        return logStageFailure("advertise_slot_busy")
      }
      session = nextSession
    }
    return try {
      multicastLock.acquire()
      val body = NsdServiceInfo().apply {
        serviceName = registeredServiceName.get()
        serviceType = SERVICE_TYPE
        port = serverSocket.localPort
        setAttribute("v", JOIN_BEACON_VERSION)
        setAttribute(JOIN_BEACON_OWNER_ATTRIBUTE, ownerToken)
        setAttribute("sha256", sha256Base64Url(offerBytes))
        setAttribute("size", offerBytes.size.toString())
      }
      nsdManager.registerService(body, NsdManager.PROTOCOL_DNS_SD, regListener)
      // The serving thread starts before registration is confirmed. If the session is released,
      // its socket is closed, accept throws and the thread ends.
      thread(name = "dagly-join-beacon-serve", isDaemon = true) {
        serveOffer(nextSession, offerBytes)
      }
      // The release is keyed by this token, so when the TTL runs out it cannot tear down a later
      // session.
      thread(name = "dagly-join-beacon-expiry", isDaemon = true) {
        releaseAfterDelay(ttlMillis, token)
      }
      // A timeout and a failure callback both end here. Releasing the session unregisters the
      // service and returns false.
      if (!registrationLatch.await(ADVERTISE_REGISTRATION_TIMEOUT_MS, TimeUnit.MILLISECONDS) ||
        !registrationReady.get()
      ) {
        releaseSession(token)
        logStageFailure("advertise_registration_timeout")
      } else {
        true
      }
    } catch (exception: Exception) {
      Log.w(TAG, "$STAGE_PREFIX$ADVERTISE_EXCEPTION_STAGE kind:${exception.javaClass.simpleName}")
      // Any exception, such as acquire or registerService throwing, frees the slot and every
      // resource taken so far.
      releaseSession(token)
      false
    }
  }

  /**
   * Blocks for up to the discovery window plus the fetches. Returns distinct offer strings in the
   * order they were fetched, at most eight, and an empty list when the context or a system service
   * is missing.
   */
  fun discover(): List<String> {
    val context = contextProvider() ?: return emptyList()
    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
      ?: return emptyList()
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      ?: return emptyList()
    val multicastLock = wifiManager.createMulticastLock("dagly-join-discovery").apply {
      setReferenceCounted(false)
    }
    // Bounded at eight entries. offer drops anything past capacity, and filling the queue ends the
    // wait early.
    val resolveQueue = ArrayBlockingQueue<NsdServiceInfo>(MAX_DISCOVERED_OFFERS)
    val discoveryReady = CountDownLatch(1)
    // The same service can be reported more than once, so each name and type pair is resolved only
    // once.
    val seen = linkedSetOf<String>()
    val callback = object : NsdManager.DiscoveryListener {
      // Below API 34 a resolve fails with FAILURE_ALREADY_ACTIVE while another runs, so found
      // services wait here and each resolve, when it ends, starts the next.
      private val waiting = ArrayDeque<NsdServiceInfo>()
      private var resolving = false
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.w(TAG, "$STAGE_PREFIX$DISCOVERY_START_FAILED_STAGE code:$errorCode")
        // Ends the wait at once. Nothing has been resolved, so the result is empty.
        discoveryReady.countDown()
      }
      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
      override fun onDiscoveryStarted(serviceType: String) {}
      override fun onDiscoveryStopped(serviceType: String) {}
      override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
      override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        // Skip foreign service types and the service this instance advertises itself.
        if (!ServiceNameMatcher.isJoinBeaconServiceType(serviceInfo.serviceType) ||
          ServiceNameMatcher.matchesServiceName(
            serviceInfo.serviceName,
            synchronized(sessionLock) { session?.serviceName?.get() },
          )
        ) return
        // The NUL separator keeps different name and type splits from producing the same key.
        val key = "${serviceInfo.serviceName}\u0000${serviceInfo.serviceType}"
        synchronized(seen) { if (!seen.add(key)) return }
        // If a resolve is already running, the service just waits in the queue. Otherwise this
        // call claims the resolving flag and starts the chain.
        synchronized(waiting) { waiting.add(serviceInfo); if (resolving) return; resolving = true }
        resolveNext()
      }
      private fun resolveNext() {
        // An empty queue clears resolving, so the next onServiceFound restarts the chain.
        val serviceInfo = synchronized(waiting) { waiting.removeFirstOrNull().also { resolving = it != null } } ?: return
        try {
          nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
              Log.w(TAG, "$STAGE_PREFIX$DISCOVERY_RESOLVE_FAILED_STAGE code:$errorCode")
              resolveNext()
            }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
              // The next resolve starts first, so the chain continues even when this result is
              // filtered out below.
              resolveNext()
              if (ServiceNameMatcher.matchesOwner(
                  serviceInfo.attributes[JOIN_BEACON_OWNER_ATTRIBUTE],
                  ownerToken,
                )
              ) return
              resolveQueue.offer(serviceInfo)
              if (resolveQueue.remainingCapacity() == 0) discoveryReady.countDown()
            }
          })
        } catch (_: Exception) { resolveNext() }
      }
    }
    return try {
      multicastLock.acquire()
      nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, callback)
      // The await result is ignored. Whatever has been resolved is then fetched, and a service
      // resolved after the loop below finds the queue empty is not fetched.
      discoveryReady.await(DISCOVERY_WINDOW_MS, TimeUnit.MILLISECONDS)
      val offers = linkedSetOf<String>()
      // Fetches run one after another, each bounded by the socket timeouts. Failed fetches are
      // skipped, and duplicate offer texts collapse in the set.
      while (offers.size < MAX_DISCOVERED_OFFERS) {
        val service = resolveQueue.poll() ?: break
        val offer = fetchOffer(service) ?: continue
        offers.add(offer)
      }
      offers.toList()
    } catch (exception: Exception) {
      Log.w(TAG, "$STAGE_PREFIX$DISCOVERY_EXCEPTION_STAGE kind:${exception.javaClass.simpleName}")
      emptyList()
    } finally {
      // Runs on every path. Errors are swallowed because stopping can fail when discovery never
      // started.
      try { nsdManager.stopServiceDiscovery(callback) } catch (_: Exception) {}
      try { if (multicastLock.isHeld) multicastLock.release() } catch (_: Exception) {}
    }
  }

  fun stop() {
    releaseSession(null)
  }

  private fun releaseAfterDelay(delayMs: Double, token: String) {
    try {
      // The TTL was checked to be whole, so truncating it to Long loses nothing. An interrupt
      // restores the flag but still releases early.
      Thread.sleep(delayMs.toLong())
    } catch (exception: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    releaseSession(token)
  }

  // A null token releases whatever session is active.
  private fun releaseSession(token: String?) {
    val item = synchronized(sessionLock) {
      val current = session
      // A non-null token that does not match leaves a newer session untouched, so leftover threads
      // from an earlier advertise are harmless. Only the slot swap happens under the lock; the
      // teardown runs outside it.
      if (current == null || token != null && current.token != token) {
        null
      } else {
        session = null
        current
      }
    } ?: return
    // Each teardown step has its own try, so one failure does not skip the rest.
    try { item.manager.unregisterService(item.registration) } catch (_: Exception) {}
    try { item.socket.close() } catch (_: Exception) {}
    try { if (item.multicastLock.isHeld) item.multicastLock.release() } catch (_: Exception) {}
  }

  private fun toOfferBytes(offerBase64Url: String): ByteArray? = try {
    val bytes = offerBase64Url.toByteArray(Charsets.ISO_8859_1)
    // Accepts 1 to MAX_OFFER_BYTES bytes, so an empty offer returns null.
    require(bytes.size in 1..MAX_OFFER_BYTES && offerBase64Url.length == bytes.size)
    if (decodeBase64Url(offerBase64Url) == null) {
      throw IllegalStateException("Join beacon offer is malformed")
    }
    bytes
  } catch (_: Exception) {
    null
  }

  private fun decodeBase64Url(value: String): ByteArray? = try {
    // Allows only the unpadded base64url alphabet. Re-encoding must give back the input, which
    // rejects non-canonical trailing bits. For example, "AB" decodes to one zero byte that encodes
    // as "AA", so "AB" is rejected and "AA" is accepted.
    require(Regex("^[A-Za-z0-9_-]+$").matches(value))
    Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING).also {
      require(Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) == value)
    }
  } catch (_: Exception) {
    null
  }

  /**
   * A 32-byte digest encodes to 43 characters without padding.
   */
  private fun sha256Base64Url(value: ByteArray): String =
    Base64.encodeToString(
      MessageDigest.getInstance("SHA-256").digest(value),
      Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )

  /**
   * Returns false so callers can write return logStageFailure(...).
   */
  private fun logStageFailure(stage: String): Boolean {
    Log.w(TAG, STAGE_PREFIX + stage)
    return false
  }

  // Serves the offer to a single client, then ends the hosted session.
  private fun serveOffer(item: HostSession, bytes: ByteArray) {
    try {
      // Blocks until a client connects or releaseSession closes the socket. A close makes accept
      // throw, and the catch logs it as serve_ended.
      item.socket.accept().use { socket ->
        socket.soTimeout = STREAM_TIMEOUT_MS
        socket.getOutputStream().use { output ->
          output.write(bytes)
          output.flush()
        }
      }
    } catch (exception: Exception) {
      Log.i(TAG, STAGE_PREFIX + SERVE_ENDED_STAGE + " kind:" + exception.javaClass.simpleName)
    } finally {
      releaseSession(item.token)
    }
  }

  private fun fetchOffer(serviceInfo: NsdServiceInfo): String? = try {
    // A missing attribute gives null, which fails the checks below.
    val version = serviceInfo.attributes["v"]?.toString(Charsets.US_ASCII)
    val advertisedHash = serviceInfo.attributes["sha256"]?.toString(Charsets.US_ASCII)
    val advertisedSize = serviceInfo.attributes["size"]?.toString(Charsets.US_ASCII)?.toIntOrNull()
    val expectedHash = advertisedHash?.let(::decodeBase64Url)
    require(version == JOIN_BEACON_VERSION && expectedHash?.size == SHA256_BYTES)
    require(
      advertisedSize != null &&
        advertisedSize in 1..MAX_OFFER_BYTES &&
        advertisedSize.toString() == serviceInfo.attributes["size"]?.toString(Charsets.US_ASCII),
    )
    val host = serviceInfo.host ?: throw IllegalStateException("Join beacon address is unavailable")
    // The buffer comes from the advertised size, which was already capped at 2 MiB above.
    val bytes = ByteArray(advertisedSize)
    Socket().use { socket ->
      socket.soTimeout = STREAM_TIMEOUT_MS
      socket.connect(InetSocketAddress(host, serviceInfo.port), STREAM_TIMEOUT_MS)
      DataInputStream(socket.getInputStream()).use { input ->
        input.readFully(bytes)
        // The stream must end right after the advertised size, so a longer payload is rejected.
        require(input.read() == -1)
      }
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Compares the digest of the received bytes with the advertised hash using
    // MessageDigest.isEqual.
    require(MessageDigest.isEqual(digest, expectedHash))
    val offer = String(bytes, Charsets.ISO_8859_1)
    // The fetched text must itself pass the same checks advertise applies to an offer.
    require(toOfferBytes(offer)?.contentEquals(bytes) == true)
    offer
  } catch (exception: Exception) {
    Log.w(TAG, STAGE_PREFIX + FETCH_FAILED_STAGE + " kind:" + exception.javaClass.simpleName)
    null
  }

  private companion object {
    const val TAG = "DaglyOfflineJoinBeacon"
    const val STAGE_PREFIX = "join-beacon-v1=stage:"
    const val ADVERTISE_REGISTRATION_FAILED_STAGE = "advertise_registration_failed"
    const val ADVERTISE_EXCEPTION_STAGE = "advertise_exception"
    const val SERVE_ENDED_STAGE = "serve_ended"
    const val FETCH_FAILED_STAGE = "fetch_failed"
    const val DISCOVERY_START_FAILED_STAGE = "discovery_start_failed"
    const val DISCOVERY_RESOLVE_FAILED_STAGE = "discovery_resolve_failed"
    const val DISCOVERY_EXCEPTION_STAGE = "discovery_exception"
    const val ADVERTISE_REGISTRATION_TIMEOUT_MS = 3_000L
    const val SERVICE_TYPE = "_dagly-join._tcp"
    const val JOIN_BEACON_VERSION = "1"
    const val JOIN_BEACON_OWNER_ATTRIBUTE = "owner"
    /**
     * 2 MiB, the largest offer either side accepts.
     */
    const val MAX_OFFER_BYTES = 2_097_152
    const val SHA256_BYTES = 32
    const val STREAM_TIMEOUT_MS = 2_000
    const val MAX_DISCOVERED_OFFERS = 8
    const val DISCOVERY_WINDOW_MS = 2_500L
  }
}
