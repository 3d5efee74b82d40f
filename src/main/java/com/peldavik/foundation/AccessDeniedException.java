package com.peldavik.foundation;

import com.peldavik.proto.RPC;

/** An RPC error of type {@link RPC.ErrorType#ACCESS_DENIED} (errno EACCES). */
public class AccessDeniedException extends PBRPCException {

    private static final long serialVersionUID = 1L;

    /** Without a message of its own. */
    public AccessDeniedException() {
        this("Access denied");
    }

    public AccessDeniedException(String message) {
        // A null message becomes "" because protobuf builder setters reject null.
        super(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(RPC.ErrorType.ACCESS_DENIED)
                .setPosixErrno(RPC.POSIXErrno.POSIX_ERROR_EACCES)
                .setErrorMessage(message == null ? "" : message)
                .build());
    }
}
