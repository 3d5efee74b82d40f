/*
 * Counts down a shared pending-close counter as each file close finishes, whether the close
 * succeeded or failed. When the counter reaches zero, it wakes a thread waiting on that counter's
 * monitor.
 */
package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

import java.util.concurrent.atomic.AtomicInteger;

class CloseWaiter extends Callback {
  final AtomicInteger pendingCount;
  final OpenFile openFile;
  final OpenFileTable owner;

  CloseWaiter(OpenFileTable owner, AtomicInteger pendingCount, OpenFile openFile) {
    this.owner = owner;
    this.pendingCount = pendingCount;
    this.openFile = openFile;
}

  public void onCloseDone(Void t) {
    synchronized (pendingCount) {
      // The decrement and notify happen under pendingCount's monitor, because notify requires
      // holding that monitor and wakes only threads waiting on it.
      if (pendingCount.decrementAndGet() == 0) {
        pendingCount.notify();
      }
    }
  }

  public void logCloseFailure(RPC.RPCHeader.ErrorResponse response) {
    Logging.logMessage(
        Logging.LEVEL_WARN,
        this,
        "Closing file (%s) failed %s",
        openFile.getFileId(), response);
    // A failed close still counts as finished, so a waiter is released even when closing fails.
    onCloseDone(null);
  }

  @Override
  public void handle(Object result) {
    onCloseDone((Void) result);
  }

  @Override
  public void onError(Object result) {
    logCloseFailure((RPC.RPCHeader.ErrorResponse) result);
  }
}
