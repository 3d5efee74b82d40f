package com.peldavik.common.subscription;

import com.google.protobuf.Message;

/** Supplies the message a stream ends with when the server cancels it without an error type. */
public interface StreamErrorSource {
    /**
     * SubscriptionManager.clear cancels with a null error type, which ends streams with this
     * message.
     */
    Message getErrorMessage();
}
