/*
 * Adapts a generic Callback into the reply for a delete-replica RPC. Success sends an empty
 * DeleteReplicaResponse and failure sends the error response; both paths then stop the per-request
 * HistogramTimer.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.rpc.RpcContext;

class DeleteReplicaHandler extends Callback {
    final StorageServiceManagementImpl service;
    final RpcContext rpc;
    final HistogramTimer callback;

    DeleteReplicaHandler(StorageServiceManagementImpl service, RpcContext rpc, HistogramTimer callback) {
        this.service = service;
        this.rpc = rpc; 
        this.callback = callback;
    }

    /**
     * The Boolean result is ignored, so the reply is always the default instance; the timer is
     * stopped only after the response is sent.
     */
    public void onDeleted(Boolean result) {
        StorageServiceManagementImpl.sendResponse(rpc, STORAGESERVICEMANAGEMENT.DeleteReplicaResponse.getDefaultInstance(),
                null, service.deleteReplicaTimer);
        callback.stop();
    }

    public void onDeleteFailed(RPC.RPCHeader.ErrorResponse error) {
        // On failure this method decrements the service's deleteReplicaTimer itself, because
        // sendResponse, which receives that timer on success, is not called here.
        service.deleteReplicaTimer.decrement();
        rpc.sendErrorResponse(error);
        callback.stop();
    }

    @Override
    public void handle(Object result) {
        onDeleted((Boolean) result);
    }

    @Override
    public void onError(Object error) {
        onDeleteFailed((RPC.RPCHeader.ErrorResponse) error);
    }
}
