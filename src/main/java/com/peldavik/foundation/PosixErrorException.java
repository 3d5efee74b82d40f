package com.peldavik.foundation;

import com.peldavik.proto.RPC;

/** A failed file system operation: a POSIX errno and a message; an RPC error of type ERRNO. */
public class PosixErrorException extends PBRPCException {

    private static final long serialVersionUID = 1L;

    private final RPC.POSIXErrno posixError;

    /** The message is formatted with the arguments, if there are any. */
    public PosixErrorException(RPC.POSIXErrno posixError, String format, Object... args) {
        // The errno also goes into the error response, so the response and the posixError field
        // hold the same value.
        super(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(RPC.ErrorType.ERRNO)
                .setPosixErrno(posixError)
                .setErrorMessage(ErrorResponseException.format(format, args))
                .build());
        this.posixError = posixError;
    }

    public RPC.POSIXErrno getPosixError() {
        return posixError;
    }

    /** Always {@link RPC.ErrorType#ERRNO}. */
    public RPC.ErrorType getErrorType() {
        // A constant, matching the type put into the response.
        return RPC.ErrorType.ERRNO;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + posixError + ": " + getMessage();
    }
}
