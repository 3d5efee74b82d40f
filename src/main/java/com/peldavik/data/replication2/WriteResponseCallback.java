/*
 * Adapts an OSD write reply for a caller that only needs to know the write finished. deliver casts
 * the incoming result, and onWriteResponse then forwards null to the delegate. Error responses
 * reach the delegate directly through submitError.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;

/** Passes a write response on to the delegate as an empty result; errors are passed on unchanged. */
class WriteResponseCallback extends ResponseSink {
    final BackupHandler owner;
    final ResponseSink delegate;

    WriteResponseCallback(BackupHandler owner,
                          ResponseSink delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    /**
     * The response contents are discarded; the delegate receives null through submit, under the
     * same execution policy.
     */
    public void onWriteResponse(GlobalTypes.OSDWriteResponse response,
                                ExecutionPolicy executionPolicy) {
        delegate.submit(null, executionPolicy);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse,
                             ExecutionPolicy executionPolicy) {
        delegate.submitError(errorResponse, executionPolicy);
    }

    @Override
    public void deliver(Object result, ExecutionPolicy executionPolicy) {
        // A non-null result of any other type makes this cast throw ClassCastException, so the
        // delegate is not notified.
        onWriteResponse((GlobalTypes.OSDWriteResponse) result, executionPolicy);
    }
}
