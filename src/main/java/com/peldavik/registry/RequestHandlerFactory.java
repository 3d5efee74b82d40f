package com.peldavik.registry;

import com.google.protobuf.Message;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorReporter;
import com.peldavik.rpc.RpcContext;

/**
 * Answers a registry request whose method failed with the error response it raised.
 */
class RequestHandlerFactory implements ErrorReporter {

    /**
     * Logged at debug level only, before the error goes back to the caller; the error response is
     * passed on unchanged.
     */
    @Override
    public void report(RpcContext context, Message request, RPC.RPCHeader.ErrorResponse errorResponse) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Request failed with %s: %s", errorResponse.getErrorType(),
                errorResponse.getErrorMessage());
        context.sendErrorResponse(errorResponse);
    }
}
