/*
 * Splits an envelope of 1 to 16,384 bytes into segments that each carry a 14-byte header, tracks
 * in-order sending of those segments, and rebuilds incoming segments into records under strict
 * checks. On the sending side, negotiateSegmentSize picks the segment limit and splitIntoSegments
 * builds a SegmentSequence. Its accept is then called once per segment, in index order, and after
 * the last segment it yields the next send sequence and record counter. On the receiving side,
 * receive is called for each incoming segment with the SegmentAssembly from the previous result.
 * Any mismatch returns Closed. A completed assembly comes back as the replay window, so a resent
 * segment of the record just finished is reported as an exact duplicate.
 */
package expo.modules.daglyhomesynctransport

internal object SegmentCodec {
  /**
   * Takes the smallest of the local limit, the peer limit minus 3, and 512, and returns null if
   * that is under 20; for example, localMax 247 with peerMax 185 gives 182, while peerMax 22 gives
   * 19 and so null.
   */
  fun negotiateSegmentSize(localMax: Int, peerMax: Int): Int? {
    if (localMax < 20 || localMax >= 513) return null
    val value = minOf(localMax, peerMax - 3, 512)
    return if (value >= 20) value else null
  }

  fun splitIntoSegments(
    envelope: ByteArray,
    sendSequence: ULong,
    recordCounter: ULong,
    stage: String,
    senderRole: String,
    segmentDataMax: Int,
  ): SegmentSequence? {
    // The send sequence must be below ULong max and the counter below the 32-bit maximum, because
    // completing the send increments both.
    if (envelope.size !in 1..16_384 || sendSequence == ULong.MAX_VALUE || recordCounter > 0xFFFF_FFFFuL || recordCounter == 0xFFFF_FFFFuL || stage !in setOf("provisional", "final") || senderRole !in setOf("dialer", "listener") || segmentDataMax !in 20..512) {
      return null
    }
    // The payload per segment is the limit minus the header, and the count is a ceiling division:
    // a 1000-byte envelope with limit 182 gives a payload of 168 and a count of 6, with a last
    // segment of 160 bytes.
    val payloadSize = segmentDataMax - 14
    val segmentCount = (envelope.size + payloadSize - 1) / payloadSize
    // The top two bits 01 are required by receive, 0x10 marks the final stage and 0x08 a listener
    // sender, and the low three bits stay zero.
    val flags = 0x40 or (if (stage == "final") 0x10 else 0) or (if (senderRole == "listener") 0x08 else 0)
    // Each segment: marker, flags, 32-bit record counter, then four 16-bit fields
    // (envelope size, segment index, segment count, offset), followed by the payload.
    val segments = (0 until segmentCount).map { index ->
      val offset = index * payloadSize
      val end = minOf(envelope.size, offset + payloadSize)
      val bytes = ByteArray(14 + end - offset)
      bytes[0] = 0xD1.toByte()
      bytes[1] = flags.toByte()
      // The record counter is written big-endian into bytes 2 to 5.
      bytes[2] = (recordCounter shr 24).toByte()
      bytes[3] = (recordCounter shr 16).toByte()
      bytes[4] = (recordCounter shr 8).toByte()
      bytes[5] = recordCounter.toByte()
      writeUint16(bytes, 6, envelope.size)
      writeUint16(bytes, 8, index)
      writeUint16(bytes, 10, segmentCount)
      writeUint16(bytes, 12, offset)
      envelope.copyInto(bytes, 14, offset, end)
      bytes
    }
    return SegmentSequence(sendSequence, recordCounter, segments)
  }

