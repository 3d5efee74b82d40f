/*
 * Turns the result of an asynchronous read into the RPC reply. A chunk buffer becomes a read
 * response carrying its block metadata and data buffers, and an error becomes an error reply. Both
 * paths go through the owning operation's sendResponse or sendError, which close the storage file,
 * decrement the in-flight counter and stop the timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

import java.util.List;

class ReadCallback extends Callback<ChunkBuffer, RPCHeader.ErrorResponse> {

    final RpcContext rpc;
    final ReadOperation operation;
    final OpenFileRef storageFile;
    final BucketedTimer accounting;

    ReadCallback(final ReadOperation operation, final RpcContext rpc,
            final OpenFileRef storageFile, final BucketedTimer accounting) {
        this.operation = operation;
        this.rpc = rpc;
        this.storageFile = storageFile;
        this.accounting = accounting;
    }

    public void sendReadResponse(final ChunkBuffer readResponse) {
        final List blockMetadata = readResponse.getBlockMetadata();
        final STORAGESERVICE.StorageServiceResponse response = STORAGESERVICE.StorageServiceResponse
                .newBuilder()
                .setReadResponse(
                        STORAGESERVICE.ReadResponse.newBuilder()
                        .addAllBlockMetadata(blockMetadata)).build();

        // The chunk's buffer list is sent as the response's data. Because each path decrements the
        // in-flight counter, completing one read through both handle and onError would decrement
        // it twice.
        operation.sendResponse(rpc, response, readResponse.getBufferList(), storageFile,
                accounting);
    }

    public void sendErrorResponse(final RPCHeader.ErrorResponse error) {
        operation.sendError(rpc, error, storageFile, accounting);
    }

    @Override
    public void handle(final ChunkBuffer result) {
        sendReadResponse(result);
    }

    @Override
    public void onError(final RPCHeader.ErrorResponse error) {
        sendErrorResponse(error);
    }
}
