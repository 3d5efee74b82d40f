/*
 * Collects the outcome of all segment copies of one file job and reports one result to the file's
 * callback. Finished segments count down a shared counter, and the last one reports success. The
 * first failure or non-finished result aborts the file job and is reported instead.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.CopyResult.CopyStatusType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class SegmentCopyCallback extends Callback {
  final FileCopyJob job;
  final AtomicInteger remainingSegments;
  /**
   * Set by the first failure or non-finished result; the path that counts finished segments does
   * not consult it.
   */
  private AtomicBoolean finished = new AtomicBoolean();

  SegmentCopyCallback(FileCopyJob job, AtomicInteger remainingSegments) {
    this.job = job;
    this.remainingSegments = remainingSegments;
  }

  @Override
  public void handle(Object result) {
    onSegmentCopied((COPYWORKER.CopyResult) result);
  }

  @Override
  public void onError(Object e) {
    onSegmentFailed((RPC.RPCHeader.ErrorResponse) e);
  }

  public void onSegmentFailed(RPC.RPCHeader.ErrorResponse e) {
    // only the first failure is reported
    if (this.finished.getAndSet(true)) {
      return;
    }

    this.job.abortCopy();
    this.job.callback.onFailure(e);
  }

  public void onSegmentCopied(COPYWORKER.CopyResult result) {
    if (result.getCopyStatus() != COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED) {
      // only the first failure is reported
      if (this.finished.getAndSet(true)) {
        return;
      }

      this.job.abortCopy();
      this.job.callback.onSuccess(result);
    } else {
      // With three segments the counter goes from 3 to 2 to 1 to 0, and only the call that reaches
      // 0 reports, passing on the last segment's result.
      final int remaining = this.remainingSegments.decrementAndGet();
      if (remaining == 0) {
        this.job.callback.onSuccess(result);
      }
    }
  }
}
