/*
 * Tests the executor over a fresh single-thread scheduled pool per test: each test makes a task
 * id, registers it, schedules delayed work under that id and waits on the returned future before
 * checking a flag the work sets.
 */
package com.peldavik.maintenance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.concurrent.ScheduledDispatcher;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Delayed work of a maintenance task: it runs on a maintenance thread while its task is
 * registered, and not at all once the task is unregistered.
 */
class MaintenanceTaskExecutorTest {

    private ScheduledExecutorService pool;
    private MaintenanceTaskExecutor executor;

    @BeforeEach
    void setUp() {
        pool = Executors.newSingleThreadScheduledExecutor();
        executor = new MaintenanceTaskExecutor(new ScheduledDispatcher(pool, -3));
    }

    @AfterEach
    void tearDown() {
        // shutdownNow drops delayed work still queued, so a test that fails early leaves no pool
        // thread behind for the next test.
        pool.shutdownNow();
    }

    @Test
    void scheduledWorkRunsOnAMaintenanceThread() throws Exception {
        String taskId = MaintenanceTaskExecutor.createTaskId("test.run");
        executor.registerTask(taskId);
        AtomicBoolean marked = new AtomicBoolean();
        ScheduledFuture future = executor.scheduleTask(taskId, () -> {
            // The check's failure is caught here: on a worker it would end the process.
            try {
                MaintenanceTaskExecutor.checkMaintenanceThread();
                marked.set(true);
            } catch (IllegalStateException e) {
                marked.set(false);
            }
        }, 10, TimeUnit.MILLISECONDS);
        // Waits at most 10 s; a timeout throws and fails the test rather than hanging it.
        future.get(10, TimeUnit.SECONDS);
        assertTrue(marked.get());
    }

    @Test
    void scheduledWorkOfAnUnregisteredTaskDoesNotRun() throws Exception {
        String taskId = MaintenanceTaskExecutor.createTaskId("test.stop");
        executor.registerTask(taskId);
        AtomicBoolean ran = new AtomicBoolean();
        ScheduledFuture future = executor.scheduleTask(taskId, () -> ran.set(true),
                200, TimeUnit.MILLISECONDS);
        // Unregistering happens long before the 200 ms delay ends, so the work comes due only
        // after its task is gone.
        executor.unregisterTask(taskId);
        // The test relies on the future completing normally, since get on a cancelled future would
        // throw instead of returning.
        future.get(10, TimeUnit.SECONDS);
        assertFalse(ran.get());
    }
}
