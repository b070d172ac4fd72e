/*
 * Keeps at most four carrier-session observations, keyed by carrier session id, and hands each one
 * a lease. acquire either opens a new entry or returns the existing lease when the same contents
 * are submitted again. A different observation under a known id zeroes the stored copy and marks
 * the entry terminal, so that id gets no more leases while the entry stays. release removes an
 * entry only for the exact lease instance it issued. Every read and write of the map happens
 * inside one lock.
 */
package ble.session

import java.security.MessageDigest

object CarrierObservationCache {
    /**
     * A snapshot of one carrier session's signer role and byte bindings; the cache stores its own
     * copy, so the caller's arrays are neither kept nor zeroed by it.
     */
    data class CarrierObservation(
        val carrierSessionId: String,
        val signerRole: String,
        val rendezvousHelloDigest: ByteArray,
        val candidateSenderTag: ByteArray,
        val connectionBindingCanonical: ByteArray,
        val connectionBindingDigest: ByteArray,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CarrierObservation) return false
            return carrierSessionId == other.carrierSessionId &&
                signerRole == other.signerRole &&
                rendezvousHelloDigest === other.rendezvousHelloDigest &&
                candidateSenderTag === other.candidateSenderTag &&
                connectionBindingCanonical === other.connectionBindingCanonical &&
                connectionBindingDigest === other.connectionBindingDigest
        }

        override fun hashCode(): Int {
            var result = carrierSessionId.hashCode()
            result = 31 * result + signerRole.hashCode()
            result = 31 * result + rendezvousHelloDigest.contentHashCode()
            result = 31 * result + candidateSenderTag.contentHashCode()
            result = 31 * result + connectionBindingCanonical.contentHashCode()
            result = 31 * result + connectionBindingDigest.contentHashCode()
            return result
        }

        override fun toString(): String =
            "Observation(carrierSessionId=$carrierSessionId, signerRole=$signerRole, " +
                "rendezvousHelloDigest=${rendezvousHelloDigest.contentToString()}, " +
                "candidateSenderTag=${candidateSenderTag.contentToString()}, " +
                "connectionBindingCanonical=${connectionBindingCanonical.contentToString()}, " +
                "connectionBindingDigest=${connectionBindingDigest.contentToString()})"
    }

    /**
     * The cache gives out one instance per entry, and release compares by identity, so a
     * separately created lease carrying the same id does not remove that entry.
     */
    class CarrierLease private constructor(
        val carrierSessionId: String,
    ) {
        companion object {
            fun create(carrierSessionId: String): CarrierLease =
                CarrierLease(carrierSessionId)
        }
    }

    /**
     * terminal becomes true once a conflicting observation arrived for this id; such an entry
     * refuses reuse and acquisition but still occupies a slot.
     */
    private class Entry(
        val observation: CarrierObservation,
        val lease: CarrierLease,
        var terminal: Boolean = false,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Entry) return false
            return observation == other.observation &&
                lease == other.lease &&
                terminal == other.terminal
        }

        override fun hashCode(): Int {
            var result = observation.hashCode()
            result = 31 * result + lease.hashCode()
            result = 31 * result + terminal.hashCode()
            return result
        }

        override fun toString(): String =
            "Entry(observation=$observation, lease=$lease, terminal=$terminal)"
    }

    private val LOCK = Any()
    private val CARRIER_ID_PATTERN = Regex("^carrier_[0-9a-f]{64}$")
    /**
     * Keyed by carrierSessionId; acquire caps it at four entries, and only release shrinks it.
     */
    private val cache = LinkedHashMap<String, Entry>()

    /**
     * A read-only check with no id-pattern test: an unknown id, a terminal entry or differing
     * contents all give false.
     */
    fun isReusable(value: CarrierObservation): Boolean = synchronized(LOCK) {
        val existing = cache[value.carrierSessionId]
        existing != null && !existing.terminal && sameObservation(existing.observation, value)
    }

    fun acquire(value: CarrierObservation): CarrierLease? = synchronized(LOCK) {
        val carrierSessionId = value.carrierSessionId
        // Ids must be "carrier_" plus 64 lowercase hex digits; anything else is refused before the
        // map is touched.
        if (!CARRIER_ID_PATTERN.matches(carrierSessionId)) return null
        val existing = cache[carrierSessionId]
        if (existing != null) {
            return if (existing.terminal) {
                null
            } else if (sameObservation(existing.observation, value)) {
                existing.lease
            } else {
                // On a conflict the stored copy is zeroed and the entry is kept as terminal, so
                // later acquire calls for this id return null.
                wipe(existing.observation)
                existing.terminal = true
                null
            }
        }
        // With four entries already present, for example three live and one terminal, a fifth new
        // id gets null until some entry is released.
        if (cache.size >= 4) return null
        val lease = CarrierLease.create(carrierSessionId)
        cache[carrierSessionId] = Entry(copyObservation(value), lease)
        return lease
    }

    fun release(lease: CarrierLease?) {
        synchronized(LOCK) {
            val current = lease ?: return
            val existing = cache[current.carrierSessionId] ?: return
            // Another lease object for the same id leaves the entry in place; only the instance
            // stored in the entry removes it and zeroes its copy.
            if (existing.lease === current) {
                cache.remove(current.carrierSessionId)?.let { wipe(it.observation) }
            }
        }
    }

    /**
     * carrierSessionId is left out because both callers have already looked the entry up by it.
     */
    private fun sameObservation(a: CarrierObservation, b: CarrierObservation): Boolean =
        a.signerRole == b.signerRole &&
            bytesEqual(a.rendezvousHelloDigest, b.rendezvousHelloDigest) &&
            bytesEqual(a.candidateSenderTag, b.candidateSenderTag) &&
            bytesEqual(a.connectionBindingCanonical, b.connectionBindingCanonical) &&
            bytesEqual(a.connectionBindingDigest, b.connectionBindingDigest)

    /**
     * Deep-copies all four arrays so that the later zeroing by wipe touches only the cache's copy.
     */
    private fun copyObservation(value: CarrierObservation): CarrierObservation =
        value.copy(
            rendezvousHelloDigest = value.rendezvousHelloDigest.copyOf(),
            candidateSenderTag = value.candidateSenderTag.copyOf(),
            connectionBindingCanonical = value.connectionBindingCanonical.copyOf(),
            connectionBindingDigest = value.connectionBindingDigest.copyOf(),
        )

    private fun wipe(value: CarrierObservation) {
        value.rendezvousHelloDigest.fill(0)
        value.candidateSenderTag.fill(0)
        value.connectionBindingCanonical.fill(0)
        value.connectionBindingDigest.fill(0)
    }

    /**
     * MessageDigest.isEqual compares contents without returning early on the first differing byte.
     */
    private fun bytesEqual(left: ByteArray, right: ByteArray): Boolean =
        MessageDigest.isEqual(left, right)
}
