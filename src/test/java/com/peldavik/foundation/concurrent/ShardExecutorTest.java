package com.peldavik.foundation.concurrent;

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
        final CountDownLatch ran = new CountDownLatch(1);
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

    @Test
    void blockingEnqueueWaitsWhileTheMainQueueIsFull() throws Exception {
        ObjectPool pool = new ObjectPool(1, 1, true, "test-blocking");
        // The pool is not started yet, so a runnable of another shard fills its main queue.
        pool.acquire("other").enqueueBlocking(new Recorded("other"));
        ShardExecutor shard = pool.acquire("db");
        Recorded task = new Recorded("db");
        AtomicReference<Throwable> thrown = new AtomicReference<>();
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
        pool.start();
        try {
            submitter.join(5000);
            assertNull(thrown.get());
            assertTrue(task.ran.await(5, TimeUnit.SECONDS));
        } finally {
            pool.shutdown();
        }
    }
}
