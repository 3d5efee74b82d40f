package com.peldavik.db.replication.async;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

/**
 * Logs that a subscription was closed and completes the given callback.
 */
class StreamTerminateCallback implements ResponseCallback {
    final ReplicationSubscription subscription;
    final String databaseName;
    final Callback callback;

    StreamTerminateCallback(ReplicationSubscription subscription, String databaseName, Callback callback) {
        this.subscription = subscription;
        this.databaseName = databaseName;
        this.callback = callback;
    }

    /**
     * Success is reported only if getResponse returns without throwing; an RPC error goes to
     * onFailure with its error response instead.
     */
    @Override
    public void handleResponse(RpcControl control) {
        try {
            control.getResponse();
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Terminated database change stream subscription %s",
                    databaseName, subscription.streamId);

            // The termination RPC carries no result, so success is signalled with null.
            callback.onSuccess(null);
        } catch (PBRPCException e) {
            callback.onFailure(e.getErrorResponse());
        }

    }
}