  fun receive(
    value: ByteArray,
    segmentDataMax: Int,
    receiverRole: String,
    expectedRecordCounter: ULong,
    current: SegmentAssembly?,
  ): ReceiveResult {
    // A segment must hold at least 15 bytes, which is the header plus one payload byte, and must
    // start with the 0xD1 marker.
    if (segmentDataMax !in 20..512 || receiverRole !in setOf("dialer", "listener") || value.size !in 15..segmentDataMax || value[0].toInt() and 0xFF != 0xD1 || expectedRecordCounter > 0xFFFF_FFFFuL) {
      return ReceiveResult.Closed
    }
    val flags = value[1].toInt() and 0xFF
    // The flags must have top bits 01, bit 5 clear and the low three bits zero, matching what
    // splitIntoSegments writes.
    if ((flags ushr 6) and 0x03 != 0x01 || ((flags ushr 4) and 0x03) !in 0..1 || flags and 0x07 != 0) {
      return ReceiveResult.Closed
    }
    val senderRole = if ((flags and 0x08) == 0) "dialer" else "listener"
    // A segment whose sender role equals our own role is refused.
    if (senderRole == receiverRole) {
      return ReceiveResult.Closed
    }
    val recordCounter = readUint32(value, 2)
    val envelopeSize = readUint16(value, 6)
    val segmentIndex = readUint16(value, 8)
    val segmentCount = readUint16(value, 10)
    val segmentOffset = readUint16(value, 12)
    val payloadSize = segmentDataMax - 14
    val data = value.copyOfRange(14, value.size)
    val expectedCount = (envelopeSize + payloadSize - 1) / payloadSize
    // The header must match exactly what splitIntoSegments would produce for this size and limit,
    // so both sides must use the same segmentDataMax: each segment except the last carries a full
    // payload at offset index times payload, and the last carries the remainder.
    if (
      envelopeSize !in 1..16_384 ||
      segmentCount != expectedCount ||
      segmentIndex >= segmentCount ||
      segmentOffset != segmentIndex * payloadSize ||
      data.size != if (segmentIndex + 1 < segmentCount) payloadSize else envelopeSize - segmentOffset
    ) {
      return ReceiveResult.Closed
    }
    val stage = if ((flags and 0x10) == 0) "provisional" else "final"
    // A segment of the record that was just completed is only accepted as an exact replay.
    if (current != null && current.nextSegmentIndex == current.segmentCount && current.bytesFilled == current.envelopeSize && current.recordCounter + 1uL == expectedRecordCounter && recordCounter == current.recordCounter) {
      // The replayed segment must match the finished record's header and the bytes already stored
      // at its offset.
      return if (current.stage == stage && current.senderRole == senderRole && current.envelopeSize == envelopeSize && current.segmentCount == segmentCount && data.size + segmentOffset <= current.bytesFilled && data.contentEquals(current.bytes.copyOfRange(segmentOffset, data.size + segmentOffset))) {
        ReceiveResult.ExactDuplicate(current)
      } else {
        ReceiveResult.Closed
      }
    }
    // Any new segment must carry exactly the expected counter.
    if (recordCounter != expectedRecordCounter || recordCounter == 0xFFFF_FFFFuL) {
      return ReceiveResult.Closed
    }
    // A new assembly starts only when there is none or the previous one is finished, must begin at
    // index 0, and gets a buffer sized to the declared envelope.
    val assembly =
      if (current == null || current.nextSegmentIndex == current.segmentCount) {
        if (segmentIndex != 0) {
          return ReceiveResult.Closed
        }
        SegmentAssembly(recordCounter, stage, senderRole, envelopeSize, segmentCount, ByteArray(envelopeSize))
      } else {
        current
      }
    // Later segments must repeat every header field of the assembly in progress.
    if (assembly.recordCounter != recordCounter || assembly.stage != stage || assembly.senderRole != senderRole || assembly.envelopeSize != envelopeSize || assembly.segmentCount != segmentCount) {
      return ReceiveResult.Closed
    }
    // An earlier index is treated as a resend and is accepted only if its bytes equal those
    // already filled.
    if (segmentIndex < assembly.nextSegmentIndex) {
      return if (data.size + segmentOffset <= assembly.bytesFilled && data.contentEquals(assembly.bytes.copyOfRange(segmentOffset, data.size + segmentOffset))) {
        ReceiveResult.ExactDuplicate(assembly)
      } else {
        ReceiveResult.Closed
      }
    }
    // Segments must arrive strictly in order, and a gap closes the assembly.
    if (segmentIndex != assembly.nextSegmentIndex || segmentOffset != assembly.bytesFilled) {
      return ReceiveResult.Closed
    }
    // The assembly is updated in place, so the caller's reference sees the progress.
    data.copyInto(assembly.bytes, segmentOffset)
    assembly.nextSegmentIndex += 1
    assembly.bytesFilled += data.size
    if (assembly.nextSegmentIndex < assembly.segmentCount) {
      return ReceiveResult.Pending(assembly)
    }
    if (assembly.bytesFilled != assembly.envelopeSize) {
      return ReceiveResult.Closed
    }
    // The envelope is returned as a copy, while the assembly itself is kept as the replay window;
    // the next call should expect this counter plus 1.
    return ReceiveResult.Complete(ReceivedRecord(assembly.recordCounter, assembly.stage, assembly.senderRole, assembly.bytes.copyOf()), assembly)
  }

