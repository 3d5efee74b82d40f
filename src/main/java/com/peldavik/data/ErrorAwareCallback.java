package com.peldavik.data;

import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

/**
 * Callback that forwards to a {@link ResponseSink}. Expired or cancelled errors are submitted with the
 * deferred policy, everything else with the immediate or the bounded one.
 */
public class ErrorAwareCallback extends Callback {
    private final ResponseSink sink;
    private final boolean immediate;

    public ErrorAwareCallback(ResponseSink sink, boolean immediate) {
        this.sink = sink;
        this.immediate = immediate;
    }

    @Override
    public void handle(Object val) {
        sink.submit(val, pickCallback());
    }

    public void deliverError(RPC.RPCHeader.ErrorResponse error) {
        final ExecutionPolicy callback;
        // Expired or cancelled errors always use the deferred policy, whatever immediate says.
        if ( AbstractRpcTask.isExpiredOrCancelled(error)) {
            callback = ExecutionPolicy.deferred();
        } else {
            callback = pickCallback();
        }
        sink.submitError(error, callback);
    }

    /**
     * immediate is fixed at construction and chooses between the immediate and bounded policies.
     */
    private ExecutionPolicy pickCallback() {
        return immediate ? ExecutionPolicy.immediate() : ExecutionPolicy.bounded();
    }

    @Override
    public void onError(Object error) {
        // A non-ErrorResponse error fails here with ClassCastException.
        deliverError((RPC.RPCHeader.ErrorResponse) error);
    }

}
