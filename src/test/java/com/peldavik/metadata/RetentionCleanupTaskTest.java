/*
 * Runs a retention cleanup inside the test process: runRetention wires a task executor on one
 * scheduled thread, a LocalRequestLimiter over a ConcurrentRequestLimiter of 4, a client adapter,
 * a cursor task and the cleanup job, then starts the execution and polls until the progress
 * tracker reports an end. The metadata store is a dynamic proxy that answers only the method names
 * each test needs and throws UnsupportedOperationException for any other. Each test points the
 * client's volume root at its temp folder through a global override, which tearDown clears after
 * releasing the adapter and shutting the executor down.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.client.JniFileOperations;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.f.retention.RetentionCleanupTask;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ContextExecutorService;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.TaskExecutionImpl;
import com.peldavik.maintenance.rpc.ConcurrentRequestLimiter;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A retention cleanup run by the task engine: the expired entries listed through MetadataRequests
 * are deleted through the file-system client (its stand-in keeps the volume as a folder), a
 * directory only once its expired children are gone. The metadata store under the requests (the
 * volume engine's request handler, not yet in the build) is played by the test: it lists the
 * volume's expired entries, children before their directory as the listing's reverse key order
 * has them.
 */
public class RetentionCleanupTaskTest {

    /**
     * JUnit gives each test a fresh folder, which the override then makes the client's volume
     * root.
     */
    @TempDir
    File dir;

    /**
     * Created per test instance, so under JUnit's default lifecycle each test gets its own thread;
     * it serves both the task executor and the client's context executor.
     */
    private final ScheduledDispatcher executor =
            new ScheduledDispatcher(Executors.newSingleThreadScheduledExecutor(), -3);
    private JniClientAdapter adapter;

    @AfterEach
    public void tearDown() {
        // adapter stays null if a test fails before runRetention creates it.
        if (adapter != null) {
            adapter.release();
        }
        executor.shutdownNow();
        // The overrides live in a process-wide singleton, so clearing them keeps this test's
        // volume root from reaching later tests.
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    private static long id(Path file) throws Exception {
        // The unix:ino attribute is the inode number, used as an entry's file id and, for its
        // folder, as its parent id; it needs a file system that supports the unix attribute view.
        return (Long) Files.getAttribute(file, "unix:ino");
    }

    private static FileEntry expired(int key, Path file, FileType type) throws Exception {
        // The one-byte key orders the listing: the test gives a.log key 3, b.log key 2 and the
        // folder old key 1, so in reverse key order both files come before the directory.
        return new FileEntry(new byte[] {(byte) key}, id(file.getParent()),
                ByteString.copyFromUtf8(file.getFileName().toString()), id(file), type, Files.size(file),
                MRCMANAGEMENT.Condition.RETENTION_EXPIRED);
    }

    /** Runs a retention cleanup of the volume through the task engine and waits for its end. */
    private CursorMaintenanceTask runRetention(String taskId, String volume, MetadataStore store) throws Exception {
        MaintenanceTaskExecutor taskExecutor = new MaintenanceTaskExecutor(executor);
        LocalRequestLimiter limiter = new LocalRequestLimiter("test", new ConcurrentRequestLimiter(4), taskExecutor);
        // Kept in the field so tearDown can release it even when an assertion fails.
        adapter = new JniClientAdapter(new String[] {"registry:127.0.0.1"}, null,
                RetryOptions.RetryBehavior.NEVER, false, false);
        MaintenanceJniClient client = new MaintenanceJniClient("test", adapter, taskExecutor, limiter,
                new ContextExecutorService(executor, -3));
        CursorMaintenanceTask task = new CursorMaintenanceTask(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskId(taskId)
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.RETENTION_CLEANUP_VOLUME)
                .addRestrictToVolumes(volume)
                .build(), ByteString.EMPTY,
                new FileProgressRecorder(MAINTENANCEDATAMODEL.TaskProgress.getDefaultInstance()));
        new TaskExecutionImpl(null, task, new RetentionCleanupTask(task,
                new MetadataRequests(task, store, limiter), new JniFileOperations(task, client)),
                taskExecutor).start();
        // At most 200 rounds of 25 ms, 5 s; a task still running then is returned as is and its
        // state assertion fails.
        for (int i = 0; i < 200 && !task.getProgressTracker().isTerminated(); i++) {
            Thread.sleep(25);
        }
        return task;
    }

    @Test
    public void deletesExpiredEntriesDirectoryLast() throws Exception {
        GlobalConstants.getInstance().setOverrideValues(Map.of("client.volumeRoot", dir.getPath()));
        String volume = UUID.randomUUID().toString();
        Path root = Files.createDirectories(dir.toPath().resolve(volume));
        Path old = Files.createDirectory(root.resolve("old"));
        Path expiredFile = Files.write(old.resolve("a.log"), new byte[10]);
        Path expiredRootFile = Files.write(root.resolve("b.log"), new byte[5]);
        Path kept = Files.write(root.resolve("c.log"), new byte[1]);
        // readBatch below returns this same batch object on every call, whatever its arguments.
        ReadBatch listing = new ReadBatch(3);
        listing.add(expired(3, expiredFile, FileType.FILE));
        listing.add(expired(2, expiredRootFile, FileType.FILE));
        // c.log is never listed, so the task has no reason to touch it and it must survive.
        listing.add(expired(1, old, FileType.DIRECTORY));
        MetadataStore store = (MetadataStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MetadataStore.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isSubscribed":
                            return false;
                        case "getSizeAndFileCountInDomain":
                            return new FileStats(3, 15);
                        case "readBatch":
                            // Every readBatch call gets the same three entries; deleting what is
                            // already gone would have to be tolerated for the run to finish.
                            return listing;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });

        CursorMaintenanceTask task = runRetention("retention1", volume, store);

        // The progress's error message is the assertion message, so a failed run shows why.
        assertEquals(MAINTENANCEDATAMODEL.TaskState.State.FINISHED, task.getProgressTracker().getTaskState(),
                task.getProgressTracker().fillProgress().getErrorMessage());
        // Checking old also covers a.log, which lay inside it.
        assertFalse(Files.exists(old));
        assertFalse(Files.exists(expiredRootFile));
        assertTrue(Files.exists(kept));
        // Three processed: the two files and the directory in the listing.
        assertEquals(3, task.getProgressTracker().fillProgress().getFileProgress().getFilesProcessed());
    }

    @Test
    public void failsWhenTheExpiredEntryCountFails() throws Exception {
        GlobalConstants.getInstance().setOverrideValues(Map.of("client.volumeRoot", dir.getPath()));
        String volume = UUID.randomUUID().toString();
        Files.createDirectories(dir.toPath().resolve(volume));
        MetadataStore store = (MetadataStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MetadataStore.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isSubscribed":
                            return false;
                        case "getSizeAndFileCountInDomain":
                            // readBatch falls to the default branch here; the test expects the
                            // failed count alone to end the task.
                            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "no count");
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });

        CursorMaintenanceTask task = runRetention("retention2", volume, store);

        // FAILED rather than FINISHED shows that an error from the count stops the run instead of
        // being skipped.
        assertEquals(MAINTENANCEDATAMODEL.TaskState.State.FAILED, task.getProgressTracker().getTaskState());
    }
}
