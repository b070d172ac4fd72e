/*
 * Builds mutually authenticated TLS connections in which each side presents one freshly generated
 * EphemeralIdentity certificate, and runs diagnostic checks of that setup. createPinnedContext
 * pairs a key manager that offers only the identity's EC key with a trust manager that accepts a
 * single valid transport certificate, optionally matched against a 32-byte SHA-256 of the peer's
 * SPKI. configureSocket and configureServer then restrict protocol and cipher suites. The dial and
 * wrap methods end in finishHandshake. The check methods report failure through status, and all of
 * these methods share the alias counters and aliasLog.
 */
package expo.modules.daglyhomesynctransport

import ble.session.EphemeralIdentity
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

object EphemeralTlsTransport {
    /**
     * Result of a finished handshake: the open socket, DER encodings of both certificates and
     * SubjectPublicKeyInfo keys, and the negotiated protocol and suite read from the session. The
     * receiver must close the socket. As a data class with ByteArray fields, equals and hashCode
     * compare the arrays by reference, not by content.
     */
    data class LiveConnection(
        val socket: SSLSocket,
        val localCertificateDer: ByteArray,
        val localSpkiDer: ByteArray,
        val peerCertificateDer: ByteArray,
        val peerSpkiDer: ByteArray,
        val negotiatedVersion: String,
        val negotiatedCipher: String,
    )

    /**
     * Set to "none" after any successful check. Otherwise it holds the last failure summary
     * written by selfTest, checkDialer or checkListener. Calls running in parallel overwrite each
     * other's value.
     */
    @Volatile var status: String = "none"
        private set

    /**
     * Every key manager created here appends the queried key type to this from getClientAliases
     * and getServerAliases. Only selfTest resets it, so between self-tests it keeps growing.
     */
    @Volatile private var aliasLog = "none"
    /**
     * Count how often a key manager handed out its alias in client or server role. Like aliasLog,
     * these are shared by all contexts and reset only at the start of selfTest.
     */
    private val clientAliasCount = AtomicInteger()
    private val serverAliasCount = AtomicInteger()

