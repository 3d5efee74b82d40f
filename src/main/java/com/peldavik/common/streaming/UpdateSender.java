package com.peldavik.common.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.subscription.StreamErrorSource;
import com.peldavik.common.subscription.SubscriptionEvent;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.ErrorResponseException;

/**
 * Builds the responses of one stream type: the full state for a new subscriber and a response per
 * update. A stream the server ends without an error gets the empty response, which tells the
 * client to subscribe again.
 */
public abstract class UpdateSender implements StreamErrorSource {
    /**
     * Also the end-of-stream message that tells the client to subscribe again.
     */
    private final Message emptyResponse;

    protected UpdateSender(Message emptyResponse) {
        this.emptyResponse = emptyResponse;
    }

    /** The response carrying one update. */
    public abstract Message buildMessage(Object update);

    /** The response carrying the full state. */
    public abstract Message buildDefaultMessage();

    @Override
    public Message getErrorMessage() {
        // Returned for every cancellation without an error type, for example by
        // SubscriptionManager.clear.
        return emptyResponse;
    }

    /** Sends the update, or the full state for a null update, to all subscribers. */
    public void send(SubscriptionManager subscriptions, Object update) {
        // Not priority: runs later on the manager's executor, and failures there are only logged.
        subscriptions.send(null, new SubscriptionEvent(build(update), false));
    }

    /** Sends the update, or the full state, to all subscribers right away, as a priority message. */
    public void sendPeriodic(SubscriptionManager subscriptions, Object update)
            throws ErrorResponseException {
        // Priority: sent on the caller's thread, and the first subscriber's error is thrown after
        // all were tried.
        subscriptions.sendNow(null, new SubscriptionEvent(build(update), true));
    }

    private Message build(Object update) {
        // A null update stands for "send the full state".
        return update == null ? buildDefaultMessage() : buildMessage(update);
    }
}
