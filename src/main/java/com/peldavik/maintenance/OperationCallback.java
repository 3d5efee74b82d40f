package com.peldavik.maintenance;

import com.google.protobuf.Message;

/**
 * Turns the result of a locally scheduled maintenance operation into the reply sent to every
 * request waiting for it.
 */
interface OperationCallback {

    /**
     * Builds the reply from the prepared response message and the operation's result.
     */
    Message toResponse(Message response, Object result);

    /**
     * Replies with the given response message as is.
     */
    static OperationCallback defaultCallback() {
        // The result is ignored.
        return (response, result) -> response;
    }
}
