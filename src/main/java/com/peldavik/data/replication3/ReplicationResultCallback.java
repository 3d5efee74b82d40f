/*
 * Wraps a reset caller's callback. Successes pass straight through, and an error is replaced by
 * the operation's recorded failure when that failure includes a device I/O or device-full error.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicationResultCallback extends Callback {
    private final Callback callback;
    /**
     * Set by ReplicaRetryJob's constructor and must be non-null before an error arrives; a reused
     * callback is pointed at each newer job.
     */
    ReplicationOperation operation;

    ReplicationResultCallback(Callback callback) {
        this.callback = callback;
    }

    public void forwardSuccess(Void result) {
        this.callback.onSuccess(result);
    }

    // A recorded device I/O or device-full failure takes precedence over the reported error.
    public void forwardError(RPC.RPCHeader.ErrorResponse error) {
        // Example: a reported RETRY error with a recorded failure holding DEVICE_FULL yields the
        // failure's error, while with no recorded failure the RETRY error passes on unchanged.
        if (this.operation.getFailure() == null || (!this.operation.getFailure().hasErrorOfType(RPC.ErrorType.DEVICE_IO_ERROR) && !this.operation.getFailure().hasErrorOfType(RPC.ErrorType.DEVICE_FULL))) {
            this.callback.onFailure(error);
        } else {
            this.callback.onFailure(this.operation.getFailure().getError());
        }
    }

    @Override
    public void handle(Object result) {
        forwardSuccess((Void) result);
    }

    @Override
    public void onError(Object error) {
        forwardError((RPC.RPCHeader.ErrorResponse) error);
    }
}
