/*
 * Reports a value or error to a wrapped Callback and then closes a replication file reference; the
 * ExecutionPolicy argument is not used.
 */
package com.peldavik.data;

import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

class ClosingSink extends ResponseSink {
    final Callback callback;
    final ReplicationFileRef resource;

    ClosingSink(Callback callback, ReplicationFileRef resource) {
        this.callback = callback;
        this.resource = resource;
    }

    @Override
    public void deliver(Object value, ExecutionPolicy callback) {
        try {
            // The finally block closes the reference even when the callback throws, and each
            // delivery calls close again.
            this.callback.onSuccess(value);
        } finally {
            resource.close();
        }
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback) {
        try {
            this.callback.onFailure(error);
        } finally {
            resource.close();
        }
    }
}
