/*
 * An IOException that carries a protocol-buffer error response, so callers can read its type and
 * POSIX errno. The exception message is the response's message. Besides building a response from a
 * type and message, it can adopt the response of an ErrorResponseException, and any other cause
 * becomes an IO_ERROR.
 */
package com.peldavik.foundation;

import com.peldavik.proto.RPC;

import java.io.IOException;

/**
 * Thrown when an RPC failed; carries the error response the server sent (or the client made up).
 */
public class PBRPCException extends IOException {

    private static final long serialVersionUID = 1L;

    private final RPC.RPCHeader.ErrorResponse errorResponse;

    public PBRPCException(RPC.RPCHeader.ErrorResponse errorResponse) {
        super(errorResponse.getErrorMessage());
        this.errorResponse = errorResponse;
    }

    public PBRPCException(RPC.ErrorType errorType, String message) {
        this(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setErrorMessage(message)
                .build());
    }

    /** Takes over the error response of an {@link ErrorResponseException}; else an I/O error. */
    public PBRPCException(Throwable cause) {
        // The cause's message may be null; String.valueOf then stores the text "null" rather than
        // failing the builder.
        this(cause instanceof ErrorResponseException
                ? ((ErrorResponseException) cause).getErrorResponse()
                : RPC.RPCHeader.ErrorResponse.newBuilder()
                        .setErrorType(RPC.ErrorType.IO_ERROR)
                        .setErrorMessage(String.valueOf(cause.getMessage()))
                        .build());
        // The cause is attached after construction because the delegated constructor takes only
        // the response.
        initCause(cause);
    }

    public RPC.RPCHeader.ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public RPC.ErrorType getErrorType() {
        return errorResponse.getErrorType();
    }

    public RPC.POSIXErrno getPosixError() {
        return errorResponse.getPosixErrno();
    }

    @Override
    public String toString() {
        // For example, "PBRPCException: IO_ERROR: broken pipe"; a subclass shows its own simple
        // name.
        return getClass().getSimpleName() + ": " + errorResponse.getErrorType() + ": "
                + errorResponse.getErrorMessage();
    }
}
