/*
 * Ends a Reed-Solomon segment after a stripe rebuild. Success clears any failure in the segment
 * result, and failure records EC_STRIPE_REBUILD_FAILED with the error text. Both paths hand the
 * result to the parent's onSuccess without calling finishSegment, so no catch-up markers are
 * removed after a rebuild.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StripeRebuildCallback extends Callback {
  final SegmentCatchUpTask owner;

  StripeRebuildCallback(SegmentCatchUpTask segmentCatchUpTask) {
    this.owner = segmentCatchUpTask;
  }

  public void onRebuildSuccess(Void result) {
    owner.catchUpTaskResult.layout = null;
    owner.catchUpTaskResult.errorMessage = null;
    owner.parentCallback.onSuccess(owner.catchUpTaskResult);
  }

  public void onRebuildFailure(RPC.RPCHeader.ErrorResponse failure) {
    owner.catchUpTaskResult.layout = SegmentLayout.EC_STRIPE_REBUILD_FAILED;
    owner.catchUpTaskResult.errorMessage = String.valueOf(failure);
    owner.parentCallback.onSuccess(owner.catchUpTaskResult);
  }

  @Override
  public void handle(Object o) {
    onRebuildSuccess((Void) o);
  }

  @Override
  public void onError(Object o) {
    onRebuildFailure((RPC.RPCHeader.ErrorResponse) o);
  }
}
