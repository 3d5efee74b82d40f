/*
 * Runs one volume cleanup task from start to finish through the task engine and then checks its
 * final state and its report. The MetadataStore is a dynamic proxy. It either throws
 * ENTITY_NOT_FOUND on every call or passes each call by method name to answer, which records the
 * start argument of each file id index batch. run joins the descriptor, cursor task, cleanup task,
 * limiter and executor, starts the execution and polls until the progress tracker ends. Both tests
 * assert on instance fields, so each relies on JUnit's default of a fresh test instance per test
 * method.
 */
package com.peldavik.metadata.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.f.cleanup.CleanupProgress;
import com.peldavik.f.cleanup.CleanupVolumeTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.TaskExecutionImpl;
import com.peldavik.maintenance.rpc.ConcurrentRequestLimiter;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.metadata.FileStats;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A volume cleanup task run by the task engine (TaskExecutionImpl on a MaintenanceTaskExecutor)
 * against MetadataRequests and the local request limiter, as the metadata service's task factory
 * joins them. The metadata store under the requests (the volume engine's request handler, not yet
 * in the build) is played by the test: it answers the store calls the task's requests make with the
 * results of the volume's cleanup batches.
 */
public class CleanupVolumeTaskTest {

    /**
     * Single-threaded scheduled executor shared by the task engine and the request limiter;
     * tearDown shuts it down after each test.
     */
    private final ScheduledDispatcher executor =
            new ScheduledDispatcher(Executors.newSingleThreadScheduledExecutor(), -3);
    /**
     * Start argument of each cleanupFileIdIndex call, in call order: the first test expects [0, 2]
     * and the failing test expects no entry.
     */
    private final List<Long> fileIdIndexStarts = new ArrayList<>();
    /**
     * Set by run so the test can ask the finished task for its report.
     */
    private CleanupVolumeTask cleanup;

    @AfterEach
    public void tearDown() {
        // shutdownNow also stops a task still running after run's poll gave up, so it cannot keep
        // calling the proxy during later tests.
        executor.shutdownNow();
    }

    /** Two file id index batches (continued from the cursor), one directory tree batch. */
    private Object answer(String method, Object[] args) throws ErrorResponseException {
        // Any store call outside these four throws UnsupportedOperationException, so an unexpected
        // call fails instead of returning null.
        switch (method) {
            case "getMetadataLayoutVersion":
                return 7;
            case "getSizeAndFileCountInDomain":
                return new FileStats(3, 300);
            case "cleanupFileIdIndex":
                // args[2] is the batch start. With start 0 the batch sets nextStart 2, so the
                // task's next call passes 2. That call takes the else branch, whose batch sets no
                // nextStart, and the file id index ends after two calls.
                long start = (Long) args[2];
                fileIdIndexStarts.add(start);
                FileMetadata batch = new FileMetadata();
                if (start == 0) {
                    batch.objectId = 2;
                    batch.ownerId = 1;
                    batch.modeBits = 1;
                    batch.nextStart = 2;
                } else {
                    batch.objectId = 1;
                    batch.parentId = 1;
                }
                return batch;
            case "cleanupDirTreeIndex":
                // One directory tree batch; the task makes exactly one such call, because no
                // further call is answered differently.
                return new ExtentRecord(3, 1, 0, 0, null);
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    /**
     * Builds a CLEANUP_VOLUME descriptor restricted to one random volume uuid and a cursor task
     * with an empty cursor and default progress. It then wraps the store in MetadataRequests
     * behind a local limiter that allows up to 4 concurrent requests.
     */
    private CursorMaintenanceTask run(MetadataStore store) throws Exception {
        MaintenanceTaskExecutor taskExecutor = new MaintenanceTaskExecutor(executor);
        MAINTENANCEDATAMODEL.TaskDescriptor descriptor = MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskId("cleanup1")
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.CLEANUP_VOLUME)
                .addRestrictToVolumes(UUID.randomUUID().toString())
                .build();
        CursorMaintenanceTask task = new CursorMaintenanceTask(descriptor, ByteString.EMPTY,
                new CleanupProgress(MAINTENANCEDATAMODEL.TaskProgress.getDefaultInstance()));
        CleanupVolumeTask cleanup = new CleanupVolumeTask(task, new MetadataRequests(task, store,
                new LocalRequestLimiter("test", new ConcurrentRequestLimiter(4), taskExecutor)));
        // Starts the execution asynchronously; the polling below waits for it.
        new TaskExecutionImpl(null, task, cleanup, taskExecutor).start();
        // Polls at most 200 times at 25 ms, about 5 seconds. If the task has not ended by then,
        // run returns anyway and the state assertion fails.
        for (int i = 0; i < 200 && !task.getProgressTracker().isTerminated(); i++) {
            Thread.sleep(25);
        }
        this.cleanup = cleanup;
        return task;
    }

    /**
     * Proxy that implements MetadataStore through a single handler covering every method.
     */
    private MetadataStore store(boolean volumeExists) {
        return (MetadataStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MetadataStore.class}, (proxy, method, args) -> {
                    // With volumeExists false even the first store call throws, so the task fails
                    // before reaching the file id index. The second test checks this through an
                    // empty fileIdIndexStarts.
                    if (!volumeExists) {
                        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                                "Volume %s does not exist on device %d", args[0], 1);
                    }
                    return answer(method.getName(), args);
                });
    }

    @Test
    public void cleansUpAVolumeAndReportsWhatItFound() throws Exception {
        CursorMaintenanceTask task = run(store(true));

        assertEquals(MAINTENANCEDATAMODEL.TaskState.State.FINISHED, task.getProgressTracker().getTaskState());
        // The second file id index batch continues after the last file id of the first.
        assertEquals(List.of(0L, 2L), fileIdIndexStarts);
        // describe(false) is read after the task ended. Each assertTrue passes the whole report as
        // its failure message, so a mismatch shows the full text.
        String report = cleanup.describe(false);
        assertTrue(report.contains("Layout Version 7"), report);
        assertTrue(report.contains("3 entries from file metadata index processed"), report);
        assertTrue(report.contains("3 entries from directory tree index processed"), report);
        assertTrue(report.contains("1 file metadata index entries deleted"), report);
        assertTrue(report.contains("1 hardlinks corrected"), report);
        assertTrue(report.contains("1 single link files"), report);
        assertTrue(report.contains("1 orphaned files"), report);
    }

    @Test
    public void failsOnAVolumeThatDoesNotExist() throws Exception {
        CursorMaintenanceTask task = run(store(false));

        assertEquals(MAINTENANCEDATAMODEL.TaskState.State.FAILED, task.getProgressTracker().getTaskState());
        // The failure's message must carry both the exception's text and its error type name.
        String error = task.getProgressTracker().fillProgress().getErrorMessage();
        assertTrue(error.contains("does not exist") && error.contains("ENTITY_NOT_FOUND"), error);
        assertTrue(fileIdIndexStarts.isEmpty());
    }
}
