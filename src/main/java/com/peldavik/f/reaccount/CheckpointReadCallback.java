/*
 * Adapts the checkpoint read's outcome to the shared read callback. A success is forwarded as
 * CHECKPOINT, so the receiver can tell which of the two reads finished, and an error response is
 * passed on unchanged.
 */
package com.peldavik.f.reaccount;

import static com.peldavik.f.reaccount.ReadSource.CHECKPOINT;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CheckpointReadCallback extends Callback {
  final Callback next;
  final ReaccountTask owner;

  CheckpointReadCallback(ReaccountTask context, Callback next) {
    this.owner = context;
    this.next = next;
  }

  public void onCheckpointRead(Void aVoid) {
    this.next.onSuccess(CHECKPOINT);
  }

  public void handleError(ErrorResponse error) {
    this.next.onFailure(error);
  }

  @Override
  public void handle(Object result) {
    onCheckpointRead((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse) error);
  }
}
