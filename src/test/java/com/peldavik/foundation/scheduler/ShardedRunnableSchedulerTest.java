/*
 * Checks that ShardedRunnableScheduler.fail passes its error to a queued task that has not
 * started. The same check runs for a task with a null key and for one with the key "key", because
 * the two may be queued differently. The task's callback collects every error it gets, and the
 * list must hold exactly the one failure.
 */
package com.peldavik.foundation.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShardedRunnableSchedulerTest {

    /**
     * Covers a task without a shard key.
     */
    @Test
    void failAnswersReadyTasksWithoutKey() {
        assertFailAnswersReadyTask(null);
    }

    /**
     * Covers a task with a shard key.
     */
    @Test
    void failAnswersReadyTasksWithKey() {
        assertFailAnswersReadyTask("key");
    }

    private static void assertFailAnswersReadyTask(String key) {
        PriorityConfig policy = new PriorityConfig();
        // Builds the counters with a function that answers null for every priority.
        ShardedRunnableScheduler scheduler = new ShardedRunnableScheduler(policy,
                new PriorityCounters("test-sharded", policy, priority -> null), 10);
        List<RPC.RPCHeader.ErrorResponse> errors = new ArrayList<>();
        // Only onError records anything, so a task that ran or was dropped silently would leave
        // the list empty.
        scheduler.enqueue(new AbstractRpcTask(new Callback<Object, RPC.RPCHeader.ErrorResponse>() {
            @Override
            public void handle(Object result) {
            }

            @Override
            public void onError(RPC.RPCHeader.ErrorResponse error) {
                errors.add(error);
            }
        }) {
            @Override
            public void run() {
            }

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public long getSchedulingPriority() {
                return 0;
            }

            // Reports the task as neither started nor rejected, so fail must answer it as waiting
            // work.
            @Override
            public boolean isStarted() {
                return false;
            }

            @Override
            public boolean isRejected() {
                return false;
            }
        }, 0);
        // Confirms the task is actually queued before fail runs, so an empty error list cannot
        // come from a task that was never held.
        assertFalse(scheduler.isEmpty());

        RPC.RPCHeader.ErrorResponse err = RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(RPC.ErrorType.IO_ERROR).setErrorMessage("device stopped").build();
        // The error must come back exactly once and unchanged; a duplicate or a rebuilt error
        // fails the list equality.
        scheduler.fail(err);
        assertEquals(List.of(err), errors);
    }
}
