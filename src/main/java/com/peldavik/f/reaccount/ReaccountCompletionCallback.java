/*
 * Ends the reaccounting run once the new accounting has been written: success sets the progress
 * step to DONE and finishes the task's completion with a null message, while a failed write goes
 * to the task's error handling.
 */
package com.peldavik.f.reaccount;

import static com.peldavik.proto.MAINTENANCEDATAMODEL.ReaccountVolumeProgress.Step.DONE;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReaccountCompletionCallback extends Callback {
  final ReaccountTask owner;

  ReaccountCompletionCallback(ReaccountTask owner) {
    this.owner = owner;
  }

  public void onDone(Void aVoid) {
    // Cleared before finishing so close does not drop the subscription after a successful write.
    this.owner.checkpointed = false;
    ((ReaccountProgressReporter) this.owner.context.getProgressTracker()).setStep(DONE);
    this.owner.completion.finish(null);
  }

  public void handleError(ErrorResponse error) {
    // Retryable errors abandon the task so it can restart elsewhere; any other error finishes it
    // with the error text.
    this.owner.handleError(error);
  }

  @Override
  public void handle(Object result) {
    onDone((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse) error);
  }
}
