/*
 * Completes a SegmentCatchUpTask after its catch-up markers were removed. Success and failure both
 * pass the segment's result to its parent through onSuccess, so a failed removal is only logged
 * and never becomes a segment failure.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class MarkerRemovalCallback extends Callback {
  final SegmentCatchUpTask owner;

  MarkerRemovalCallback(SegmentCatchUpTask segmentCatchUpTask) {
    this.owner = segmentCatchUpTask;
  }

  public void onMarkerCleared(Void result) {
    owner.parentCallback.onSuccess(owner.catchUpTaskResult);
  }

  public void onMarkerFailure(RPC.RPCHeader.ErrorResponse failure) {
    Logging.logMessage(
        7,
        this,
        "Removing the catch up required marker failed, because %s / %s",
        failure.getErrorType(),
        failure.getErrorMessage());
    owner.parentCallback.onSuccess(owner.catchUpTaskResult);
  }

  @Override
  public void handle(Object o) {
    onMarkerCleared((Void) o);
  }

  @Override
  public void onError(Object o) {
    onMarkerFailure((RPC.RPCHeader.ErrorResponse) o);
  }
}
