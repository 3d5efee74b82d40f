/*
 * Answers a sendReplicaSet RPC once the replica set update completes: handle passes success to
 * sendSuccess, which replies with an empty response, and onError passes the failure to sendError,
 * which relays it.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.DBREPLICATION.ReplicateResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Is invoked by RequestContext when the replica set is updated.
 */
class SendReplicaSetCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    
    /**
     * Sends the ReplicateResponse type as its success reply to sendReplicaSet.
     */
    final RpcContext responder;
    final ReplicationService service;

    SendReplicaSetCallback(ReplicationService service, RpcContext responder) {
        this.service = service;
        this.responder = responder;
    }

    @Override
    public void handle(Void result) {
        sendSuccess(result);
    }

    public void sendSuccess(Void result) {
        // The reply has no fields and no payload, so the caller learns only that the update
        // finished.
        responder.sendResponse(DBREPLICATION.ReplicateResponse.getDefaultInstance(), null);
    }

    public void sendError(RPC.RPCHeader.ErrorResponse response){
        // The error is forwarded unchanged, so the caller sees the original error type.
        responder.sendErrorResponse(response);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse failure) {
        sendError(failure);
    }

}
