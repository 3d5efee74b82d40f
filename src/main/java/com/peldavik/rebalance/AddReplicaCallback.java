/*
 * Handles the reply to adding a replica on one device for a replica-set corrector. It counts the
 * add and records the device as a target. It then either reports the result carrying the
 * correction to the corrector's listener, or starts refilling the new replica's object and
 * continues in an AddReplicaResultCallback. The untyped handle and onError cast their arguments
 * and delegate to the typed methods, so results must be ConditionResults and errors must be
 * ErrorResponses.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.mrc.placement.ConditionResult;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

class AddReplicaCallback extends Callback {
    final ReplicaSetCorrector parent;
    final long deviceId;

    AddReplicaCallback(ReplicaSetCorrector parent, long deviceId) {
        this.parent = parent;
        this.deviceId = deviceId;
    }

    /**
     * The device joins the targets before the reply is checked, so later placement steps include
     * it.
     */
    public void handleAddResponse(ConditionResult result) {
        parent.addCounter.increment();
        parent.targetDevices.add(deviceId);
        // A correction ends this step at the listener, and no refill is started for the added
        // device.
        if (result.hasCorrection()) {
            parent.result.correction = result.getCorrection();
            parent.listener.onSuccess(parent.result);
        } else {
            MRCMANAGEMENT.AddReplicaResponse response =
                    (MRCMANAGEMENT.AddReplicaResponse) result.getResponse();
            // The new replica is filled with data from the others before the next step.
            parent.replicaPlacer.resetObjectWithLimit(response.getFileStorageDescriptor(),
                    parent.stripe, deviceId, parent.operationContext,
                    parent.groupId, new AddReplicaResultCallback(this, response));
        }
    }

    @Override
    public void handle(Object result) {
        handleAddResponse((ConditionResult) result);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        parent.handleError(error);
    }

    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
