/*
 * Adapts the RPC reply of a consistency check to the caller's generic callback. The reply message
 * is cast to CheckConsistencyResponse, and its result field becomes the success value. An
 * IOException raised while reading the reply is logged at debug level and turned into an error
 * response for onFailure.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class CheckConsistencyCallback implements ResponseCallback {
    final Callback downstream;
    final MaintenanceDispatcher owner;

    CheckConsistencyCallback(MaintenanceDispatcher owner,
            Callback callback) {
        this.owner = owner;
        this.downstream = callback;
    }

    @Override
    public void handleResponse(RpcControl response) {
        try {
            REMOTEMAINTENANCE.CheckConsistencyResponse _response =
                    REMOTEMAINTENANCE.CheckConsistencyResponse.class
                            .cast(response.getResponse());
            downstream.onSuccess(_response.getResult());
        } catch (IOException e) {
            Logging.logMessage(
                    Logging.LEVEL_DEBUG,
                    this,
                    "Remote JNI request failed: %s", e);
            downstream.onFailure(ErrorResponses.fromIOException(e));
        }
    }
}
