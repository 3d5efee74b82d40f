package com.peldavik.data.metadata;

import com.peldavik.data.localstore.ops.SegmentLayout;
import com.peldavik.foundation.concurrent.PartitionedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

/** Detects if a device stalled. */
public class StallDetector {

  /**
   * Source of the device path and receiver of the stall metrics.
   */
  private final SegmentLayout device;
  private final PartitionedExecutor scheduler;
  /**
   * Age limit for tasks, in the unit that cancelTasks takes.
   */
  private final long timeout;
  private final RPC.RPCHeader.ErrorResponse stallError;

  public StallDetector(SegmentLayout deviceHandle, PartitionedExecutor scheduler, long timeout) {
    this.device = deviceHandle;
    this.scheduler = scheduler;
    this.timeout = timeout;
    // Built once here because the message depends only on the device path.
    stallError = ErrorResponses.getErrorResponse(RPC.ErrorType.STORAGE_ERROR,
            "IO request stalled, device might be defective: " + device.getDevicePath());
  }

  /* Cancels stalled tasks and reports a stalled device. */
  public void checkStall() {
    // n is the number of tasks cancelled for running longer than the timeout.
    int n = scheduler.cancelTasks(timeout, stallError);
    device.recordStalledThread(n);
    // Only when every executor thread was cancelled is the whole device counted as stalled.
    if (n == scheduler.size()) {
      // if all threads were cancelled, the device is assumed to be stalled
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Device is stalled (all threads blocked): %s",
                       device.getDevicePath());
      device.recordStalledDevice();
    }
  }
}
