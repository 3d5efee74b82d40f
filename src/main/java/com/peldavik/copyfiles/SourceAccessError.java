package com.peldavik.copyfiles;

import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Any other failure to read the metadata of the source file. */
class SourceAccessError extends SourceError {
    /**
     * Holds the error response unchanged; its message is the one getMessage returns.
     */
    SourceAccessError(ErrorResponse error) {
        super(error);
    }
}
