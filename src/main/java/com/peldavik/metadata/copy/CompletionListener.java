/*
 * Final callback for a multipart task, which PartCopyListener passes to completeWith after every
 * part has succeeded. Success reports FINISHED_COPIED to the task's callback, and an error is
 * forwarded to it.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.CopyResult.CopyStatusType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CompletionListener extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  final PartCopyListener parent;

  CompletionListener(PartCopyListener parent) {
    this.parent = parent;
  }

  @Override
  public void handle(Void result) {
    parent.parent.callback.onSuccess(
        COPYWORKER.CopyResult.newBuilder()
            .setCopyStatus(COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED)
            .build());
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
    // Calls onCancelled directly rather than cancelUpload, so the tracker is not notified and the
    // cancelled flag is not set.
    if (parent.parent.isRetryableError(errorResponse.getErrorMessage())) {
      parent.parent.onCancelled();
    }

    parent.parent.callback.onFailure(errorResponse);
  }
}
