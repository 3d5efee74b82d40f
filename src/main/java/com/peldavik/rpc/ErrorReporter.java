package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.proto.RPC;

/**
 * Takes the error response a method raised as an ErrorResponseException and answers the request
 * with it (see {@link ErrorReportingInvoker}).
 */
public interface ErrorReporter {

    /**
     * Answers request with errorResponse in place of the response the method would have returned.
     */
    void report(RpcContext context, Message request, RPC.RPCHeader.ErrorResponse errorResponse);
}
