/*
 * Completes the close of a replicated file handle while holding a write-lock stamp supplied by the
 * caller. On success it marks the file stale, removes it from the owning table and reports the
 * result. On failure it resets the handler to the initial replica state and clears the primary
 * device. Both paths, and abortClosing, run close(), which releases the lock, an optional write
 * semaphore, the metrics and the reference event. A concurrent interruptClosing sets a flag that
 * cancels any registered cancelable and turns the final callback into a failure with
 * closeAvertedResponse.
 */
package com.peldavik.data.capability;

import com.google.common.base.Preconditions;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.replication2.ReplicaStates;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;

import java.util.concurrent.Semaphore;

/** Completes the closing of an open file handle and releases its write lock. */
class OpenFileCloser extends Callback {

  final ReplicatedFile file;
  final long lockStamp;

  private final OpenFileTable owner;
  private final Callback callback;
  private final BucketedTimer openCounter;
  private final Long eventId;

  // Set once closing has been interrupted; a registered cancelable is then cancelled.
  private volatile boolean closing;
  private Cancellable cancelable;
  private volatile Semaphore writeSemaphore;

  OpenFileCloser(
      ReplicatedFile file, long lockStamp, OpenFileTable owner, Callback callback) {
    // The stamp must still validate as the caller's lock; later methods assert the same.
    assert file.fileLock.validate(lockStamp);
    this.file = file;
    this.owner = owner;
    this.callback = callback;
    this.lockStamp = lockStamp;

    openCounter = ReplicatedFile.lockedForCloseLatency.startTimer();
    ReplicatedFile.closeInProgressMetric.increment();
    // eventId stays null when there is no references tracker; close() asserts it is set when one
    // exists.
    if (file.references != null) {
      eventId = file.references.newEventId();
      file.references.register(eventId, ReferenceEventType.CLOSE_EVENT);
    } else {
      eventId = null;
    }
  }

  void setWriteSemaphore(Semaphore writeSemaphore) {
    assert file.fileLock.validate(lockStamp);
    this.writeSemaphore = writeSemaphore;
  }

  @Override
  public void handle(Object result) {
    assert file.fileLock.validate(lockStamp);
    // A file may be marked stale only once; a second successful close throws IllegalStateException
    // before any state changes.
    Preconditions.checkState(!file.stale, "Open file handle (%s) is already stale.", file);
    file.stale = true;

    file.clearHandler();

    // Count file handles that received exactly one request.
    if (file.operationCount.sum() == 1) {
      ReplicatedFile.oneTimeAccessMetric.increment();
    }

    // Remove OpenFileHandle from OpenFileTable.
    owner.removeFile(file);

    if (Logging.isDebug()) {
      Logging.logMessage(
          Logging.LEVEL_DEBUG,
          this,
          "file closed (f:%s)",
          file.getFileId());
    }

    // Check for pending operations.
    if (file.getPendingSize() > 0) {
        Logging.logMessage(
            Logging.LEVEL_WARN,
            this,
            "File %s has pending operations after close.",
            file);
    }
    // Both checks only log warnings; the matching asserts below turn the same conditions into
    // errors when assertions are enabled.
    if (file.hasPendingSetLocks() && file.getFileData().hasWaitingRequests()) {
      Logging.logMessage(
          Logging.LEVEL_WARN,
          this,
          "File %s was closed before all pending set lock requests have been answered.",
          file);
    }

    // Fail fast when assertions are enabled.
    assert file.getPendingSize() == 0 : "File " + file + " has pending operations.";
    assert !file.hasPendingSetLocks() || !file.getFileData().hasWaitingRequests() : "File " + file + " is closed"
        + " before all pending set lock requests have been answered.";
    // The lock and metrics are released before the callback is invoked, so the callback runs
    // without this closer's write lock held.
    close();

    if (callback != null) {
      // An interruption that arrived during closing is reported as a failure even though the close
      // itself completed.
      if (closing) {
        callback.onFailure(ReplicatedFile.closeAvertedResponse);
      } else {
        callback.onSuccess(result);
      }
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse response) {
    assert file.fileLock.validate(lockStamp);
    Preconditions.checkState(!file.stale, "Open file handle (%s) is already stale.", file);
    try {
      // The assert message treats a false return as a stale handle; an ErrorResponseException is
      // likewise converted into IllegalStateException.
      boolean acquired = file.setHandler(null, ReplicaStates.initial());
      assert acquired : "File handle was stale, despite active replication reference " + file;
    } catch (ErrorResponseException e) {
      throw new IllegalStateException("Open file handle (" + file + ") is already stale.");
    }
    file.setPrimaryDevice((DeviceTarget) null);
    close();

    if (callback != null) {
      if (closing) {
        callback.onFailure(ReplicatedFile.closeAvertedResponse);
      } else {
        callback.onFailure(response);
      }
    }
  }

  @Override
  public void cancel() {
    // Cancellation must go through abortClosing or interruptClosing, which release the lock or
    // flag the interruption.
    throw new UnsupportedOperationException("use abortFileClosing() or interruptFileClosing() instead");
  }

  void abortClosing() {
    assert file.fileLock.validate(lockStamp);

    // Aborting is valid only before a cancelable is registered; it releases everything and cancels
    // the callback instead of reporting a result.
    assert cancelable == null;

    close();
    if (callback != null) {
      callback.cancel();
    }
  }

  void interruptClosing() {
    // The volatile read skips locking once interrupted, and the synchronized recheck lets only one
    // thread set the flag and cancel the cancelable.
    if (closing) {
      return;
    }

    synchronized (this) {
      if (closing) {
        // other thread already requested interruption
        return;
      } else {
        closing = true;
        if (cancelable != null) {
          cancelable.cancel();
        }
      }
    }
  }

  /**
   * Synchronized with interruptClosing, so an interruption that arrived before registration still
   * cancels the new cancelable immediately.
   */
  synchronized void registerCancelable(Cancellable cancelable) {
    assert this.cancelable == null : "Cancelable runnable already registered!";
    this.cancelable = cancelable;
    if (closing) {
      this.cancelable.cancel();
    }
  }

  // ---- helpers ----

  private void close() {
    // Releases in one place all that was acquired for this close: the write lock, a semaphore set
    // via setWriteSemaphore, the in-progress gauge, the latency timer and the reference event.
    file.fileLock.unlockWrite(lockStamp);

    if (writeSemaphore != null) {
      writeSemaphore.release();
    }

    ReplicatedFile.closeInProgressMetric.decrement();
    openCounter.stop();
    if (file.references != null) {
      assert eventId != null;
      file.references.unregister(eventId);
    }
  }

  @Override
  public void onError(Object errorResponse) {
    handleError((RPC.RPCHeader.ErrorResponse)errorResponse);
  }
}
