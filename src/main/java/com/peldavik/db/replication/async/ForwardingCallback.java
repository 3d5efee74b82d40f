/*
 * Adapts a generic Callback to a delegate. A success result is cast to a log sequence number and
 * reported to the delegate as success with a null value. A failure is cast to an error response
 * and passed through unchanged.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ForwardingCallback extends Callback {
    final Callback delegate;
    final ReplicationSubscription fetcher;

    ForwardingCallback(ReplicationSubscription fetcher, Callback delegate) {
        this.fetcher = fetcher;
        this.delegate = delegate;
    }

    /**
     * The LSN is dropped here, so the delegate only learns that the operation succeeded.
     */
    public void succeed(LogSequenceNumber lsn) {
        delegate.onSuccess(null);
    }

    public void fail(RPC.RPCHeader.ErrorResponse response) {
        delegate.onFailure(response);
    }

    @Override
    public void handle(Object result) {
        succeed((LogSequenceNumber) result);
    }

    @Override
    public void onError(Object failure) {
        fail((RPC.RPCHeader.ErrorResponse) failure);
    }
}
