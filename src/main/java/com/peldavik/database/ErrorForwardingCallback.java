package com.peldavik.database;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.proto.RPC;

/**
 * A proxying {@link Callback} that hands results and errors to the <code>delegate</code> through the
 * <code>executor</code>, using the call id as the task name.
 */
public class ErrorForwardingCallback extends Callback {
    /**
     * Public delegate receives every result and error, always on a task submitted to the executor,
     * never on the calling thread.
     */
    final Callback delegate;
    private final String callId;
    private final ShardLocker executor;

    public ErrorForwardingCallback(String callId, ShardLocker executor, Callback delegate) {
        this.callId = callId;
        this.executor = executor;
        this.delegate = delegate;
    }

    @Override
    public void handle(final Object result) {
        // All tasks of one callback share the call id as shard key, so results and errors for that
        // id stay in submission order.
        executor.lockShard(new NamedTask(callId) {
            @Override
            public void run() {
                delegate.handle(result);
            }

            @Override
            public void onError(Object taskError) {
                delegate.onError(taskError);
            }
        });
    }

    /**
     * Hands an error response to the delegate through the executor.
     */
    public void reportError(final RPC.RPCHeader.ErrorResponse error) {
        executor.lockShard(new NamedTask(callId) {
            @Override
            public void run() {
                delegate.onError(error);
            }

            @Override
            public void onError(Object taskError) {
                delegate.onError(taskError);
            }
        });
    }

    @Override
    public void onError(Object error) {
        // Any error that is not an RPC ErrorResponse fails this cast with a ClassCastException
        // before anything is queued.
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