  /**
   * Holds the sender's cursor, with accept called once per segment in order with that segment's
   * send result.
   */
  internal class SegmentSequence(
    private val sendSequence: ULong,
    private val recordCounter: ULong,
    val segments: List<ByteArray>,
  ) {
    private var nextSegmentIndex = 0
    private var closed = false

    /**
     * A failed send, a wrong index, or any call after closing ends the sequence for good.
     */
    fun accept(segmentIndex: Int, result: Boolean): SegmentStep {
      if (
        closed ||
        !result ||
        segmentIndex != nextSegmentIndex ||
        segmentIndex !in segments.indices
      ) {
        closed = true
        return SegmentStep.Closed
      }
      nextSegmentIndex += 1
      return if (nextSegmentIndex < segments.size) {
        SegmentStep.Continue(nextSegmentIndex)
      } else if (sendSequence == ULong.MAX_VALUE || recordCounter == 0xFFFF_FFFFuL) {
        closed = true
        SegmentStep.Closed
      } else {
        SegmentStep.Complete(
          CompletedSend(
            nextSendSequence = sendSequence + 1uL,
            nextRecordCounter = recordCounter + 1uL,
          ),
        )
      }
    }
  }

  internal sealed interface SegmentStep {
    data class Continue(val nextSegmentIndex: Int) : SegmentStep

    data class Complete(val value: CompletedSend) : SegmentStep

    data object Closed : SegmentStep
  }

  internal data class CompletedSend(
    val nextSendSequence: ULong,
    val nextRecordCounter: ULong,
  )

  /**
   * Mutable reassembly state, in which nextSegmentIndex and bytesFilled advance together for each
   * accepted segment.
   */
  internal class SegmentAssembly(
    val recordCounter: ULong,
    val stage: String,
    val senderRole: String,
    val envelopeSize: Int,
    val segmentCount: Int,
    val bytes: ByteArray,
    var nextSegmentIndex: Int = 0,
    var bytesFilled: Int = 0,
  )

  internal data class ReceivedRecord(
    val recordCounter: ULong,
    val stage: String,
    val senderRole: String,
    val envelope: ByteArray,
  )

  internal sealed interface ReceiveResult {
    data class Pending(val assembly: SegmentAssembly) : ReceiveResult

    data class Complete(val record: ReceivedRecord, val replayWindow: SegmentAssembly) : ReceiveResult

    data class ExactDuplicate(val assembly: SegmentAssembly) : ReceiveResult

    data object Closed : ReceiveResult
  }

  /**
   * Reads two bytes as an unsigned big-endian value in the range 0 to 65535.
   */
  private fun readUint16(bytes: ByteArray, offset: Int): Int {
    return ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
  }

  private fun writeUint16(bytes: ByteArray, offset: Int, value: Int) {
    bytes[offset] = (value ushr 8).toByte()
    bytes[offset + 1] = value.toByte()
  }

  /**
   * Combines four bytes big-endian into a ULong no larger than 0xFFFFFFFF.
   */
  private fun readUint32(bytes: ByteArray, offset: Int): ULong {
    return (((bytes[offset].toULong() and 0xFFuL) shl 24) or
      ((bytes[offset + 1].toULong() and 0xFFuL) shl 16) or
      ((bytes[offset + 2].toULong() and 0xFFuL) shl 8) or
      (bytes[offset + 3].toULong() and 0xFFuL))
  }
}
