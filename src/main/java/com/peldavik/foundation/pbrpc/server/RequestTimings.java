/*
 * Gathers one request's time, in nanoseconds per LayoutMismatchType slot, in a single long array
 * that also holds the interface and proc ids and the start and end stamps. Callers add time with
 * addNanos as processing goes, then call finish once. finish stores the stamps and, only when the
 * disk IO time is at least one microsecond, records each category plus the unaccounted rest into
 * histogram channels. The channels are static and so shared by all requests.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.proto.Metrics;
import static com.peldavik.foundation.pbrpc.server.LayoutMismatchType.*;

import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

public class RequestTimings {
  /**
   * One histogram for the whole process; each channel below is this histogram with a type label.
   */
  private static Histogram timeFractionMetric =
      new Histogram(
          "/rpc_server/request_processing", "Time spent fractions",
          LatencyHistogramMetric.COMPACT_BOUNDS_MICROS, Metrics.MetricDescription.Unit.MICROSECONDS);

  private static ByteBufferChannel diskIoMetric =
      timeFractionMetric.forLabels("type=io_disk_io");
  private static ByteBufferChannel ioQueueMetric =
      timeFractionMetric.forLabels("type=io_queue_io");
  private static ByteBufferChannel orderingMetric =
      timeFractionMetric.forLabels("type=io_ordering");
  private static ByteBufferChannel socketReadMetric =
      timeFractionMetric.forLabels("type=io_socket_read");
  private static ByteBufferChannel socketWriteMetric =
      timeFractionMetric.forLabels("type=io_socket_write");
  private static ByteBufferChannel rpcOutMetric =
      timeFractionMetric.forLabels("type=io_rpc_out");
  private static ByteBufferChannel otherQueueMetric =
      timeFractionMetric.forLabels("type=io_other_queue");
  private static ByteBufferChannel otherIoMetric =
      timeFractionMetric.forLabels("type=io_other");
  private static ByteBufferChannel unaccountedMetric =
      timeFractionMetric.forLabels("type=io_unaccounted");

  /**
   * Accumulated nanoseconds per timing type, plus the request ids and the
   * start and end timestamps.
   */
  private final long[] nanosByType =
      new long[LayoutMismatchType.LAST_ELEMENT.getIndex()];

  /**
   * The ids are kept as longs in the timing array, so the whole record stays one long[].
   */
  public void setIds(final int interfaceId, final int procId) {
    nanosByType[INTERFACE_ID.getIndex()] = interfaceId;
    nanosByType[PROC_ID.getIndex()] = procId;
  }

  /**
   * IGNORE time is dropped; repeated adds for the same type sum up.
   */
  public void addNanos(final LayoutMismatchType type, final long nanosToAdd) {
    if (type == IGNORE)
      return;
    nanosByType[type.getIndex()] += nanosToAdd;
  }

  /**
   * These writes replace whatever START, END or TOTAL already held, including time added through
   * addNanos.
   */
  public void finish(final long startTime, final long endTime) {
    final long totalTime = endTime - startTime;
    nanosByType[START.getIndex()] = startTime;
    nanosByType[END.getIndex()] = endTime;
    nanosByType[TOTAL.getIndex()] = totalTime;

    // Measurement values, only recorded when there was disk io
    final boolean validDiskIoReading = getMicros(DISK_IO) > 0;
    // The check is in whole microseconds, so 999 ns of disk IO rounds to 0 and skips all metrics.
    if (!validDiskIoReading)
      return;

    diskIoMetric.record(getMicros(DISK_IO));
    ioQueueMetric.record(getMicros(IO_QUEUE));
    orderingMetric.record(getMicros(ORDERING));
    socketReadMetric.record(getMicros(SOCKET_READ));
    rpcOutMetric.record(getMicros(RPC_OUT_QUEUE));
    socketWriteMetric.record(getMicros(SOCKET_WRITE));
    otherQueueMetric.record(getMicros(OTHER_QUEUING));
    otherIoMetric.record(getMicros(OTHER));

    final long unaccounted = computeUnaccounted(totalTime);
    final long unaccountedMicros = unaccounted / 1000L;
    unaccountedMetric.record(unaccountedMicros);
  }

  /**
   * Integer division truncates, so 1999 ns gives 1 µs.
   */
  private long getMicros(final LayoutMismatchType layoutMismatchType) {
    return nanosByType[layoutMismatchType.getIndex()] / 1000L;
  }

  /**
   * Sums the slots from OTHER_QUEUING's index up to, but not including, LAST_ELEMENT's; the result
   * is negative if those slots exceed the total.
   */
  private long computeUnaccounted(final long totalTime) {
    long totalKnown = 0;

    // Sum up all known deltas from OTHER_QUEUING on.
    for (int index = OTHER_QUEUING.index; index < LAST_ELEMENT.index; ++index)
      totalKnown += nanosByType[index];

    return totalTime - totalKnown;
  }
}
