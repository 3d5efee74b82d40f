/*
 * Checks a stall detector over a partitioned executor: with idle threads it reports zero stalled
 * threads, and once two tasks stay blocked past the 50 ms threshold it reports both threads and a
 * device stall and fails each blocked task through its response sink with a STORAGE_ERROR. The
 * layout's two record methods are overridden to append strings to a shared list, so the test can
 * assert the order of reports. Two latches drive the tasks: started waits until both have entered
 * run, and release frees them in the finally block before the registry shuts down.
 */
package com.peldavik.data.metadata;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.localstore.ops.SegmentLayout;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.PartitionedExecutor;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.foundation.concurrent.SchedulerRegistry;
import com.peldavik.foundation.scheduler.SchedulerStats;
import com.peldavik.proto.RPC;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StallDetectorTest {

    /** What the detector reports on the device's metrics, in order. */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Both overrides record into reports as "threads=N" or "device", in call order; the list is
     * copy-on-write because the detector and the executor threads may append while the test thread
     * reads.
     */
    private final SegmentLayout layout = new SegmentLayout("test55-device", "device-id=test55") {
        @Override
        public void recordStalledThread(int numberOfThreads) {
            reports.add("threads=" + numberOfThreads);
        }

        @Override
        public void recordStalledDevice() {
            reports.add("device");
        }
    };
    /**
     * Set to two because two BlockingTasks are submitted; it only reaches zero if both run at the
     * same time.
     */
    private final CountDownLatch started = new CountDownLatch(2);
    /**
     * Stays at one until the finally block, so every BlockingTask blocks for the whole test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<RPC.RPCHeader.ErrorResponse> errors = new CopyOnWriteArrayList<>();
    /**
     * Results are dropped; only errors are kept, so the test can count how many times blocked
     * tasks were failed.
     */
    private final ResponseSink<Object> sink = new ResponseSink<Object>() {
        @Override
        public void deliver(Object value, ExecutionPolicy callback) {
        }

        @Override
        public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback) {
            errors.add(error);
        }
    };

    /**
     * Each task counts down started on entry and then blocks on release, keeping its executor
     * thread busy for as long as the detector is checked.
     */
    class BlockingTask extends NamedStorageTask {
        BlockingTask(String key) {
            super(key, sink);
        }

        @Override
        public void run() {
            started.countDown();
            // The uninterruptible wait means an interrupt cannot end the block early; the
            // ten-second cap bounds how long a thread stays stuck if release never comes.
            Uninterruptibles.awaitUninterruptibly(release, 10, TimeUnit.SECONDS);
        }
    }

    @Test
    void idleDeviceIsNotStalledAndBlockedThreadsAreFailedOnce() throws Exception {
        SchedulerRegistry registry = new SchedulerRegistry(null, Map.of(), Map.of());
        PriorityConfig priorities = new PriorityConfig();
        PartitionedExecutor executor = registry.startExecutor(55L, 2, 1, priorities,
                new SchedulerStats(priorities), layout);
        // 50 ms becomes 50,000,000 ns; a task running longer than that counts as stalled.
        StallDetector detector = new StallDetector(layout, executor, MILLISECONDS.toNanos(50));
        try {
            // Sleeping 100 ms, twice the threshold, with no tasks shows that threads idle that
            // long are not reported as stalled: the first check must yield "threads=0" alone.
            Thread.sleep(100);
            detector.checkStall();
            assertEquals(List.of("threads=0"), reports);
            executor.submit(new BlockingTask("file-a"));
            executor.submit(new BlockingTask("file-b"));
            // Both tasks must be running before the clock for the stall starts; a five-second
            // limit keeps a failure from hanging the test.
            assertTrue(started.await(5, TimeUnit.SECONDS));
            // 100 ms is past the 50 ms threshold, so both running tasks now count as stalled.
            Thread.sleep(100);
            detector.checkStall();
            // The second check adds "threads=2" for the two blocked threads and then "device" for
            // the whole device.
            assertEquals(List.of("threads=0", "threads=2", "device"), reports);
            assertEquals(2, errors.size());
            assertEquals(RPC.ErrorType.STORAGE_ERROR, errors.get(0).getErrorType());
            // Both tasks receive equal error responses, not one per thread with different content.
            assertEquals(errors.get(0), errors.get(1));
            // The failed tasks are not failed again while their threads are still blocked.
            detector.checkStall();
            assertEquals(2, errors.size());
            // After its tasks were failed, the next check reports zero stalled threads even though
            // the threads themselves are still blocked.
            assertEquals("threads=0", reports.get(3));
        } finally {
            // Releasing first lets the blocked threads return before the registry shuts down
            // instead of after their ten-second wait.
            release.countDown();
            registry.shutdown();
        }
    }
}
