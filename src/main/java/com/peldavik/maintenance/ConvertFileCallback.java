/*
 * Adapts the RPC reply of a file conversion step to the caller's generic callback. The reply is
 * cast to ConvertFileResponse, and its change-applied flag becomes the success value. An
 * IOException from reading the reply is logged at debug level and passed to onFailure as an error
 * response.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.REMOTEMAINTENANCE.ConvertFileResponse;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class ConvertFileCallback implements ResponseCallback {
    final Callback downstream;
    final MaintenanceDispatcher owner;

    ConvertFileCallback(MaintenanceDispatcher owner,
            Callback callback) {
        this.owner = owner;
        this.downstream = callback;
    }

    @Override
    public void handleResponse(RpcControl response) {
        try {
            REMOTEMAINTENANCE.ConvertFileResponse _response =
                    REMOTEMAINTENANCE.ConvertFileResponse.class
                            .cast(response.getResponse());
            downstream.onSuccess(_response.getChangeApplied());
        } catch (IOException e) {
            Logging.logMessage(
                    Logging.LEVEL_DEBUG,
                    this,
                    "Remote JNI request failed: %s", e);
            downstream.onFailure(ErrorResponses.fromIOException(e));
        }
    }
}
