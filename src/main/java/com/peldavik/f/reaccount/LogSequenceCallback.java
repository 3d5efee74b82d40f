/*
 * Takes the end log sequence number for a reaccount task and asks the owner to read the checkpoint
 * and log between the start number fixed at construction and that end number. The untyped handle
 * and onError forward through casts, and errors reach the owner's handleError.
 */
package com.peldavik.f.reaccount;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MRCMANAGEMENT.LogSequenceNumber;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LogSequenceCallback extends Callback {
  /**
   * Paired with the end number that arrives later, so together they bound the read.
   */
  final LogSequenceNumber startNumber;
  final ReaccountTask owner;

  LogSequenceCallback(ReaccountTask owner, LogSequenceNumber startNumber) {
    this.owner = owner;
    this.startNumber = startNumber;
  }

  public void onLogNumber(LogSequenceNumber endNumber) {
    // Set before reading, so a failure from here on still drops the subscription on close.
    this.owner.checkpointed = true;
    this.owner.readCheckpointAndLog(this.startNumber, endNumber);
  }

  public void handleError(ErrorResponse error) {
    this.owner.handleError(error);
  }

  @Override
  public void handle(Object result) {
    onLogNumber((LogSequenceNumber) result);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse) error);
  }
}
