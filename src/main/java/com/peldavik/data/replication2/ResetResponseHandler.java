/*
 * Receives the outcome of the backup store's object load for a reset. On success it checks the
 * owner's state again, then either aborts with replicaTerminatedError or asks the log replayer to
 * finish the backup with the saved reset state. On failure it forwards the error to the error
 * sink, first turning unrecoverable errors into MAJORITY_INACCESSIBLE. Every continuation is
 * submitted with a deferred execution policy.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class ResetResponseHandler extends Callback {
  private final ResetHandler parent;

  ResetResponseHandler(ResetHandler parent) {
    this.parent = parent;
  }

  public void handleSuccess(Void r) {
    // Loading runs between ResetHandler's check and this one, so the state is checked again before
    // the backup is finished.
    if (parent.owner.stateInvalidated) {
      Logging.logMessage(
          Logging.LEVEL_DEBUG, this,
          "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
          parent.fileHandle.getFile().getFileId(),
          parent.fileHandle.getFile().getDeviceTarget());
      parent.abortCallback.submitError(
          ReplicaOperations.replicaTerminatedError, ExecutionPolicy.deferred());
      return;
    }
    parent.owner.logReplayer.finishBackup(
        parent.fileHandle.getFile(), parent.resetState, parent.errorCallback,
        ExecutionPolicy.deferred());
  }

  public void handleFailure(RPC.RPCHeader.ErrorResponse error) {
    // An unrecoverable load error becomes MAJORITY_INACCESSIBLE but keeps the original message;
    // any other error passes through unchanged.
    if (ObjectLoader.isUnrecoverable(error)) {
      parent.errorCallback.submitError(ErrorResponses.getErrorResponse(
          RPC.ErrorType.MAJORITY_INACCESSIBLE,
          error.getErrorMessage()), ExecutionPolicy.deferred());
    } else {
      parent.errorCallback.submitError(error, ExecutionPolicy.deferred());
    }
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleFailure((RPC.RPCHeader.ErrorResponse) error);
  }
}
