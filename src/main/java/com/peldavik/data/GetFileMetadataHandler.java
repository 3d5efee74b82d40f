/*
 * Turns a FileVersionMetadata delivered through ResponseSink into a GetFileMetadataResponse for
 * the RPC, or forwards an error response instead. In both cases the per-request HistogramTimer is
 * stopped after the reply is sent.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.proto.Storage;
import com.peldavik.rpc.RpcContext;

class GetFileMetadataHandler extends ResponseSink {

    final StorageServiceManagementImpl service;
    final RpcContext rpc;
    final HistogramTimer callback;

    GetFileMetadataHandler(StorageServiceManagementImpl service, RpcContext rpc, HistogramTimer callback) {
        this.service = service;
        this.rpc = rpc;
        this.callback = callback;

    }

    public void replyWithMetadata(Storage.FileVersionMetadata metadata, ExecutionPolicy executionPolicy) {
        // Checked only when assertions are enabled; deliver passes its policy straight through.
        assert executionPolicy.isShared();

        STORAGESERVICEMANAGEMENT.GetFileMetadataResponse.Builder responseBuilder =
                STORAGESERVICEMANAGEMENT.GetFileMetadataResponse.newBuilder();
        responseBuilder.setObjectSize(metadata.getObjectSizeBytes());
        responseBuilder.setTruncateEpoch(metadata.getTruncateEpoch());

        // The EC commit id, the dirty flag and the ungraceful-close flag are set only when EC
        // metadata is present; otherwise the response carries just the object size and truncate
        // epoch.
        if (metadata.hasEcMetadata()) {
            responseBuilder.setEcCommitId(metadata.getEcMetadata().getCommitId());
            responseBuilder.setEcDirty(metadata.getEcMetadata().getDirty());
            // The close-condition field takes precedence, and any condition other than
            // GRACEFUL_CLOSE yields true. Without that field the older graceful flag is inverted,
            // so a false flag also yields true.
            if (metadata.hasFileCloseCondition()) {
                responseBuilder.setUngracefullyClosed(
                        metadata.getFileCloseCondition() != Storage.FileVersionMetadata.Condition.GRACEFUL_CLOSE);
            } else {
                responseBuilder.setUngracefullyClosed(!metadata.getOBSOLETEGracefulClose()); 
            }
        }
        StorageServiceManagementImpl.sendResponse(rpc, responseBuilder.build(), null, service.getMetadataTimer);
        callback.stop();
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy executionPolicy) {
        // The error path decrements getMetadataTimer directly, because sendResponse, which gets
        // that timer on success, is not called.
        service.getMetadataTimer.decrement();
        rpc.sendErrorResponse(error);
        callback.stop();
    }

    @Override
    public void deliver(Object result, ExecutionPolicy executionPolicy) {
        replyWithMetadata((Storage.FileVersionMetadata)result, executionPolicy);
    }
}
