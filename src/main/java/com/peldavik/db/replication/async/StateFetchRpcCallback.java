/*
 * Adapts the RPC layer's reply to a getState request into callback outcomes. A decoded reply
 * becomes a FetchedState that holds the message and its response buffer. A PBRPCException becomes
 * an IO_ERROR response carrying its message, and any other throwable is logged and turned into an
 * internal error response.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.proto.DBREPLICATION.GetStateResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

class StateFetchRpcCallback implements ResponseCallback {
    final Callback callback;
    final ReplicationStateFetcher owner;

    StateFetchRpcCallback(ReplicationStateFetcher owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            RpcResponse response = control.getResponseObject();

            // The response buffer travels with the message; on the fetchMissingState path it is
            // freed in applyFetchedState.
            callback.onSuccess(new FetchedState((DBREPLICATION.GetStateResponse) response.getMessage(),
                    response.getResponseBuffer()));
        } catch (PBRPCException e) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR, e.getMessage()));
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
            callback.onFailure(ErrorResponses.fromInternalError(t));
        }
    }
}
