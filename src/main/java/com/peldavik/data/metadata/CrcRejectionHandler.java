/*
 * Handles rejection by the bounded CRC executor: undoes the in-flight count, counts the rejection,
 * and fails the task's callback with a queue-full error.
 */
package com.peldavik.data.metadata;

import com.peldavik.foundation.concurrent.CallbackRunnable;
import com.peldavik.rpc.ErrorResponses;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class CrcRejectionHandler implements RejectedExecutionHandler {
    final ScrubCrc scrubber;
    CrcRejectionHandler(ScrubCrc scrubCrc) {
        this.scrubber = scrubCrc;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Balances the increment in scheduleScrub, because a rejected task never runs.
        ScrubCrc.scrubCrcInFlight.decrement();
        ScrubCrc.scrubCrcRejected.increment();
        ((CallbackRunnable) r)
            .getCallback().onFailure(ErrorResponses.queueFull("CRC computation queue full"));
    }
}
