/*
 * Callback that turns the peer LSN replies gathered before removing a replica into a go or no-go
 * for the caller. handle keeps the peers that acknowledged the local LSN and lets
 * ReplicationManager.checkReplicaRemoval judge them against the candidate and the peer list;
 * onError forwards a failed gathering unchanged.
 */
package com.peldavik.db.replication;

import com.peldavik.database2.Database;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.List;
import java.util.Set;

/**
 * Takes the peers' LSNs gathered before a replica is removed: the removal may go on only if
 * enough replicas stay in sync without the candidate.
 */
class ReplicaRemovalLsnHandler extends Callback<ReplicaResponses, RPC.RPCHeader.ErrorResponse> {
    final ReplicationManager manager;
    final LogSequenceNumber localLsn;
    final Database database;
    final DeviceId candidate;
    final List<DeviceId> peers;
    final Callback callback;

    ReplicaRemovalLsnHandler(ReplicationManager manager, LogSequenceNumber localLsn, Database database,
            DeviceId candidate, List<DeviceId> peers, Callback callback) {
        this.manager = manager;
        this.localLsn = localLsn;
        this.database = database;
        this.candidate = candidate;
        this.peers = peers;
        this.callback = callback;
    }

    @Override
    public void handle(ReplicaResponses responses) {
        Set<DeviceId> acknowledged = ReplicationManager.selectAcknowledged(localLsn, responses);
        // Unlike the quorum handler, the local device is not added to the acknowledged set here;
        // it is passed to the check separately.
        try {
            ReplicationManager.checkReplicaRemoval(database, manager.localDevice, candidate, peers,
                    acknowledged);
        } catch (ErrorResponseException e) {
            // A refused removal reaches the caller as the error response the exception carries.
            callback.onFailure(e.getErrorResponse());
            return;
        }
        callback.onSuccess(null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        callback.onFailure(error);
    }
}
