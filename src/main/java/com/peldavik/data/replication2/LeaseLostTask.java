/*
 * Runs when a lease cell reports a failure. It releases the primary lease held on the matching
 * file and reports a RETRY_OTHER_IMMEDIATELY error carrying the failure message to the file's
 * operations handler. If the device is unavailable, the device check takes the callback and the
 * task stops. An unknown file is ignored and counts as success.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.flease.cell.CellState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

class LeaseLostTask extends AbstractReplicaTask {
  final ReplicationStage owner;
  final ByteString cellId;
  final ByteString fileId;
  final CellState failure;

  LeaseLostTask(ReplicationStage owner, String contextLabel, Callback parent,
                     ByteString cellId, ByteString fileId, CellState failure) {
    super(contextLabel, parent);
    this.owner = owner;
    this.cellId = cellId;
    this.fileId = fileId;
    this.failure = failure;
  }

  @Override
  public void run() {
    // The callback is handed to the device check; when the check returns true, the task returns
    // without completing the callback itself.
    if (owner.device.rejectIfUnavailable(getCallback())) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "lease failure went unnoticed. The device has become " +
                "unavailable (cell:%s)", cellId.toStringUtf8());
      }
      return;
    }
    ReplicationFileRef ref = owner.leaseRegistry.getFileHandle(fileId);
    if (ref == null) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "ignoring lease failed event for unknown file (cell:%s)",
            cellId.toStringUtf8());
      }
      getCallback().onSuccess(null);
      return;
    }
    try {
      final ReplicatedFile fileState = ref.getFile();
      // The lease is released before the error is reported, so the file no longer holds it when
      // the operations handler reacts.
      fileState.releaseLease(null);

      final RPC.RPCHeader.ErrorResponse err = ErrorResponses.getErrorResponse(
          RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "(f:%s) Primary lease lost: %s", fileState.getFileId(), failure.getMessage());

      // -1 is passed as the replica set version, as in the lease failure handler.
      owner.reportReplicaError(fileState, -1, err, false,
          fileState.getOperationsHandler(), getContext());
      getCallback().onSuccess(null);
    } finally {
      // The registry handle is closed in finally, on success and on exception alike.
      ref.close();
    }
  }
}
