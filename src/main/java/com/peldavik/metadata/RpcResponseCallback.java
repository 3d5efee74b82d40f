/*
 * Turns completion of a Callback into an RPC reply. Success builds the held response builder and
 * sends it; an error is cast to an RPC error response and sent back. Any failure while sending is
 * logged rather than thrown.
 */
package com.peldavik.metadata;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

class RpcResponseCallback extends Callback {
    private final Message.Builder builder;
    private final RpcContext rpcCallback;

    RpcResponseCallback(Message.Builder builder, RpcContext rpcCallback) {
        this.builder = builder;
        this.rpcCallback = rpcCallback;
    }

    @Override
    public void handle(Object r /* ignored */) {
        try {
            // The builder is built only now, so fields set on it before completion are all
            // included.
            rpcCallback.sendResponse(builder.build(), null);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse error) {
        try {
            rpcCallback.sendErrorResponse(error);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    @Override
    public void onError(Object r) {
        // Non-ErrorResponse values throw ClassCastException here.
        onErrorResponse((RPC.RPCHeader.ErrorResponse) r);
    }
}
