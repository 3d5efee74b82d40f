/*
 * Tests the sharded executors under a full main queue. Recorded tasks count their runs and collect
 * their errors. RefusingPool refuses one chosen runnable while another thread queues a task of the
 * same shard behind it, and the first test checks that the refusal reaches the refused task while
 * the backlogged one still runs. The second test fills an unstarted pool's queue and checks that
 * enqueueBlocking retries, after sleeping, until the started pool has room.
 */
package com.peldavik.foundation.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.database.NamedTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ShardExecutorTest {

    /** Records its run and the errors it gets. */
    static class Recorded extends NamedTask {
        /**
         * Released by run, so tests can wait for the task with a timeout.
         */
        final CountDownLatch ran = new CountDownLatch(1);
        /**
         * A thread-safe list, because errors may be added from pool threads while the test thread
         * reads.
         */
        final List<Object> errors = new CopyOnWriteArrayList<>();

        Recorded(String shardKey) {
            super(shardKey);
        }

        @Override
        public void run() {
            ran.countDown();
        }

        @Override
        public void onError(Object err) {
            errors.add(err);
        }
    }

    /**
     * Refuses one runnable as a full main queue does, after another thread backlogged a runnable
     * of the same shard behind it.
     */
    static class RefusingPool extends DynamicShardPool {
        /**
         * Set by the test thread before lockShard and read inside enqueue, which may run on other
         * threads; hence volatile.
         */
        volatile ShardedRunnable refused;
        volatile ShardedRunnable meanwhile;

        RefusingPool() {
            super(1, 4, false, "test-refusing");
        }

        @Override
        public boolean enqueue(ShardedRunnable runnable) {
            // Only the chosen runnable is refused; every other one is queued normally.
            if (runnable != refused) {
                return super.enqueue(runnable);
            }
            // Clearing the field first means a later enqueue of the same runnable is not refused
            // again.
            refused = null;
            // Another thread queues the same-shard task and is joined before the refusal is
            // returned, so that task is already backlogged when enqueue reports false.
            Thread other = new Thread(() -> lockShard(meanwhile));
            other.start();
            try {
                other.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Returning false stands for the full main queue.
            return false;
        }
    }

    @Test
    void runnableBackloggedBehindARefusedOneStillRuns() throws Exception {
        RefusingPool pool = new RefusingPool();
        pool.start();
        Recorded first = new Recorded("db");
        Recorded second = new Recorded("db");
        // Both tasks use shard "db", so second is queued behind first on the same shard.
        pool.refused = first;
        pool.meanwhile = second;
        try {
            // Runs on the test thread: first is refused inside this call, and second is queued by
            // the helper thread during it.
            pool.lockShard(first);
            // The refusal reaches first as exactly one error.
            assertEquals(1, first.errors.size());
            // The backlogged task is still run, within 5 seconds, even though the runnable ahead
            // of it was refused.
            assertTrue(second.ran.await(5, TimeUnit.SECONDS));
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void blockingEnqueueWaitsWhileTheMainQueueIsFull() throws Exception {
        // Built unstarted; the arguments give it a main queue that fills up after one runnable.
        ObjectPool pool = new ObjectPool(1, 1, true, "test-blocking");
        // The pool is not started yet, so a runnable of another shard fills its main queue.
        pool.acquire("other").enqueueBlocking(new Recorded("other"));
        // A different shard than "other", so this task competes for the same full queue.
        ShardExecutor shard = pool.acquire("db");
        Recorded task = new Recorded("db");
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Any throwable from enqueueBlocking is kept, so the test can assert afterwards that there
        // was none.
        Thread submitter = new Thread(() -> {
            try {
                shard.enqueueBlocking(task);
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        submitter.start();
        // Refused by the full queue, the submitter sleeps before it tries again.
        while (submitter.isAlive() && submitter.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        // Starting the pool drains the queue, which lets the sleeping submitter's next try
        // succeed.
        pool.start();
        try {
            submitter.join(5000);
            // enqueueBlocking must return without throwing once room is freed.
            assertNull(thrown.get());
            assertTrue(task.ran.await(5, TimeUnit.SECONDS));
        } finally {
            pool.shutdown();
        }
    }
}
