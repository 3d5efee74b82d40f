/*
 * Reacts to a change in a replicated file's peer list. It stops early when the local device is
 * unavailable, and finishes quietly when the peer list is null, which it logs as the local replica
 * having been deleted. Otherwise it queues lease removal for the current peers and demotes a
 * backup whose primary has left the set. When this replica is primary, it also sends the newly
 * added peers a query of its objects. Every path past the availability check completes the
 * callback with success and a null result.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.proto.RPC;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

class ReplicaSetChangeTask extends AbstractReplicaTask {

    final ReplicationStage service;
    final ReplicatedFile replica;
    final List<DeviceTarget> oldReplicas;
    final ReplicationFileRef replicaInfo;

    ReplicaSetChangeTask(ReplicationStage service, String operationId, Callback cb, ReplicatedFile f,
            List<DeviceTarget> old, ReplicationFileRef fr) {

        super(operationId, cb);

        this.service = service;
        this.replica = f;
        this.oldReplicas = old;
        this.replicaInfo = fr;
    }

    @Override
    public void run() {
        // A true result ends the task without completing the callback here.
        if (service.device.rejectIfUnavailable(getCallback())) {
            return;
        }
        List<DeviceTarget> replicas = replica.getPeers();
        if (replicas == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Local replica was deleted (f:%s d:%s old:%s v:%d)", replica.getFileId(),
                        replica.getDeviceId(),
                        oldReplicas == null ? "n.a." : oldReplicas,
                        replica.getReplicaSetVersion());
            }
            getCallback().onSuccess(null);
            return;
        }
        // Lease removal is queued before any role check, so it happens on every path that follows.
        service.leaseClient.enqueueLeaseRemoval(replica.getCellId(), replicas);

        ReplicaOperations rep = replica.getOperationsHandler();

        // backup whose replica list is empty or no longer contains the primary
        DeviceTarget primary = replica.getPrimaryDevice();
        // Example: a backup with peers [A, B] whose recorded primary C is missing takes this
        // branch. With a null primary, only an empty peer list does.
        if (rep.getReplicaState() == ReplicaRole.BACKUP &&
                (replicas.isEmpty() || primary != null &&
                        !replicas.contains(primary))) {

            try {
                // When setHandler returns true, the primary is cleared and the task ends. A false
                // result falls through to the normal logging and checks.
                if (replica.setHandler(ReplicaRole.BACKUP, ReplicaStates.initial())) {
                    if (Logging.isDebug()) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                "remote replicas changed for replicated file " +
                                        "(f:%s d:%s state:%s old:%s new:[] v:%d)",
                                replica.getFileId(), replica.getDeviceId(),
                                ReplicaRole.UNKNOWN,
                                oldReplicas == null ? "n.a." : oldReplicas,
                                replica.getReplicaSetVersion());
                    }

                    replica.setPrimaryDevice(null);
                    getCallback().onSuccess(null);
                    return;
                }
            } catch (ErrorResponseException err) {
                // The assertion allows only RETRY_OTHER_IMMEDIATELY. With assertions off, any
                // error type is swallowed and reported as success.
                assert err.getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY : 
                    "Expected concurrent close error, but got " + err;

                getCallback().onSuccess(null);
                return;
            }
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "remote replicas changed for replicated file " + 
                    "(f:%s d:%s state:%s old:%s new:%s v:%d)",
                    replica.getFileId(), replica.getDeviceId(), rep.getReplicaState(),
                    oldReplicas == null ? "n.a." : oldReplicas,
                    replicas, replica.getReplicaSetVersion());
        }

        // Without an old list there is nothing to compare against, and an empty list leaves no
        // peer to update.
        if (replicas.isEmpty() ||  oldReplicas == null) {
            getCallback().onSuccess(null);
            return;
        }

        // Set difference: new [A, B, C] minus old [A, B] leaves added = {C}.
        Collection<DeviceTarget> added = new HashSet<>(replicas);
        added.removeAll(oldReplicas);

        // Only a primary sends its state, and only when at least one peer is new.
        if (rep.getReplicaState() != ReplicaRole.PRIMARY || added.isEmpty()) {
            getCallback().onSuccess(null);
            return;
        }

        Callback cb = getCallback();
        // the added replicas get the primary's state (a forced backup reset)
        rep.queryObjects(replicaInfo, added,
                new PassThroughHandler(ResponseSink.ofCallback(new ReplicaSetChangeCallback(this, cb))), this);
    }

}
