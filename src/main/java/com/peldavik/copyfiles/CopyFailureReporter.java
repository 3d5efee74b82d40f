/*
 * Reports an already chosen TaskFailure to the copy owner's callback once a follow-up operation
 * ends, whether it succeeds or errors. The operation's own ErrorResponse is ignored, so the stored
 * failure is what gets reported.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.TaskFailure;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CopyFailureReporter extends Callback<Void, Object> {

  final SingleFileCopy owner;
  final TaskFailure result;

  CopyFailureReporter(SingleFileCopy owner, TaskFailure result) {
    this.owner = owner;
    this.result = result;
  }

  public void onComplete(Void v) {
    owner.callback.onFailure(result);
  }

  public void onOperationError(ErrorResponse errorResponse) {
    owner.callback.onFailure(result);
  }

  @Override
  public void handle(Void v) {
    onComplete(v);
  }

  @Override
  public void onError(Object error) {
    onOperationError((ErrorResponse) error);
  }

}
