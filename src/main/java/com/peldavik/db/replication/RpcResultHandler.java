/*
 * Turns a finished RPC into a callback call: a response read without error reports success with
 * null, and a PBRPCException reports its error response as the failure.
 */
package com.peldavik.db.replication;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class RpcResultHandler implements ResponseCallback {
    final ReplicationManager manager;
    final  Callback callback;

    RpcResultHandler(ReplicationManager manager, Callback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void handleResponse(RpcControl rpcControl) {
        try {
            // Called only to surface an error; the response value itself is dropped.
            rpcControl.getResponse();
            callback.onSuccess(null);
        } catch (PBRPCException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }
}
