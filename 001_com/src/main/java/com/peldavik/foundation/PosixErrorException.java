package com.peldavik.foundation;

import com.peldavik.proto.RPC;

/** An RPC error of type {@link RPC.ErrorType#ERRNO}: a POSIX errno and a message. */
public class PosixErrorException extends PBRPCException {

    private static final long serialVersionUID = 1L;

    public PosixErrorException(RPC.POSIXErrno errno, String message) {
        super(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(RPC.ErrorType.ERRNO)
                .setPosixErrno(errno)
                .setErrorMessage(message == null ? "" : message)
                .build());
    }

    public String getErrorMessage() {
        return getErrorResponse().getErrorMessage();
    }
}
