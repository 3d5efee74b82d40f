package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.CopyResult.CopyStatusType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wait for the completion of all copy parts for a multipart upload. When the last part finishes it
 * lets the parent complete the multipart upload.
 */
class PartCopyListener extends Callback<COPYWORKER.CopyResult, RPC.RPCHeader.ErrorResponse> {
  final AbstractMultipartCopy parent;
  private AtomicBoolean completed = new AtomicBoolean();
  final AtomicLong remainingParts;

  PartCopyListener(AbstractMultipartCopy parent, AtomicLong remainingParts) {
    this.parent = parent;
    this.remainingParts = remainingParts;
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse exception) {
    // Only the first failure cancels the upload and reaches the caller's callback; later errors
    // and unfinished results are dropped.
    if (completed.getAndSet(true)) {
      // fast path for ignoring secondary errors
      return;
    }
    parent.cancelUpload();
    parent.callback.onFailure(exception);
  }

  @Override
  public void handle(COPYWORKER.CopyResult result) {
    // If one part fails, the entire upload fails
    if (result.getCopyStatus() != COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED) {
      if (completed.getAndSet(true)) {
        return;
      }
      parent.cancelUpload();
      parent.callback.onSuccess(result);
    } else {
      // Decrement counter and if it reaches 0 this is the last finished chunk
      if (remainingParts.decrementAndGet() == 0) {
        parent.completeWith(new CompletionListener(this));
      }
    }
    // Otherwise it's not the last part so there's nothing to do.
  }
}
