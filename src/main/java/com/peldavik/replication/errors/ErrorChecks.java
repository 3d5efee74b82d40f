package com.peldavik.replication.errors;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

/**
 * Tells the errors a replicated operation meets in normal operation (the target moved, is not
 * available yet, or asks for a retry), which callers retry without logging them.
 */
public final class ErrorChecks {

    private ErrorChecks() {
    }

    /**
     * Both checks share one set of retryable types. A type added there counts as expected for
     * responses and exceptions alike.
     */
    public static boolean isExpected(RPC.RPCHeader.ErrorResponse error) {
        return ErrorClassifier.retryableErrorTypes.contains(error.getErrorType());
    }

    public static boolean isExpectedException(ErrorResponseException e) {
        return ErrorClassifier.retryableErrorTypes.contains(e.getErrorType());
    }
}
