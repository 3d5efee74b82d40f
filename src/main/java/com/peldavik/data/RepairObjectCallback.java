package com.peldavik.data;

import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.rpc.RpcContext;

/**
 * Receives a valid copy of a broken object read from another replica and writes it over the local
 * object; the repair is then answered by {@link RepairObjectHandler}.
 */
class RepairObjectCallback extends Callback<ChunkBuffer, RPC.RPCHeader.ErrorResponse> {
    final StorageServiceManagementImpl service;
    final STORAGESERVICEMANAGEMENT.RepairObjectRequest request;
    final OpenFileRef closeable;
    final StorageDevice device;
    final RpcContext rpc;
    final HistogramTimer callback;

    RepairObjectCallback(StorageServiceManagementImpl service,
            STORAGESERVICEMANAGEMENT.RepairObjectRequest request, OpenFileRef closeable,
            StorageDevice device, RpcContext rpc, HistogramTimer callback) {
        this.service = service;
        this.request = request;
        this.closeable = closeable;
        this.device = device;
        this.rpc = rpc;
        this.callback = callback;
    }

    @Override
    public void handle(ChunkBuffer validCopy) {
        try {
            service.checkObjectOnDevice(request.getObjectNumber(), validCopy, closeable.getFile(),
                    device.getChunkStore(), new RepairObjectHandler(this));
        } finally {
            // The write took its own view of the data.
            validCopy.free();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        new RepairObjectHandler(this).onRepairFailed(error);
    }
}
