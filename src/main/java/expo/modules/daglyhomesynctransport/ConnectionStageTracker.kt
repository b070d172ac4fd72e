/*
 * Tracks a connection attempt through named stages and writes a one-line status report to a sink
 * for each step. runStage reports a stage as entered and then passed. recordStage logs events, and
 * the discovery events among them also raise capped counters. Only one failure report is ever
 * written, through finishWithStage, finishFromCounters or reportFailedOnce. Once it is written,
 * recordStage ignores every call. Each field is atomic, but a line reads them one at a time, so
 * under concurrent updates a line may mix values from different moments.
 */
package expo.modules.daglyhomesynctransport

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Any (String) -> Unit can take the place of the default writer, which logs at info level to
 * Logcat.
 */
internal class ConnectionStageTracker(
  private val sink: (String) -> Unit = { line -> logToLogcat(line) },
) {
  // label is the text written after c25_stage= in each status line.
  internal enum class ConnectionStage(val label: String) {
    BRIDGE_PARSE("bridge_parse"),
    RUNTIME("runtime"),
    ENDPOINT_PARSE("endpoint_parse"),
    TRANSCRIPT("transcript"),
    ENDPOINT_BINDING("endpoint_binding"),

    INTERNAL_TRANSPORT_KEY("internal_transport_key"),

    DESCRIPTOR_KEY("descriptor_key"),
    IDENTITY_CERTIFICATE("identity_certificate"),

    DISCOVERY_START("discovery_start"),

    DISCOVERY_STARTED("discovery_started"),
    DISCOVERY_START_FAILED("discovery_start_failed"),
    SERVICE_SEEN("service_seen"),
    SERVICE_ABSENT("service_absent"),
    RESOLVE_FAILED("resolve_failed"),
    ATTRIBUTE_MISMATCH("attribute_mismatch"),
    RESULT_EMPTY("result_empty"),
    RESULT_AMBIGUOUS("result_ambiguous"),

    UNIQUE_RESULT("unique_result"),

    DIAL_STARTED("dial_started"),
    TLS_FAILED("tls_failed"),
    ESTABLISHED("established"),
  }

  // Holds the most recently set stage. It starts at BRIDGE_PARSE, so a failure reported before any
  // stage is set names that stage.
  private val stage = AtomicReference(ConnectionStage.BRIDGE_PARSE)
  // Flipped once by reportFailedOnce. After that, recordStage returns early and no further failed
  // line is written.
  private val reported = AtomicBoolean(false)

  private val discoveryStartFailed = AtomicBoolean(false)
  // Each counter stops at 99 through incrementCapped and is printed in every status line.
  private val serviceSeenCount = AtomicInteger(0)
  private val resolveFailedCount = AtomicInteger(0)
  private val attributeMismatchCount = AtomicInteger(0)
  private val uniqueResultCount = AtomicInteger(0)

  fun recordStage(stage: ConnectionStage) {
    // After a failure report, an event changes no counter and no stage and writes no line.
    if (reported.get()) return
    // Every constant is listed here, and only the five discovery outcomes change a flag or
    // counter.
    when (stage) {
      ConnectionStage.DISCOVERY_START_FAILED -> discoveryStartFailed.set(true)
      ConnectionStage.SERVICE_SEEN -> serviceSeenCount.updateAndGet { value -> incrementCapped(value) }
      ConnectionStage.RESOLVE_FAILED -> resolveFailedCount.updateAndGet { value -> incrementCapped(value) }
      ConnectionStage.ATTRIBUTE_MISMATCH -> attributeMismatchCount.updateAndGet { value -> incrementCapped(value) }
      ConnectionStage.UNIQUE_RESULT -> uniqueResultCount.updateAndGet { value -> incrementCapped(value) }
      ConnectionStage.DISCOVERY_STARTED,
      ConnectionStage.SERVICE_ABSENT,
      ConnectionStage.RESULT_EMPTY,
      ConnectionStage.RESULT_AMBIGUOUS,
      ConnectionStage.DIAL_STARTED,
      ConnectionStage.TLS_FAILED,
      ConnectionStage.ESTABLISHED -> Unit
      ConnectionStage.BRIDGE_PARSE,
      ConnectionStage.RUNTIME,
      ConnectionStage.ENDPOINT_PARSE,
      ConnectionStage.TRANSCRIPT,
      ConnectionStage.ENDPOINT_BINDING,
      ConnectionStage.INTERNAL_TRANSPORT_KEY,
      ConnectionStage.DESCRIPTOR_KEY,
      ConnectionStage.IDENTITY_CERTIFICATE,
      ConnectionStage.DISCOVERY_START -> Unit
    }
    // The counter is updated before emitting, so the line includes this event: a third
    // SERVICE_SEEN prints service_seen=3.
    this.stage.set(stage)
    emit(stage, "event")
  }

  // Unlike recordStage, this sets the stage even after a report, but reportFailedOnce then writes
  // nothing.
  fun finishWithStage(stage: ConnectionStage) {
    this.stage.set(stage)
    reportFailedOnce()
  }

  fun finishFromCounters() {
    // Priority order: a start failure, then no service seen, then any resolve failure, then any
    // mismatch. For example, seen=2, resolve_failed=0 and mismatch=1 gives ATTRIBUTE_MISMATCH.
    val finalStage = when {
      discoveryStartFailed.get() -> ConnectionStage.DISCOVERY_START_FAILED
      serviceSeenCount.get() == 0 -> ConnectionStage.SERVICE_ABSENT
      resolveFailedCount.get() > 0 -> ConnectionStage.RESOLVE_FAILED
      attributeMismatchCount.get() > 0 -> ConnectionStage.ATTRIBUTE_MISMATCH
      else -> ConnectionStage.RESULT_EMPTY
    }
    stage.set(finalStage)
    reportFailedOnce()
  }

  fun reportFailedOnce() {
    // compareAndSet means only the first caller, on any thread, writes the failed line.
    if (reported.compareAndSet(false, true)) {
      val current = stage.get()
      emit(current, "failed")
    }
  }

  private fun emit(stage: ConnectionStage, status: String) {
    sink(buildStatusLine(stage, status))
  }

  // require throws IllegalArgumentException for any other status. SERVICE_SEEN with event and
  // counts 2,0,0,0 gives "c25_stage=service_seen status=event service_seen=2 resolve_failed=0
  // attribute_mismatch=0 unique_match=0".
  fun buildStatusLine(stage: ConnectionStage, status: String): String {
    require(status in ALLOWED_STATUSES)
    return buildString {
      append("c25_stage=")
      append(stage.label)
      append(" status=")
      append(status)
      append(" service_seen=")
      append(serviceSeenCount.get())
      append(" resolve_failed=")
      append(resolveFailedCount.get())
      append(" attribute_mismatch=")
      append(attributeMismatchCount.get())
      append(" unique_match=")
      append(uniqueResultCount.get())
    }
  }

  // Reports the stage as entered, runs the operation and reports it as passed.
  fun <T> runStage(stage: ConnectionStage, operation: () -> T): T {
    this.stage.set(stage)
    emit(stage, "entered")
    // If operation throws, no passed line is written and the stage stays set, so a later failure
    // report names it.
    val result = operation()
    emit(stage, "passed")
    return result
  }

  companion object {
    private val ALLOWED_STATUSES = setOf("entered", "passed", "event", "failed")

    private fun logToLogcat(message: String) {
      Log.i("AcmeOfflineHomeJoinC25", message)
    }

    /**
     * 98 becomes 99 and 99 stays 99, so the printed count never exceeds two digits.
     */
    private fun incrementCapped(value: Int): Int = if (value >= 99) 99 else value + 1
  }
}
