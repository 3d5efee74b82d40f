/*
 * Checks that an interrupt alone does not stop FleaseThread from running queued work. The thread
 * is built with a sender, a cell function and a lease listener that do nothing, then started and
 * interrupted. A toggle is queued after the interrupt, and its callback's handle must run within 5
 * seconds. Shutdown and join in finally end the thread even if the wait fails.
 */
package com.peldavik.flease;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.flease.cell.CellState;
import com.peldavik.foundation.concurrent.Callback;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FleaseThreadTest {

    @AfterEach
    void resetConstants() {
        // Resets the overrides so that the thread settings set below stay within this test.
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    @Test
    void keepsRunningTasksAfterInterruptWithoutShutdown() throws Exception {
        // Starts the thread unpinned and at priority 0.
        GlobalConstants.getInstance().setOverrideValues(Map.of("flease.stage.pinThread", "false",
                "flease.stage.threadOtherPriority", "0"));
        // Messages sent go nowhere, and the listener ignores lease and cell changes, so the
        // toggle's callback is the only outcome the test observes.
        FleaseThread thread = new FleaseThread(
                new FleaseConfig(10000, 500, 1000, other -> 0, "test", 3), "",
                (message, recipient) -> { }, true, cellId -> 0, new LeaseStatusListener() {
                    @Override
                    public void onLeaseChange(ByteString cellId, Lease lease) {
                    }

                    @Override
                    public void onCellChange(ByteString cellId, CellState state) {
                    }
                });
        thread.start();
        // Interrupting before the toggle is queued means the task runs on a thread that has
        // already been interrupted.
        thread.interrupt();
        CountDownLatch done = new CountDownLatch(1);
        // The toggle's success callback releases the latch; its error path does nothing, so an
        // error shows up as a timeout.
        thread.enqueueToggle(false, new Callback<Object, Object>() {
            @Override
            public void handle(Object result) {
                done.countDown();
            }

            @Override
            public void onError(Object error) {
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            // The thread is shut down and joined in finally, whatever the assertion's outcome.
            thread.shutdown();
            thread.join(5000);
        }
    }
}
