/*
 * Completes a repair-object RPC from a Callback, taking the RpcContext, the service timer, the
 * closeable and the HistogramTimer from the owning RepairObjectCallback.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;

class RepairObjectHandler extends Callback {

    final RepairObjectCallback owner;

    RepairObjectHandler(RepairObjectCallback owner) {
        this.owner = owner;
    }

    public void onRepaired(Void dummy) {
        // The closeable is closed first on both paths, before the reply is sent and the timer is
        // stopped.
        owner.closeable.close();
        StorageServiceManagementImpl.sendResponse(owner.rpc,
                STORAGESERVICEMANAGEMENT.RepairObjectResponse.getDefaultInstance(),
                null, owner.service.repairObjectTimer);
        owner.callback.stop();
    }

    public void onRepairFailed(RPC.RPCHeader.ErrorResponse error) {
        owner.closeable.close();
        // Failure decrements repairObjectTimer here, since sendResponse is not called on this
        // path.
        owner.service.repairObjectTimer.decrement();
        owner.rpc.sendErrorResponse(error);
        owner.callback.stop();
    }

    @Override
    public void handle(Object result) {
        onRepaired((Void) result);
    }

    @Override
    public void onError(Object error) {
        onRepairFailed((RPC.RPCHeader.ErrorResponse) error);
    }
}
