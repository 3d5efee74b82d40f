/*
 * Turns a delete-replica RPC reply into success or failure on a plain Callback. deleteReplica
 * targets a single device, so no collector sits between the reply and the caller.
 */
package com.peldavik.f.scrub;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class DeleteReplicaCallback implements ResponseCallback {
    final ReplicaSetOperations owner;
    final Callback cb;
    
    DeleteReplicaCallback(ReplicaSetOperations owner, Callback cb) {
        this.owner = owner;
        this.cb = cb;
    }
    
    @Override
    public void handleResponse(RpcControl response) {
        try {
            // Called only for its exception: a failed RPC throws here and is converted by
            // ErrorResponses, while on success the reply body is dropped and null is passed on.
            response.getResponse();
            cb.onSuccess(null);
        }  catch (IOException ex) {
            cb.onFailure(ErrorResponses.fromIOException(ex));
        }
    }
}
