/*
 * run reads the checksum and signature the block cache holds for the database's checkpoint at the
 * LSN, builds a verification request and sends it asynchronously through the peer's replica
 * client, with this task as the response listener. handleResponse runs when the answer arrives; a
 * successful answer needs no action, and only an error response is logged as a warning.
 */
package com.peldavik.db.replication;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.replication.log.LogSequenceNumber;
import lombok.SneakyThrows;

/**
 * Sends the local checksum of a database checkpoint to a peer, which compares it with its own
 * checkpoint at the same LSN (and reports a divergence); a failed comparison is logged here.
 */
class ChecksumAssertTask implements Runnable, ResponseCallback {
    final ReplicationManager manager;
    final String databaseName;
    final LogSequenceNumber lsn;
    final DeviceId peer;
    final boolean isModifying;

    ChecksumAssertTask(ReplicationManager manager, String databaseName, LogSequenceNumber lsn,
            DeviceId peer, boolean isModifying) {
        this.manager = manager;
        this.databaseName = databaseName;
        this.lsn = lsn;
        this.peer = peer;
        this.isModifying = isModifying;
    }

    @Override
    @SneakyThrows
    public void run() {
        DBDATAMODEL.Checksum checksum =
                manager.blockCache.getCheckpointHeader(databaseName, lsn).getChecksum();
        long signature = manager.blockCache.getCheckpointSignature(databaseName, lsn);
        // No request goes out when there is no 32-bit checksum value to compare.
        if (checksum == null || !checksum.hasValue32Bit()) {
            return;
        }
        DBREPLICATION.VerifyCheckpointChecksumRequest request =
                DBREPLICATION.VerifyCheckpointChecksumRequest.newBuilder()
                        .setDatabaseName(databaseName)
                        .setLsn(lsn.toProto())
                        .setChecksum(checksum)
                        .setCheckpointSignature(signature)
                        .build();
        RpcControl control = RpcControl.create(
                DBREPLICATION.VerifyCheckpointChecksumResponse.getDefaultInstance());
        // The answer to the call is delivered back to handleResponse of this task.
        control.setDefaultExecutorListener(this);
        manager.replicaClients.getClient(peer).verifyCheckpointChecksum(request, control);
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            // getResponse is called only so that a failed call raises its error; the content of a
            // successful response is not used.
            control.getResponse();
        } catch (PBRPCException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Checkpoint %s of database %s could not be verified with d:%s: %s",
                    manager.localDevice, lsn, databaseName, peer, e.getErrorResponse().getErrorMessage());
        }
    }
}
