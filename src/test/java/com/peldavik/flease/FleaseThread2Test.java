/*
 * Checks that an interrupt alone does not stop FleaseThread2. The thread is started and
 * interrupted, then sent a message with no recipient, whose onNoRecipient must run within 5
 * seconds. Only shutdown, called in finally, ends the thread.
 */
package com.peldavik.flease;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.constants.GlobalConstants;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FleaseThread2Test {

    @AfterEach
    void resetConstants() {
        // Resets the overrides so that the thread settings set below do not reach other tests.
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    @Test
    void keepsDeliveringAfterInterruptWithoutShutdown() throws Exception {
        // Starts the thread unpinned and at priority 0.
        GlobalConstants.getInstance().setOverrideValues(Map.of("flease.stage.pinThread", "false",
                "flease.stage.threadOtherPriority", "0"));
        FleaseThread2 thread = new FleaseThread2(200, 100, 500, 2, "test-");
        thread.start();
        // The interrupt comes before any message is queued, so the delivery below has to happen
        // after it.
        thread.interrupt();
        CountDownLatch delivered = new CountDownLatch(1);
        // A message whose handle does nothing; the latch counts down only through onNoRecipient.
        thread.enqueue(new FleaseMessage(other -> 0) {
            @Override
            protected void handle(FleaseStage acceptor) {
            }

            @Override
            void onNoRecipient() {
                delivered.countDown();
            }
        });
        try {
            assertTrue(delivered.await(5, TimeUnit.SECONDS));
        } finally {
            thread.shutdown();
            thread.join(5000);
        }
    }
}
