/*
 * Receives the outcome of a block write made for an initial fast write and answers the RPC through
 * the handler. A null write response counts as overwritten data: it is logged and reported with a
 * RETRY_OTHER_IMMEDIATELY error instead of a success. A non-null response is wrapped in an
 * InitialFastWriteResponse and passed to complete, and errors go straight to fail.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitialFastWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitialFastWriteResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

class BackupInitialFastWriteCallback extends ResponseSink<OSDWriteResponse> {
    final Task task;
    /**
     * The request is kept only for its file id in the overwrite log message.
     */
    final InitialFastWriteRequest request;

    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final BackupInitialFastWriteHandler handler;

    BackupInitialFastWriteCallback(BackupInitialFastWriteHandler handler,
                                   Task task, InitialFastWriteRequest request,
                                   RpcContext rpc, OpenFileRef file, BucketedTimer timer) {
        this.handler = handler;
        this.task = task;
        this.request = request;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void deliver(OSDWriteResponse response, ExecutionPolicy context) {
        // Delivery is expected on the same execution context the task runs on; with assertions
        // enabled, a mismatch fails here.
        assert task.getContext() == context;
        if (response == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Data was overwritten in fast initial write on file %s", request.getFileId());
            ErrorResponse err = ErrorResponses.getErrorResponse(ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Overwrote data in fast initial write.");
            handler.fail(rpc, err, file, timer);
            return;
        }
        handler.complete(rpc,
                InitialFastWriteResponse.newBuilder().setWriteResponse(response).build(),
                null,
                file,
                timer);
    }

    @Override
    public void deliverError(ErrorResponse response, ExecutionPolicy context) {
        handler.fail(rpc, response, file, timer);
    }
}
