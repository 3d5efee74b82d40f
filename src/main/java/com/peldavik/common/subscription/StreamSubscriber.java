package com.peldavik.common.subscription;

import java.util.Collection;

/** A client's stream as a subscription manager keeps it: id, targets and last activity. */
public interface StreamSubscriber {
    /**
     * Stream ids identify a client's stream; a manager keys subscriptions by them.
     */
    String getStreamId();

    /** Time in ms of the last message the subscriber confirmed, 0 before the first. */
    long getLastActivityTime();

    Collection getTargets();
}
