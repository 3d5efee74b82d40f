/*
 * Checks that cancelling a ReplicationTask releases every thread blocked in awaitFinished. The
 * task's execute does nothing, so only cancel can end the wait. Two waiters are used so that
 * waking just one of them would fail the test.
 */
package com.peldavik.db.task;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.peldavik.foundation.concurrent.Callback;
import org.junit.jupiter.api.Test;

class ReplicationTaskTest {

    @Test
    void cancelWakesEveryAwaitingThread() throws Exception {
        // The empty execute never reports completion, so the waiters stay blocked until cancel.
        ReplicationTask task = new ReplicationTask("test", "db", null) {
            @Override
            protected void execute(Callback callback) {
            }
        };
        // Two waiters are needed, because a wake-up that reaches only one thread would leave the
        // other alive.
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = new Thread(task::awaitFinished);
            // Daemon threads cannot keep the JVM running if cancel fails to wake them.
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        for (Thread waiter : waiters) {
            // Cancel must come only after both threads are parked, or awaitFinished could return
            // before it ever waited and the test would pass without testing the wake-up.
            while (waiter.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
        }

        task.cancel("stop");

        for (Thread waiter : waiters) {
            // Gives each waiter up to 5 seconds; a waiter still alive after that is the failure.
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }
}
