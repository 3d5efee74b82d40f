/*
 * Runs an RPC method, either through a delegate invoker or directly, and hands any
 * ErrorResponseException to an ErrorReporter instead of letting it propagate. Other exceptions
 * always pass through unchanged.
 */
package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * A delegating RpcInvoker that adds error handling using an
 * ErrorReporter.
 */
public class ErrorReportingInvoker implements RpcInvoker {

    private final RpcInvoker delegate;
    private final ErrorReporter errorHandler;

    /**
     * With no delegate and no reporter, invoke calls the method directly and rethrows its error
     * responses.
     */
    public ErrorReportingInvoker() {
        this.delegate = null;
        this.errorHandler = null;
    }

    public ErrorReportingInvoker(RpcInvoker delegate, ErrorReporter errorHandler) {
        this.errorHandler = errorHandler;
        this.delegate = delegate;
    }

    @Override
    public void invoke(RpcMethod method, int fileDescriptor, RpcContext context, Message request, ReusableBuffer inData)
            throws RetryableException, ErrorResponseException, IOException, InterruptedException {
        try {
            // A null delegate means the method is called directly.
            if (delegate != null) {
                delegate.invoke(method, fileDescriptor, context, request, inData);
            } else {
                method.call(fileDescriptor, context, request, inData);
            }
        } catch (ErrorResponseException ere) {
            // Without a reporter the exception is rethrown; with one, the error is reported with
            // the call's context and request and then swallowed, so invoke returns normally.
            if (errorHandler == null) {
                throw ere;
            }
            errorHandler.report(context, request, ere.getErrorResponse());
        }
    }
}
