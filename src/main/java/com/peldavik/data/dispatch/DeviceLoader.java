package com.peldavik.data.dispatch;

import com.peldavik.metrics.Counter;
import com.peldavik.metrics.LatencyMetricInstance;

/**
 * The object loader's view of one local device: its writer, the latency of its writes, and the
 * bytes it has yet to load (the object_loader_bytes gauge: bytes of accepted objects not yet done).
 */
class DeviceLoader {
  final long deviceId;
  final DeviceHandle handle;
  final LatencyMetricInstance writeLatency;
  final PendingBytes range;

  DeviceLoader(long deviceId, DeviceHandle handle) {
    this.deviceId = deviceId;
    this.handle = handle;
    // One metric instance per device, labelled e.g. "device-id=7".
    String label = "device-id=" + deviceId;
    this.writeLatency = ObjectLoaderImpl.objectWriteLatency.instanceFor(label);
    // The gauge belongs to this device and starts at zero.
    this.range = new PendingBytes(ObjectLoaderImpl.loaderBytes.counter(label));
  }

  /** The handle that accounts objects of the given size against this device. */
  ObjectHandle objectHandle(long objectSize) {
    // Each call makes a new adapter for the given object size.
    return new LoadQuotaAdapter(this, objectSize);
  }

  void shutdown() {
    range.clear();
  }

  /**
   * Bytes accepted for loading (start) and bytes done (end); the gauge shows their difference.
   */
  static final class PendingBytes {
    private final Counter gauge;
    private long start;
    private long end;

    PendingBytes(Counter gauge) {
      this.gauge = gauge;
    }

    /**
     * The counters and the gauge change together under the lock, so the gauge always shows start -
     * end.
     */
    synchronized void advanceStart(long bytes) {
      start += bytes;
      // E.g. 300 bytes accepted and 100 done shows 200.
      gauge.set(start - end);
    }

    synchronized void advanceEnd(long bytes) {
      end += bytes;
      gauge.set(start - end);
    }

    synchronized void clear() {
      // Setting start to end makes the difference zero, matching the gauge.
      start = end;
      gauge.set(0L);
    }
  }
}
