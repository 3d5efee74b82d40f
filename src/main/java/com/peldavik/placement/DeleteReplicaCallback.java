package com.peldavik.placement;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;

/**
 * Ends the metadata removal of a replica (DELETE) that follows the reset placement; then the
 * replica's data is deleted on the removed device and the next correction runs
 * ({@link PlacementCallback}).
 */
class DeleteReplicaCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

    final ReplicaCorrectionTask task;
    /** The replica set the removal was made against. */
    final FILEDATAMODEL.ReplicaSet replicaSet;
    final long deviceId;

    DeleteReplicaCallback(ReplicaCorrectionTask task, FILEDATAMODEL.ReplicaSet replicaSet,
            long deviceId) {
        this.task = task;
        this.replicaSet = replicaSet;
        this.deviceId = deviceId;
    }

    @Override
    public void handle(Void result) {
        task.deleteCounter.increment();
        // The set as the removal left it: the removed device is the one not in it.
        FILEDATAMODEL.ReplicaSet.Builder newReplicaSet = replicaSet.toBuilder().clearDeviceId()
                .setVersion(replicaSet.getVersion() + 1);
        for (Long id : replicaSet.getDeviceIdList()) {
            if (id != deviceId) {
                newReplicaSet.addDeviceId(id);
            }
        }
        // forceRetry holds the task's skip-delete-for-drain-mode setting (FilePlacementEnforcer ->
        // SegmentPlacer -> here): a draining device then keeps its data.
        task.replicaSetOperations.deleteReplica(task.replicaState.stripe, replicaSet,
                newReplicaSet.build(), task.throttle, task.forceRetry, new PlacementCallback(this));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError(error, "removeReplica");
    }
}
