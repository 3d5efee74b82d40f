package com.peldavik.f.reaccount;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MRCMANAGEMENT.LogSequenceNumber;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Goes on to the update stream once the volume checkpoint exists, from the checkpoint's sequence
 * number.
 */
class CheckpointCreatedCallback extends Callback {
  final ReaccountTask owner;

  CheckpointCreatedCallback(ReaccountTask owner) {
    this.owner = owner;
  }

  public void onCheckpointCreated(LogSequenceNumber sequenceNumber) {
    // Streaming begins at the checkpoint's sequence number, so nothing between the checkpoint and
    // the stream is skipped.
    this.owner.setupStreaming(sequenceNumber);
  }

  @Override
  public void handle(Object result) {
    onCheckpointCreated((LogSequenceNumber) result);
  }

  @Override
  public void onError(Object error) {
    // A failed checkpoint goes to the task's error handling, and no streaming is set up.
    this.owner.handleError((ErrorResponse) error);
  }
}
