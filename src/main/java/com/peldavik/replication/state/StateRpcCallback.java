/*
 * Receives the getState RPC result for one StateFetcher. On success it takes the GetStateResponse
 * and its attached buffer and queues a StateResponseTask on the fetcher's shard locker, so the
 * response is handled as a locked task rather than inside this callback. A PBRPCException becomes
 * an error response that keeps the exception's error type and names the source device. Any other
 * Throwable is logged at ERROR and converted into an internal error.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.proto.DBREPLICATION.GetStateResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Callback for the Rpc that requests state from another replica. Converts into a backgrounded Task that processes
 * the response.
 */
class StateRpcCallback implements ResponseCallback {
    final StateFetcher fetcher;
    final Callback callback;

    StateRpcCallback(StateFetcher fetcher, Callback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            RpcResponse response = control.getResponseObject();
            // The cast relies on the RpcControl having been created with the GetStateResponse
            // prototype in StateFetcher.fetch.
            DBREPLICATION.GetStateResponse getStateResponse =
                    (DBREPLICATION.GetStateResponse) response.getMessage();
            // The raw buffer is passed on with the parsed message, so the task that handles it
            // becomes responsible for it.
            ReusableBuffer responseBuffer = response.getResponseBuffer();
            fetcher.shardLocker.lockShard(
                    new StateResponseTask(this, fetcher.request.getDatabaseName(),
                                          getStateResponse,
                                          responseBuffer));
        } catch (PBRPCException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Error when fetching state from %s for %s: %s",
                               fetcher.localDevice, fetcher.request.getDevice(), fetcher.request.getDatabaseName(), e);
            callback.onFailure(ErrorResponses.getErrorResponse(
                    e.getErrorType(),
                    "getState() from %s failed with %s",
                    fetcher.request.getDevice(),
                    e.getMessage()));
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.onFailure(ErrorResponses.fromInternalError(e));
        }
    }
}
