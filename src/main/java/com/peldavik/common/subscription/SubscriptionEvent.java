package com.peldavik.common.subscription;

import com.google.protobuf.Message;

/** A message to send to subscribers; a priority message is sent without waiting for delivery. */
public class SubscriptionEvent {
    private final Message message;
    private final boolean priority;

    public SubscriptionEvent(Message message, boolean priority) {
        this.message = message;
        // UpdateSender sets priority only in sendPeriodic, which sends through sendNow.
        this.priority = priority;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isPriority() {
        return priority;
    }
}
