/*
 * Handles the answer to marking all stripes of a Reed-Solomon segment. Success removes the markers
 * for the whole range through finishSegment(true). On failure, the stripes whose replica check
 * failed are rebuilt; if none failed, EC_CATCHUP_FAILED and the error text are reported to the
 * parent through onSuccess.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StripeCatchUpCallback extends Callback {
  final SegmentCatchUpTask owner;

  StripeCatchUpCallback(SegmentCatchUpTask segmentCatchUpTask) {
    this.owner = segmentCatchUpTask;
  }

  public void onStripeSuccess(Void result) {
    owner.finishSegment(true);
  }

  public void onStripeFailure(RPC.RPCHeader.ErrorResponse failure) {
    if (owner.catchUpStripes.isEmpty()) {
      owner.catchUpTaskResult.layout = SegmentLayout.EC_CATCHUP_FAILED;
      owner.catchUpTaskResult.errorMessage = String.valueOf(failure);
      owner.parentCallback.onSuccess(owner.catchUpTaskResult);
    } else {
      owner.rebuildStripes();
    }
  }

  @Override
  public void handle(Object o) {
    onStripeSuccess((Void) o);
  }

  @Override
  public void onError(Object o) {
    onStripeFailure((RPC.RPCHeader.ErrorResponse) o);
  }
}
