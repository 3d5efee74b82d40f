package com.peldavik.copyfiles;

import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** The source file was deleted after it was listed. */
class SourceDeletedError extends SourceError {
    /**
     * Holds the error response unchanged; its message is the one getMessage returns.
     */
    SourceDeletedError(ErrorResponse error) {
        super(error);
    }
}
