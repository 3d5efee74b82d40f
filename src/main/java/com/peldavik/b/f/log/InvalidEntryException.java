package com.peldavik.b.f.log;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

/**
 * Thrown when the bytes at a log position do not hold a whole, valid log entry frame (too short,
 * or a length that does not fit the buffer). Readers use it to find the end of the written log.
 */
public class InvalidEntryException extends Exception {

    public InvalidEntryException(String message) {
        super(message);
    }

    /** Returns this error as an IO_ERROR error response. */
    public ErrorResponseException toErrorResponseException() {
        // Used where a bad frame counts as an error and not as the end of the log.
        return new ErrorResponseException(RPC.ErrorType.IO_ERROR, "invalid log entry: %s", getMessage());
    }
}
