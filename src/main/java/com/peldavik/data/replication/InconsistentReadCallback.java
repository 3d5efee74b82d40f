/*
 * Turns the result of a local chunk-store read into the reply for an inconsistent-read request. On
 * success it builds a response naming this device and the object version. It adds the block
 * metadata unless only the version was asked for, then adds the file-size update. It sends this
 * with the read's buffer list through the handler. On failure it forwards the error. The stored
 * task is used only to check that completion runs in that task's execution context.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE.InconsistentReadRequest;
import com.peldavik.rpc.RpcContext;

class InconsistentReadCallback extends ResponseSink<ChunkBuffer> {

    final Task                            pendingRequest;
    final StorageDevice                      store;
    final InconsistentReadRequest readRequest;
    final InconsistentReadHandler   handler;
    final RpcContext                     channel;
    final OpenFileRef                      file;
    final BucketedTimer                    timer;

    InconsistentReadCallback(InconsistentReadHandler handler, Task pendingRequest, StorageDevice store,
            InconsistentReadRequest readRequest, RpcContext channel, OpenFileRef file, BucketedTimer timer) {
        this.handler = handler;
        this.pendingRequest = pendingRequest;
        this.store = store;
        this.readRequest = readRequest;
        this.channel = channel;
        this.file = file;
        this.timer = timer;
    }

    public void onReadComplete(ChunkBuffer readResult, ExecutionPolicy context) {
        // The handler submits the read with pendingRequest.getContext(), so completion must come
        // back on that same context.
        assert pendingRequest.getContext() == context;

        // read successful
        final STORAGESERVICE.InconsistentReadResponse.Builder procResp = STORAGESERVICE.InconsistentReadResponse.newBuilder();

        procResp.setDeviceId(store.getConfig().getDeviceId());
        procResp.setObjectVersion(readResult.getObjectVersion());
        // A version-only read returns no data buffer, so block metadata is left out and the reply
        // names just the device and the version.
        if (readRequest.getReadOnlyObjectVersion()) {
            assert readResult.getBuffer() == null;
        } else {
            procResp.addAllBlockMetadata(readResult.getBlockMetadata());
        }

        STORAGESERVICE.StorageServiceResponse response = STORAGESERVICE.StorageServiceResponse.newBuilder()
                .setInconsistentReadResponse(procResp).setFileSizeUpdate(readResult.getFileSize()).build();
        // The buffer list travels beside the protobuf response as bulk data rather than inside it.
        handler.sendResponse(channel, response, readResult.getBufferList(), file, this.timer);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy context) {
        handler.sendError(channel, error, file, this.timer);
    }

    @Override
    public void deliver(ChunkBuffer message, ExecutionPolicy context) {
        onReadComplete(message, context);
    }
}
