package com.peldavik.placement;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Ends the metadata add of a replica. The device joins the targets, so later placement steps
 * include it; then the next correction runs.
 */
class AddReplicaCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

    final ReplicaCorrectionTask task;
    final long deviceId;

    AddReplicaCallback(ReplicaCorrectionTask task, long deviceId) {
        this.task = task;
        this.deviceId = deviceId;
    }

    @Override
    public void handle(Void result) {
        task.addCounter.increment();
        task.targetDeviceIds.add(deviceId);
        task.processNext();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError(error, "addReplica");
    }
}
