package com.peldavik.foundation;

import com.peldavik.proto.RPC;

/**
 * An exception that carries an RPC error response, so that it can be sent back to a caller as it
 * is.
 */
public class ErrorResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final RPC.RPCHeader.ErrorResponse errorResponse;

    public ErrorResponseException(RPC.RPCHeader.ErrorResponse errorResponse) {
        super(errorResponse.getErrorMessage());
        this.errorResponse = errorResponse;
    }

    /** The message is formatted with the arguments, if there are any. */
    public ErrorResponseException(RPC.ErrorType errorType, String format, Object... args) {
        this(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setErrorMessage(format(format, args))
                .build());
    }

    /** An {@link RPC.ErrorType#ERRNO} error with the given errno. */
    public ErrorResponseException(RPC.POSIXErrno errno, String format, Object... args) {
        this(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(RPC.ErrorType.ERRNO)
                .setPosixErrno(errno)
                .setErrorMessage(format(format, args))
                .build());
    }

    public ErrorResponseException(RPC.ErrorType errorType, Throwable cause) {
        this(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(errorType)
                .setErrorMessage(String.valueOf(cause.getMessage()))
                .build());
        // The cause is set after construction since this(...) takes no cause; String.valueOf gives
        // "null" for a null message.
        initCause(cause);
    }

    /** Takes over the error response of a failed RPC; any other cause is an I/O error. */
    public ErrorResponseException(Throwable cause) {
        // Another PBRPCException's response is reused unchanged, keeping its type and errno.
        this(cause instanceof PBRPCException
                ? ((PBRPCException) cause).getErrorResponse()
                : RPC.RPCHeader.ErrorResponse.newBuilder()
                        .setErrorType(RPC.ErrorType.IO_ERROR)
                        .setErrorMessage(String.valueOf(cause.getMessage()))
                        .build());
        initCause(cause);
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        // Without arguments the format is used literally, so a message like "100%" does not throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public RPC.RPCHeader.ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public RPC.ErrorType getErrorType() {
        return errorResponse.getErrorType();
    }

    public RPC.POSIXErrno getPosixErrno() {
        return errorResponse.getPosixErrno();
    }

    public RPC.POSIXErrno getPosixError() {
        return errorResponse.getPosixErrno();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + errorResponse.getErrorType() + ": "
                + errorResponse.getErrorMessage();
    }
}
