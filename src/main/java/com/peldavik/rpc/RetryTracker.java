package com.peldavik.rpc;

import com.google.protobuf.Message;

/**
 * Follows the retried RPCs of a client (e.g. for a debug status page): each call from its first
 * attempt to its end, and the calls that are considered stuck.
 */
public interface RetryTracker {

    /** @return the trace the attempts and responses of the call are added to */
    RpcCallTrace startTrace(int initialCallId, long startTimeNanos, int callIndex, int callTotal, int priority,
            Message request);

    /**
     * initialCallId names the call across its retries; markStuckFinished and finish take the same
     * id.
     */
    void recordStuck(int initialCallId, long startTimeNanos, int callIndex, int callTotal, int priority,
            Message request);

    void markStuckFinished(int initialCallId);

    void finish(int initialCallId);
}
