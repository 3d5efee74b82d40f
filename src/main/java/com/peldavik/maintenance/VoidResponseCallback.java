/*
 * Completes a caller's callback for remote calls whose reply carries no useful value. Success is
 * reported as onSuccess(null). An IOException from reading the reply is logged at debug level and
 * passed to onFailure as an error response.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class VoidResponseCallback implements ResponseCallback {
    final Callback downstream;
    final MaintenanceDispatcher owner;

    VoidResponseCallback(MaintenanceDispatcher owner, Callback callback) {
        this.owner = owner;
        this.downstream = callback;
    }

    @Override
    public void handleResponse(RpcControl response) {
        try {
            // Called only so that a failed call surfaces as an IOException; the reply itself is
            // discarded.
            response.getResponse();
            downstream.onSuccess(null);
        } catch (IOException e) {
            Logging.logMessage(
                    Logging.LEVEL_DEBUG,
                    this,
                    "Remote JNI request failed: %s", e);
            downstream.onFailure(ErrorResponses.fromIOException(e));
        }
    }
}
