package com.peldavik.copyfiles;

import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Why the metadata of a source file could not be fetched. */
abstract class SourceError {
    final ErrorResponse error;

    SourceError(ErrorResponse error) {
        this.error = error;
    }

    /**
     * Passes the server's error message through as it came.
     */
    String getMessage() {
        return error.getErrorMessage();
    }
}
