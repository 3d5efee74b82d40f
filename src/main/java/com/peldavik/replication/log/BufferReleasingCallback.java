/*
 * Wraps a completion callback so the given buffer goes back to the pool before the result is
 * passed on. LogApplier uses it for the view buffer it makes when a batch starts with obsolete
 * entries, so the view is freed on both success and failure.
 */
package com.peldavik.replication.log;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class BufferReleasingCallback extends Callback {
    final ReusableBuffer buffer;
    final Callback completion;
    final LogApplier owner;

    BufferReleasingCallback(LogApplier owner, ReusableBuffer buffer, Callback completion) {
        this.owner = owner;
        this.buffer = buffer;
        this.completion = completion;
    }

    public void completeSuccess(Void result) {
        BufferPool.free(buffer);
        completion.onSuccess(null);
    }

    public void completeError(RPC.RPCHeader.ErrorResponse cause) {
        BufferPool.free(buffer);
        completion.onFailure(cause);
    }

    @Override
    public void handle(Object result) {
        // The result is cast but not passed on: the wrapped callback always receives null.
        completeSuccess((Void) result);
    }

    @Override
    public void onError(Object cause) {
        completeError((RPC.RPCHeader.ErrorResponse) cause);
    }
}
