/*
 * Builds and checks self-signed X.509 certificates for fresh EC key pairs, writing every DER field
 * by hand and reading it back with a matching minimal reader. generateIdentity makes a key pair;
 * buildIdentity assembles the to-be-signed body from fixed name, validity and extension blocks
 * plus a random serial, signs it, rewrites the signature into low-S form, and verifies the result
 * before returning it. Verification accepts only certificates whose every field equals the bytes
 * this object would produce, whose signature is canonical and low-S, and which the platform X.509
 * parser accepts and verifies with the certificate's own key. The object holds no mutable state.
 */
package ble.session

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

object EphemeralIdentity {
    /**
     * Pairs a key pair with its DER certificate; hashCode and toString use the certificate's array
     * contents.
     */
    class Identity(val keyPair: KeyPair, val certificateDer: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Identity) return false

            if (keyPair != other.keyPair) return false
            if (certificateDer != other.certificateDer) return false

            return true
        }

        override fun hashCode(): Int {
            var result = keyPair.hashCode()
            result = 31 * result + certificateDer.contentHashCode()
            return result
        }

        override fun toString(): String {
            return "Identity(keyPair=$keyPair, certificateDer=${certificateDer.contentToString()})"
        }
    }

    /**
     * This encoded algorithm identifier appears twice, inside the signed body and after it, and
     * verification compares both copies byte for byte against it.
     */
    private val signatureAlgorithm = DerWriter.wrapSequence(oid(0x2a, 0x86, 0x48, 0xce, 0x3d, 0x04, 0x03, 0x02))
    private val transportName = encodeName("Brindle ephemeral transport")
    private val homeName = encodeName("Brindle Hub device")
    /**
     * Both time strings are fixed, so every certificate carries identical validity bytes and
     * verification can compare them exactly.
     */
    private val validity =
        DerWriter.wrapSequence(
            DerWriter.encodeTlv(0x18, "19700101000000Z".toByteArray(Charsets.UTF_8)) +
                DerWriter.encodeTlv(0x18, "99991231235959Z".toByteArray(Charsets.UTF_8)),
        )
    /**
     * Wraps three extension entries under tag 0xa3; the first two carry the critical flag and the
     * third does not.
     */
    private val extensions =
        DerWriter.encodeTlv(
            0xa3,
            DerWriter.wrapSequence(
                DerWriter.wrapSequence(oid(0x55, 0x1d, 0x13) + critical + DerWriter.encodeTlv(0x04, DerWriter.wrapSequence(byteArrayOf()))) +
                    DerWriter.wrapSequence(oid(0x55, 0x1d, 0x0f) + critical + DerWriter.encodeTlv(0x04, byteArrayOf(0x03, 0x02, 0x07, 0x80.toByte()))) +
                    DerWriter.wrapSequence(oid(0x55, 0x1d, 0x25) + DerWriter.encodeTlv(0x04, DerWriter.wrapSequence(oid(0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x03, 0x01) + oid(0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x03, 0x02)))),
            ),
        )

    private val curveOrder = BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
        16,
    )
    /**
     * Because curveOrder is odd, curveOrder = 2 * halfCurveOrder + 1, so an S value of at most
     * halfCurveOrder counts as low.
     */
    private val halfCurveOrder = curveOrder.shiftRight(1)

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
    fun generateIdentity(): Identity {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))

        return generator.generateKeyPair().let(::createIdentity)
    }

    fun createIdentity(keyPair: KeyPair): Identity = buildIdentity(keyPair, transportName)

    private fun buildIdentity(keyPair: KeyPair, name: ByteArray): Identity {
        val publicKey =
            keyPair.public as? ECPublicKey
                ?: error("Brindle ephemeral TLS identity requires P-256")
        // A key on any other field size fails here with IllegalArgumentException.
        require(publicKey.params.curve.field.fieldSize == 256)
        val serial = ByteArray(16)
        // Clearing the top bit keeps the serial positive as a DER integer, and retrying on a zero
        // first byte keeps it exactly 16 bytes with no redundant leading zero, which verification
        // requires (first byte in 1..127).
        do {
            SecureRandom().nextBytes(serial)
            serial[0] = (serial[0].toInt() and 0x7f).toByte()
        } while (serial[0].toInt() == 0)

        // The key encoding goes in unchanged; verification later requires it to equal the X.509
        // parser's own re-encoding of the key.
        val publicKeyDer = keyPair.public.encoded
        val tbs = buildTbsCertificate(serial, publicKeyDer, name)
        val signing =
            Signature.getInstance("SHA256withECDSA").apply {
                initSign(keyPair.private)
                update(tbs)
            }
        // The provider may return a high S; without normalizing, isValidSignature would reject the
        // certificate in the check below.
        val signature = normalizeSignature(signing.sign())
        val certificate =
            DerWriter.wrapSequence(
                tbs + signatureAlgorithm + DerWriter.encodeTlv(
                    0x03,
                    byteArrayOf(0) + signature,
                ),
            )
        // The new certificate passes through the same checks as received ones, so any mismatch
        // throws instead of returning an identity.
        require(verifyCertificate(certificate, name))

        return Identity(keyPair, certificate)
    }

    /**
     * Field order is version, serial, algorithm, name, validity, name again and key, then
     * extensions; verification rebuilds the body with this same function and requires an exact
     * match.
     */
    private fun buildTbsCertificate(
        serial: ByteArray,
        publicKeyDer: ByteArray,
        name: ByteArray,
    ) = DerWriter.wrapSequence(
        DerWriter.encodeTlv(0xa0, DerWriter.encodeTlv(0x02, byteArrayOf(2))) +
            DerWriter.encodeTlv(0x02, serial) +
            signatureAlgorithm +
            name +
            validity +
            name +
            publicKeyDer +
            extensions,
    )

    // Checks that a fresh certificate verifies and that altered copies of it do not.
    fun selfCheck(): Boolean {
        return try {
            val identity = generateIdentity()
            require(isValidTransportCertificate(identity.certificateDer))
            // Overwriting one byte of the name inside the signed body must break the signature,
            // and appending one trailing byte must fail the end-of-input check.
            val tampered = identity.certificateDer.clone()
            val index =
                indexOfSubarray(
                    tampered,
                    "Brindle ephemeral transport".toByteArray(Charsets.UTF_8),
                )
            require(index >= 0)
            tampered[index] = 'X'.code.toByte()
            !isValidTransportCertificate(tampered) &&
                !isValidTransportCertificate(identity.certificateDer + byteArrayOf(0))
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the first start where target fits and matches, else -1; an empty target matches at 0
     * unless source is empty.
     */
    private fun indexOfSubarray(source: ByteArray, target: ByteArray): Int =
        source.indices.firstOrNull { start ->
            target.size + start <= source.size && target.indices.all { source[start + it] == target[it] }
        } ?: -1

    fun isValidTransportCertificate(certificateDer: ByteArray): Boolean =
        verifyCertificate(certificateDer, transportName)

    /**
     * Runs the same checks but expects the home name in both name slots.
     */
    fun isValidHomeCertificate(certificateDer: ByteArray): Boolean = verifyCertificate(certificateDer, homeName)

    private fun verifyCertificate(
        certificateDer: ByteArray,
        name: ByteArray,
    ): Boolean {
        return try {
            val certificate = DerReader(certificateDer)
            val sequence = certificate.enterElement(0x30)
            // Rejects trailing bytes after the outer element, such as the extra zero appended in
            // selfCheck.
            require(certificate.isAtEnd)
            val tbsCertificate = sequence.readElementBytes(0x30)
            require(sequence.readElementBytes(0x30).contentEquals(signatureAlgorithm))
            val signatureSequence = sequence.enterElement(0x03)
            val signatureBits = signatureSequence.remainingBytes()
            require(signatureBits.isNotEmpty() && signatureBits[0].toInt() == 0)
            val signature = signatureBits.copyOfRange(1, signatureBits.size)
            require(sequence.isAtEnd)
            // Signature shape is checked before the platform parser runs, so non-canonical or
            // high-S signatures fail even when mathematically valid.
            require(isValidSignature(signature))
            val x509 =
                CertificateFactory.getInstance(
                    "X.509",
                ).generateCertificate(ByteArrayInputStream(certificateDer))
            val tbs = DerReader(tbsCertificate)
            val fields = tbs.enterElement(0x30)
            require(tbs.isAtEnd)
            require(
                fields
                    .readElementBytes(0xa0)
                    .contentEquals(DerWriter.encodeTlv(0xa0, DerWriter.encodeTlv(0x02, byteArrayOf(2)))),
            )
            val serial =
                fields
                    .enterElement(
                        0x02,
                    ).remainingBytes()
            // Matches the serial rules enforced when building: 16 bytes with a first byte from 1
            // to 127.
            require(serial.size == 16 && serial[0] in 1..127)
            require(fields.readElementBytes(0x30).contentEquals(signatureAlgorithm))
            require(fields.readElementBytes(0x30).contentEquals(name))
            require(fields.readElementBytes(0x30).contentEquals(validity))
            require(fields.readElementBytes(0x30).contentEquals(name))
            require(fields.readElementBytes(0x30).contentEquals(x509.publicKey.encoded))
            require(fields.readElementBytes(0xa3).contentEquals(extensions) && fields.isAtEnd)
            // Rebuilding from the parsed serial and key catches any difference that the per-field
            // checks could have missed.
            require(tbsCertificate.contentEquals(buildTbsCertificate(serial, x509.publicKey.encoded, name)))
            // verify throws on a bad signature, and the catch below turns that, like every failed
            // require, into false.
            x509.verify(x509.publicKey)
            true
        } catch (e: Exception) {
            false
        }
    }

    // Re-encodes an ECDSA signature so that its S value is in the lower half of the curve order.
    private fun normalizeSignature(raw: ByteArray): ByteArray {
        val reader = DerReader(raw)
        val parts = reader.enterElement(0x30)
        require(reader.isAtEnd)
        // The one-argument sign flag reads the integer bytes as unsigned, so a leading 0x00 does
        // not change the value.
        val r = BigInteger(1, parts.enterElement(0x02).remainingBytes())
        val s = BigInteger(1, parts.enterElement(0x02).remainingBytes())
        require(parts.isAtEnd)
        return DerWriter.wrapSequence(
            encodeInteger(r) + encodeInteger(if (s > halfCurveOrder) curveOrder - s else s),
        )
    }

    /**
     * BigInteger.toByteArray gives the shortest two's-complement form, adding a 0x00 when the top
     * bit is set, which is the form isCanonicalInteger accepts.
     */
    private fun encodeInteger(value: BigInteger): ByteArray = DerWriter.encodeTlv(0x02, value.toByteArray())

    private fun isValidSignature(signature: ByteArray): Boolean {
        return try {
            val derReader = DerReader(signature)
            val parts = derReader.enterElement(0x30)
            require(derReader.isAtEnd)
            val r = parts.enterElement(0x02).remainingBytes()
            val s = parts.enterElement(0x02).remainingBytes()
            // Both integers must be minimal positive encodings and the sequence must hold exactly
            // two of them.
            require(parts.isAtEnd && isCanonicalInteger(r) && isCanonicalInteger(s))
            val rValue = BigInteger(1, r)
            val sValue = BigInteger(1, s)
            rValue.signum() > 0 &&
                rValue < curveOrder &&
                sValue.signum() > 0 &&
                sValue <= halfCurveOrder
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Requires a non-empty value with the top bit clear, and allows a leading 0x00 only before a
     * byte with its top bit set: [0x00, 0x80] passes, [0x00, 0x7f] fails.
     */
    private fun isCanonicalInteger(bytes: ByteArray) =
        bytes.isNotEmpty() &&
            (bytes[0].toInt() and 0x80) == 0 &&
            (bytes.size == 1 || bytes[0].toInt() != 0 || (bytes[1].toInt() and 0x80) != 0)

    /**
     * Produces a sequence holding one set with a single attribute entry whose value is the UTF-8
     * string.
     */
    private fun encodeName(value: String) =
        DerWriter.wrapSequence(
            DerWriter.encodeTlv(
                0x31,
                DerWriter.wrapSequence(
                    oid(0x55, 0x04, 0x03) +
                        DerWriter.encodeTlv(0x0c, value.toByteArray(Charsets.UTF_8)),
                ),
            ),
        )

    // Extension flag: critical = TRUE.
    private val critical get() = byteArrayOf(0x01, 0x01, 0xff.toByte())

    /**
     * Each Int is truncated to one byte, so callers pass already-encoded identifier bytes.
     */
    private fun oid(vararg content: Int) = DerWriter.encodeTlv(0x06, ByteArray(content.size) { content[it].toByte() })

    private object DerWriter {
        fun wrapSequence(content: ByteArray) = encodeTlv(0x30, content)

        fun encodeTlv(
            tag: Int,
            value: ByteArray,
        ): ByteArray {
            // The tag must fit in one byte; only one-byte tags are written or read.
            return byteArrayOf(tag.toByte()) + encodeLength(value.size) + value
        }

        // Uses the shortest length form: 100 gives 64, 200 gives 81 C8, and 300 gives 82 01 2C.
        private fun encodeLength(length: Int): ByteArray {
            return when {
                length < 128 -> {
                    byteArrayOf(length.toByte())
                }

                length <= 255 -> {
                    byteArrayOf(0x81.toByte(), length.toByte())
                }

                else -> {
                    byteArrayOf(
                        0x82.toByte(),
                        (length ushr 8).toByte(),
                        length.toByte(),
                    )
                }
            }
        }
    }

    /**
     * Child readers share the source array but keep their own position and limit, so reading a
     * child never moves the parent.
     */
    private class DerReader(
        private val source: ByteArray,
        private var position: Int = 0,
        private val limit: Int = source.size,
    ) {
        private var valueLength = 0

        val isAtEnd: Boolean
            get() = position == limit

        fun remainingBytes(): ByteArray = source.copyOfRange(position, limit)

        /**
         * Advances this reader past the whole element and returns a reader bounded to its value.
         */
        fun enterElement(tag: Int): DerReader {
            val (start, end) = readElement(tag)
            return DerReader(source, start, end).also {
                valueLength = end - start
            }
        }

        /**
         * Returns the full element including tag and length bytes, which lets callers compare it
         * with DerWriter output.
         */
        fun readElementBytes(tag: Int): ByteArray {
            val start = position
            readElement(tag)
            return source.copyOfRange(start, position)
        }

        private fun readElement(tag: Int): Pair<Int, Int> {
            require(position < limit && (source[position++].toInt() and 0xff) == tag)
            require(position < limit)
            var length = source[position++].toInt() and 0xff
            if (length >= 128) {
                when (length) {
                    0x81 -> {
                        require(position < limit)
                        val value = source[position++].toInt() and 0xff
                        // Long-form lengths must be minimal, so the same bytes always mean the
                        // same length and byte-for-byte comparisons stay meaningful.
                        require(value >= 128)
                        length = value
                    }

                    0x82 -> {
                        require(position + 1 < limit)
                        // A zero high byte would mean a value that fits in a shorter form, so it
                        // is rejected.
                        require(source[position].toInt() != 0)
                        val high = source[position++].toInt() and 0xff
                        val low = source[position++].toInt() and 0xff
                        length = (high shl 8) or low
                    }

                    else -> {
                        error("invalid DER length")
                    }
                }
            }
            val start = position
            val end = start + length
            // The element must end inside this reader's limit, so a child never reads past its
            // parent's value.
            require(end <= limit)
            position = end
            valueLength = length
            return start to end
        }
    }
}
