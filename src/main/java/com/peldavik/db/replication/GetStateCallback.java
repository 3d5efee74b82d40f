package com.peldavik.db.replication;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.google.common.collect.Lists;
import com.peldavik.b.f.replica.LogReadResult;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.Builder;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

/**
 * Sends the data read from the log, and the next log position, back to the caller.
 */
class GetStateCallback extends Callback<LogReadResult, RPC.RPCHeader.ErrorResponse> {
    
    /**
     * Holds the checkpoint descriptors added by getState before the log read finished.
     */
    final DBREPLICATION.GetStateResponse.Builder builder;
    final RpcContext responder;
    final ReplicationService service;

    GetStateCallback(ReplicationService service, DBREPLICATION.GetStateResponse.Builder builder, RpcContext responder) {
        this.service = service;
        this.builder = builder;
        this.responder = responder;
    }

    public void sendStateResponse(LogReadResult result) {
        try {
            if (result.getLogPosition() != null) {
                builder.setNextLogPosition(result.getLogPosition());
            }

            ReusableBuffer data = result.getBuffer();

            // The log buffer goes with the response as a payload (the response frees it once
            // sent); no payload is attached when the read returned no buffer.
            responder.sendResponse(builder.build(), data == null ? null : Lists.newArrayList(data));
        } catch (Throwable e) {
            // Some exceptions have a null message; the exception's toString is used instead.
            String error = e.getMessage() == null ? e.toString() : e.getMessage();
            responder.sendErrorResponse(ErrorResponses.internalError(error));
            result.close();
        }
    }

    public void sendError(RPC.RPCHeader.ErrorResponse errorResponse) {
        responder.sendErrorResponse(errorResponse);
    }

    @Override
    public void handle(LogReadResult result) {
        sendStateResponse(result);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        sendError(errorResponse);
    }
}