    /**
     * Runs a loopback handshake between two fresh identities and exchanges one byte in each
     * direction. phase records the last step reached, so a failure while binding leaves "listen"
     * in the summary. Exceptions are caught and turned into false plus a status string. On success
     * status becomes "none" and the method returns true.
     */
    fun selfTest(requestedVersion: String): Boolean {
        clientAliasCount.set(0)
        serverAliasCount.set(0)
        aliasLog = "none"
        var phase = "identity"
        return try {
            val server = EphemeralIdentity.generateIdentity()
            val client = EphemeralIdentity.generateIdentity()
            // Fails the identity phase if the two generations returned identical certificate
            // bytes.
            require(!client.certificateDer.contentEquals(server.certificateDer))
            phase = "context"
            val serverContext = createContext(server)
            val clientContext = createContext(client)
            phase = "listen"
            // Port 0 lets the system pick a free port, which is read back later through localPort.
            // The backlog is 1 and the socket is bound to loopback only.
            val listener = serverContext.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()) as SSLServerSocket
            configureServer(listener, requestedVersion)
            // Accept and the server handshake must run on another thread, because the client's
            // startHandshake blocks until the server answers.
            val executor = Executors.newSingleThreadExecutor()
            val serverTask = Callable {
                listener.accept().use { accepted ->
                    val socket = accepted as SSLSocket
                    socket.startHandshake()
                    // single() throws unless the client sent exactly one certificate. That
                    // certificate must also pass EphemeralIdentity validation, and protocol and
                    // suite must match exactly.
                    require(EphemeralIdentity.isValidTransportCertificate(socket.session.peerCertificates.single().encoded))
                    require(socket.session.protocol == requestedVersion)
                    // Stricter than verifyPeer: for TLSv1.3 only the AES-128-GCM suite passes
                    // here, while verifyPeer also allows AES-256-GCM.
                    val expectedCipher = if (requestedVersion == "TLSv1.3") "TLS_AES_128_GCM_SHA256" else "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"
                    require(socket.session.cipherSuite == expectedCipher)
                    // One-byte probe exchange confirms the channel works in both directions.
                    require(socket.inputStream.read() == 0x5a)
                    // The reply is the bitwise complement of the probe (0x5a xor 0xff = 0xa5), so
                    // a plain echo of the same byte would fail the client's check.
                    socket.outputStream.write(0xa5)
                    socket.outputStream.flush()
                    true
                }
            }
            // Submitting the task before the dial starts accept in parallel. Until accept runs,
            // the bound listener holds the connection in its backlog of 1.
            val serverFuture = executor.submit(serverTask)
            phase = "dial"
            val socket = clientContext.socketFactory.createSocket(InetAddress.getLoopbackAddress(), listener.localPort) as SSLSocket
            configureSocket(socket, requestedVersion)
            try {
                socket.startHandshake()
            } catch (error: Exception) {
                // After a client handshake failure, this waits up to 2 seconds for the server's
                // side of the story. Future.get wraps task failures in ExecutionException, so the
                // cause's class and message are preferred. A TimeoutException has no cause and
                // reports itself, and a successful server task yields "none".
                val result = runCatching { serverFuture.get(2, TimeUnit.SECONDS) }
                val exception = result.exceptionOrNull()
                val name = exception?.cause?.javaClass?.simpleName ?: exception?.javaClass?.simpleName ?: "none"
                val message = exception?.cause?.message ?: exception?.message ?: "none"
                // The server's reason goes into the message and the client error is kept as the
                // cause, so the status chain shows both.
                throw IllegalStateException("server_${name}_$message", error)
            }
            // The client repeats the certificate and protocol checks but not the cipher check,
            // which the server task enforces on the same session.
            require(EphemeralIdentity.isValidTransportCertificate(socket.session.peerCertificates.single().encoded))
            require(socket.session.protocol == requestedVersion)
            socket.outputStream.write(0x5a)
            socket.outputStream.flush()
            require(socket.inputStream.read() == 0xa5)
            socket.close()
            // Waits up to 5 seconds for the server's result. A server failure arrives as
            // ExecutionException and a timeout as TimeoutException, and the catch below handles
            // both.
            require(serverFuture.get(5, TimeUnit.SECONDS))
            listener.close()
            executor.shutdownNow()
            status = "none"
            true
        } catch (error: Exception) {
            // Walks at most four levels of the cause chain and joins "Type:message" pairs with
            // "/". Each message is first cut to 120 characters, then any character other than
            // letters, digits, space and .:_- becomes an underscore. For example, "bad cert (x)"
            // becomes "bad cert _x_".
            val cause = generateSequence<Throwable>(error) { it.cause }
                .take(4)
                .joinToString("/") { failure ->
                    val type = failure.javaClass.simpleName
                    val message = (failure.message ?: "none").take(120).replace(Regex("[^A-Za-z0-9 .:_-]"), "_")
                    "$type:$message"
                }
            // The summary holds, in order: version, phase, alias counts, the first 80 characters
            // of aliasLog, then the cause chain. The counts show whether each key manager was
            // asked for its key during this run.
            status = "$requestedVersion:$phase:clientAliases_${clientAliasCount.get()}:serverAliases_${serverAliasCount.get()}:queries_${aliasLog.take(80)}:$cause"
            false
        }
    }

    /**
     * Acts as a TLS client toward an external host with a fresh identity, checks the peer with
     * verifyPeer and runs the same probe exchange as selfTest. Inputs are validated inside the
     * try, so a bad version, host or port also gives false and a status rather than an exception.
     */
    fun checkDialer(requestedVersion: String, host: String, port: Int): Boolean {
        return try {
            require(requestedVersion == "TLSv1.2" || requestedVersion == "TLSv1.3")
            // The host must be 1 to 253 letters, digits, dots or hyphens, so IPv6 literals are
            // rejected.
            require(host.matches(Regex("^[A-Za-z0-9.-]{1,253}$")))
            require(port in 1..65535)
            val identity = EphemeralIdentity.generateIdentity()
            val context = createContext(identity)
            val socket = context.socketFactory.createSocket() as SSLSocket
            configureSocket(socket, requestedVersion)
            // soTimeout limits each read, including handshake reads and the reply byte, to 10
            // seconds. The connect timeout separately limits the TCP connect.
            socket.soTimeout = 10_000
            socket.connect(InetSocketAddress(host, port), 10_000)
            socket.use {
                socket.startHandshake()
                verifyPeer(it, requestedVersion)
                socket.outputStream.write(0x5a)
                socket.outputStream.flush()
                require(socket.inputStream.read() == 0xa5)
            }
            status = "none"
            true
        } catch (error: Exception) {
            val cause = generateSequence<Throwable>(error) { it.cause }
                .take(4)
                .joinToString("/") { failure -> "${failure.javaClass.simpleName}:${failure.message ?: "none"}".replace(Regex("[^A-Za-z0-9 .:_-]"), "_").take(120) }
            status = "$requestedVersion:dialer:$cause"
            false
        }
    }

    /**
     * Server-side counterpart of checkDialer. It binds the port on all interfaces, waits up to 30
     * seconds for a single connection, handshakes while requiring a client certificate and answers
     * the probe. With reuseAddress off, binding a port still in TIME_WAIT can fail.
     */
    fun checkListener(requestedVersion: String, port: Int): Boolean {
        return try {
            require(requestedVersion == "TLSv1.2" || requestedVersion == "TLSv1.3")
            require(port in 1..65535)
            val identity = EphemeralIdentity.generateIdentity()
            val context = createContext(identity)
            val listener = context.serverSocketFactory.createServerSocket() as SSLServerSocket
            configureServer(listener, requestedVersion)
            listener.reuseAddress = false
            listener.soTimeout = 30_000
            // With a backlog of 1, only the first accepted connection is served, and use then
            // closes the listener.
            listener.bind(InetSocketAddress(port), 1)
            listener.use {
                val socket = listener.accept() as SSLSocket
                socket.use {
                    // The listener's 30 seconds applies only to accept. The accepted socket gets
                    // its own 10-second read timeout.
                    socket.soTimeout = 10_000
                    socket.startHandshake()
                    verifyPeer(it, requestedVersion)
                    require(socket.inputStream.read() == 0x5a)
                    socket.outputStream.write(0xa5)
                    socket.outputStream.flush()
                }
            }
            status = "none"
            true
        } catch (error: Exception) {
            val cause = generateSequence<Throwable>(error) { it.cause }
                .take(4)
                .joinToString("/") { failure -> "${failure.javaClass.simpleName}:${failure.message ?: "none"}".replace(Regex("[^A-Za-z0-9 .:_-]"), "_").take(120) }
            status = "$requestedVersion:listener:$cause"
            false
        }
    }

    /**
     * Used by checkDialer, checkListener and finishHandshake. It throws IllegalArgumentException
     * naming the failed check; for example, a TLSv1.3 request that negotiated 1.2 gives
     * "protocol_TLSv1.2". For TLSv1.3 either AES-GCM suite passes, and for 1.2 only ECDHE-ECDSA
     * with AES-128-GCM passes.
     */
    private fun verifyPeer(socket: SSLSocket, requestedVersion: String) {
        require(EphemeralIdentity.isValidTransportCertificate(socket.session.peerCertificates.single().encoded)) { "peer_certificate" }
        require(socket.session.protocol == requestedVersion) { "protocol_${socket.session.protocol}" }
        val expectedCipher = if (requestedVersion == "TLSv1.3") "TLS_AES_128_GCM_SHA256" else "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"
        val expectedCiphers = if (requestedVersion == "TLSv1.3") setOf("TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384") else setOf(expectedCipher)
        require(socket.session.cipherSuite in expectedCiphers) { "cipher_${socket.session.cipherSuite}" }
    }

    /**
     * Layers TLS 1.3 in server role over an already connected plain socket, using a new identity
     * and requiring a client certificate. Passing autoClose true means closing the TLS socket also
     * closes raw. With no pin set, any peer holding a valid transport certificate is accepted.
     */
    fun wrapAccepted(raw: Socket): LiveConnection {
        val identity = EphemeralIdentity.generateIdentity()
        val context = createContext(identity)
        val socket = context.socketFactory.createSocket(raw, raw.inetAddress.hostAddress, raw.port, true) as SSLSocket
        // A socket created over an existing connection starts in client mode, so server mode has
        // to be set before the handshake.
        socket.useClientMode = false
        socket.needClientAuth = true
        configureSocket(socket, "TLSv1.3")
        socket.soTimeout = 10_000
        return finishHandshake(socket, identity)
    }

    /**
     * Same as wrapAccepted, but it uses the caller's identity and accepts only a peer whose SPKI
     * SHA-256 equals the given 32 bytes. timeoutMillis must be in the range 1 to 10000 and is
     * applied as the read timeout.
     */
    fun wrapWithPin(raw: Socket, identity: EphemeralIdentity.Identity, expectedPeerSpkiSha256: ByteArray, timeoutMillis: Int): LiveConnection {
        require(timeoutMillis in 1..10_000)
        val context = createPinnedContext(identity, expectedPeerSpkiSha256)
        val socket = context.socketFactory.createSocket(raw, raw.inetAddress.hostAddress, raw.port, true) as SSLSocket
        socket.useClientMode = false
        socket.needClientAuth = true
        configureSocket(socket, "TLSv1.3")
        socket.soTimeout = timeoutMillis
        return finishHandshake(socket, identity)
    }

    /**
     * Client counterpart of wrapAccepted: opens a new TCP connection with a fresh identity,
     * 10-second connect and read timeouts, TLSv1.3 only and no pin.
     */
    fun dial(host: InetAddress, port: Int): LiveConnection {
        require(port in 1..65535)
        val identity = EphemeralIdentity.generateIdentity()
        val context = createContext(identity)
        val socket = context.socketFactory.createSocket() as SSLSocket
        socket.useClientMode = true
        configureSocket(socket, "TLSv1.3")
        socket.soTimeout = 10_000
        socket.connect(InetSocketAddress(host, port), 10_000)
        return finishHandshake(socket, identity)
    }

    /**
     * The same timeoutMillis bounds the connect and every later read. Port and timeout are
     * validated before any socket is created.
     */
    fun dialPinned(host: InetAddress, port: Int, identity: EphemeralIdentity.Identity, expectedPeerSpkiSha256: ByteArray, timeoutMillis: Int): LiveConnection {
        require(port in 1..65535 && timeoutMillis in 1..10_000)
        val context = createPinnedContext(identity, expectedPeerSpkiSha256)
        val socket = context.socketFactory.createSocket() as SSLSocket
        socket.useClientMode = true
        configureSocket(socket, "TLSv1.3")
        socket.soTimeout = timeoutMillis
        socket.connect(InetSocketAddress(host, port), timeoutMillis)
        return finishHandshake(socket, identity)
    }

    fun createContext(identity: EphemeralIdentity.Identity): SSLContext =
        createPinnedContext(identity, null)

    /**
     * Parses the identity's DER certificate once and gives it to both managers: the key manager
     * presents it, and the trust manager lists it as the accepted issuer. The pin is copied, so
     * later changes to the caller's array do not affect checks. Each context gets its own
     * SecureRandom.
     */
    fun createPinnedContext(identity: EphemeralIdentity.Identity, expectedPeerSpkiSha256: ByteArray?): SSLContext {
        require(expectedPeerSpkiSha256 == null || expectedPeerSpkiSha256.size == 32)
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(identity.certificateDer.inputStream()) as X509Certificate
        val keyManager = EphemeralKeyManager(identity.keyPair.private, certificate)
        val trustManager = PinnedTrustManager(certificate, expectedPeerSpkiSha256?.copyOf())
        return SSLContext.getInstance("TLS").apply {
            init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustManager), SecureRandom())
        }
    }

    /**
     * Restricts the listener to one protocol. For TLSv1.3 on a socket whose class name contains
     * conscrypt, it enables the three suites from restrictCipherSuites and prefers the server's
     * order, so AES-128-GCM is tried first. Otherwise exactly one suite is enabled. Every accepted
     * socket must present a client certificate.
     */
    fun configureServer(socket: SSLServerSocket, requestedVersion: String) {
        require(requestedVersion == "TLSv1.3" || requestedVersion == "TLSv1.2")
        socket.enabledProtocols = arrayOf(requestedVersion)
        if (requestedVersion == "TLSv1.3" && socket.javaClass.name.contains("conscrypt", ignoreCase = true)) {
            // The TLS 1.2 suite in this list cannot be negotiated while only TLSv1.3 is enabled.
            socket.enabledCipherSuites = restrictCipherSuites(socket.enabledCipherSuites)
            // sslParameters returns a copy, so the modified object must be assigned back for
            // useCipherSuitesOrder to take effect.
            socket.sslParameters = socket.sslParameters.also { parameters -> parameters.useCipherSuitesOrder = true }
        } else {
            socket.enabledCipherSuites = arrayOf(
                if (requestedVersion == "TLSv1.3") "TLS_AES_128_GCM_SHA256" else "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            )
        }
        socket.needClientAuth = true
        socket.enableSessionCreation = true
    }

    /**
     * Applies the same protocol and suite restrictions as configureServer to a single socket,
     * without server suite order or client-auth settings. Callers that use server mode set
     * needClientAuth themselves.
     */
    fun configureSocket(socket: SSLSocket, requestedVersion: String) {
        require(requestedVersion == "TLSv1.3" || requestedVersion == "TLSv1.2")
        socket.enabledProtocols = arrayOf(requestedVersion)
        if (requestedVersion == "TLSv1.3" && socket.javaClass.name.contains("conscrypt", ignoreCase = true)) {
            socket.enabledCipherSuites = restrictCipherSuites(socket.enabledCipherSuites)
        } else {
            socket.enabledCipherSuites = arrayOf(
                if (requestedVersion == "TLSv1.3") "TLS_AES_128_GCM_SHA256" else "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            )
        }
        socket.enableSessionCreation = true
    }

    /**
     * Throws IllegalArgumentException if the provider lacks any of the three suites, so setup
     * fails before a connection instead of starting with a smaller set. It returns a fixed array
     * rather than a filtered copy of available.
     */
    private fun restrictCipherSuites(available: Array<String>): Array<String> {
        require("TLS_AES_128_GCM_SHA256" in available)
        require("TLS_AES_256_GCM_SHA384" in available)
        require("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" in available)
        return arrayOf(
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        )
    }

    /**
     * Runs the handshake and verifyPeer for TLSv1.3, then copies the local certificate and public
     * key so the result shares no arrays with the identity. On any exception the socket is closed,
     * close errors are ignored and the original exception is rethrown. For wrapped sockets, that
     * close also closes raw.
     */
    private fun finishHandshake(socket: SSLSocket, identity: EphemeralIdentity.Identity): LiveConnection {
        return try {
            socket.startHandshake()
            verifyPeer(socket, "TLSv1.3")
            val peer = socket.session.peerCertificates.single() as X509Certificate
            LiveConnection(
                socket = socket,
                localCertificateDer = identity.certificateDer.copyOf(),
                localSpkiDer = identity.keyPair.public.encoded.copyOf(),
                peerCertificateDer = peer.encoded,
                peerSpkiDer = peer.publicKey.encoded,
                negotiatedVersion = socket.session.protocol,
                negotiatedCipher = socket.session.cipherSuite,
            )
        } catch (error: Exception) {
            try {
                socket.close()
            } catch (closeError: Exception) {
            }
            throw error
        }
    }

    /**
     * Offers one alias for the single EC key. Each choose method returns ALIAS only when an EC key
     * type is requested, and the provider then fetches the chain and key through that alias. The
     * choose methods increment the shared counters, while the get*Aliases methods append to
     * aliasLog.
     */
    private class EphemeralKeyManager(
        private val privateKey: PrivateKey,
        private val certificate: X509Certificate,
    ) : X509ExtendedKeyManager() {
        override fun chooseClientAlias(keyTypes: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? {
            // A client receives a list of acceptable types, and one EC entry is enough: ["RSA",
            // "EC"] returns ALIAS. Issuers are ignored.
            if (keyTypes.orEmpty().any { it.isEcAlgorithm() }) {
                clientAliasCount.incrementAndGet()
                return ALIAS
            }
            return null
        }
        override fun chooseEngineClientAlias(keyTypes: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?): String? {
            if (keyTypes.orEmpty().any { it.isEcAlgorithm() }) {
                clientAliasCount.incrementAndGet()
                return ALIAS
            }
            return null
        }
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? {
            // The server is asked about one key type at a time; a null type gives null because
            // isEcAlgorithm is false for null.
            if (keyType.isEcAlgorithm()) {
                serverAliasCount.incrementAndGet()
                return ALIAS
            }
            return null
        }
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?): String? {
            if (keyType.isEcAlgorithm()) {
                serverAliasCount.incrementAndGet()
                return ALIAS
            }
            return null
        }
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
            aliasLog = "$aliasLog:client_$keyType"
            return if (keyType.isEcAlgorithm()) arrayOf(ALIAS) else null
        }
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
            aliasLog = "$aliasLog:server_$keyType"
            return if (keyType.isEcAlgorithm()) arrayOf(ALIAS) else null
        }
        /**
         * Unknown aliases yield null, so only ALIAS resolves to this certificate and private key.
         */
        override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
            if (alias == ALIAS) arrayOf(certificate) else null
        override fun getPrivateKey(alias: String?): PrivateKey? =
            if (alias == ALIAS) privateKey else null
    }

    /**
     * The same check serves both directions, so one instance works in client and server roles. The
     * stored certificate is only returned from getAcceptedIssuers and is never compared with the
     * peer's.
     */
    private class PinnedTrustManager(
        private val certificate: X509Certificate,
        private val expectedPeerSpkiSha256: ByteArray?,
    ) : X509ExtendedTrustManager() {
        // Accepts exactly one valid ephemeral certificate, optionally pinned by the SHA-256 of its SPKI.
        private fun verify(chain: Array<out X509Certificate>?) {
            // A null, empty or multi-entry chain is rejected before EphemeralIdentity validates
            // the single certificate's DER.
            if (chain == null || chain.size != 1 || !EphemeralIdentity.isValidTransportCertificate(chain[0].encoded)) {
                throw CertificateException("invalid Acme ephemeral peer")
            }
            expectedPeerSpkiSha256?.let { expected ->
                val actual = MessageDigest.getInstance("SHA-256").digest(chain[0].publicKey.encoded)
                // MessageDigest.isEqual does not stop at the first differing byte.
                if (!MessageDigest.isEqual(expected, actual)) {
                    throw CertificateException("Acme ephemeral peer SPKI mismatch")
                }
            }
        }
        /**
         * authType, socket and engine are ignored; all six overloads delegate to verify.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = verify(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = verify(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = verify(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = verify(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = verify(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = verify(chain)
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(certificate)
    }

    /**
     * Treats "EC", "EC_EC" and "ECDSA" as EC. Any other value, including null, returns false.
     */
    private fun String?.isEcAlgorithm() = this == "EC" || this == "EC_EC" || this == "ECDSA"
    /**
     * One alias shared by every key manager. getCertificateChain and getPrivateKey resolve only
     * this value.
     */
    private const val ALIAS = "dagly-ephemeral-one-use"
}
