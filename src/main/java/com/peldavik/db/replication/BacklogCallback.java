/*
 * Untyped handle and onError calls are cast and forwarded to typed handlers, and only a success
 * touches shared state: the owning backlog's applied counter.
 */
package com.peldavik.db.replication;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Counts each backlogged entry the applier later confirms; errors are ignored.
 */
class BacklogCallback extends Callback
{
    final ReplicaBacklog backlog;

    BacklogCallback(ReplicaBacklog backlog)
    {
        this.backlog = backlog;
    }

    public void handleSuccess(Void v)
    {
        this.backlog.appliedCounter.increment();
    }

    public void handleError(RPC.RPCHeader.ErrorResponse response)
    {
    }

    @Override
    public void handle(Object o)
    {
        // Void has no instances, so this cast succeeds only for null; any other object throws
        // ClassCastException.
        handleSuccess((Void) o);
    }

    @Override
    public void onError(Object o)
    {
        handleError((RPC.RPCHeader.ErrorResponse) o);
    }
}
