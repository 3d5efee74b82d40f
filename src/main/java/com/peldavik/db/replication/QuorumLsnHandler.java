/*
 * Callback for a gathering of peer LSNs, which turns the replies into a quorum decision for the
 * caller's callback. handle picks the peers that acknowledged the local LSN, adds the local device
 * and compares the count with requiredAcks; onError passes a gathering failure straight to the
 * caller.
 */
package com.peldavik.db.replication;

import com.peldavik.database2.Database;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.rpc.ErrorResponses;

import java.util.Set;

/**
 * Takes the peers' LSNs gathered for a database: succeeds with the replicas (the local one
 * included) at or above the local LSN if they make up the required quorum, else asks to retry.
 */
class QuorumLsnHandler extends Callback<ReplicaResponses, RPC.RPCHeader.ErrorResponse> {
    final ReplicationManager manager;
    final LogSequenceNumber localLsn;
    final int requiredAcks;
    final Database database;
    final ReplicaSet replicaSet;
    final Callback callback;

    QuorumLsnHandler(ReplicationManager manager, LogSequenceNumber localLsn, int requiredAcks,
            Database database, ReplicaSet replicaSet, Callback callback) {
        this.manager = manager;
        this.localLsn = localLsn;
        this.requiredAcks = requiredAcks;
        this.database = database;
        this.replicaSet = replicaSet;
        this.callback = callback;
    }

    @Override
    public void handle(ReplicaResponses responses) {
        Set<DeviceId> inSync = ReplicationManager.selectAcknowledged(localLsn, responses);
        // The local replica counts toward the quorum itself, so with requiredAcks 2 a single
        // acknowledging peer is enough.
        inSync.add(manager.localDevice);
        if (inSync.size() < requiredAcks) {
            // The failure is typed RETRY and its message gives the count, e.g. 1/2 when no peer
            // acknowledged the local LSN.
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY,
                    "(d:%s) %s: only %d/%d replicas of %s are in sync at %s", manager.localDevice,
                    database.getName(), inSync.size(), requiredAcks, replicaSet, localLsn));
            return;
        }
        callback.onSuccess(inSync);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        callback.onFailure(error);
    }
}
