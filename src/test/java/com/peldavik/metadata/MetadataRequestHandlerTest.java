/*
 * Runs MetadataRequests calls through the local request limiter on a maintenance task's thread,
 * served by a MetadataRequestHandler on one volume of a test volume engine. start builds a single
 * engine, volume, handler and registered task run once for all tests, so files created by one test
 * stay for the tests after it. await runs each request inside the registered task and hands back
 * either its result or its ErrorResponse through one future. stop shuts down the engine and the
 * dispatcher, checking each for null, so a failed start does not also fail shutdown.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessLevel;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.ConcurrentRequestLimiter;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.access.VolumeAccessController;
import com.peldavik.metadata.access.VolumeDirectory;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local metadata operations a maintenance task runs through MetadataRequests and the local
 * request limiter, served by the MetadataRequestHandler on a volume of the volume engine (wired as
 * MetadataService2 wires them, its tenants from a registry).
 */
class MetadataRequestHandlerTest {

    @TempDir
    static File dir;

    private static ScheduledDispatcher dispatcher;
    private static TestMetadataCluster.VolumeEngine engine;
    private static MaintenanceTaskExecutor tasks;
    private static String taskRunId;
    private static MetadataRequests requests;
    /**
     * A random uuid gives each run its own volume, and its bytes name the volume in every request.
     */
    private static final ByteString volume = ByteString.copyFromUtf8(UUID.randomUUID().toString());
    private static long fileId;

    @BeforeAll
    static void start() throws Exception {
        // The engine and its volume are built on this directory.
        engine = TestMetadataCluster.VolumeEngine.onRegistry(dir, volume);
        VolumeManager manager = engine.manager;
        // Created before the handler exists, so a.txt is the lowest file id and comes first in the
        // layout pages.
        fileId = createFile("a.txt");

        // A directory that resolves no access, allows no volumes and grants no tenant access.
        VolumeAccessController access = new VolumeAccessController(new VolumeDirectory() {
            @Override
            public AccessLevel resolveAccess(InetAddress ip, ByteString tenant, ByteString volume) {
                return null;
            }

            @Override
            public Set allowedVolumes(InetAddress ip) {
                return Set.of();
            }

            @Override
            public boolean hasTenantAccess(ByteString tenant, ByteString user, List groups) {
                return false;
            }
        }, null, null);
        // Capabilities are signed by a function that always returns the same bytes; the remaining
        // collaborators are null.
        MetadataRequestHandler handler = new MetadataRequestHandler(access, manager,
                new FileAccessCapabilityFactory(data -> ByteString.copyFromUtf8("signature"), 60000), null, null,
                new FileLayoutFactory(), null);
        // One scheduler thread runs all the task work, so requests are served one after another.
        dispatcher = new ScheduledDispatcher(Executors.newSingleThreadScheduledExecutor(), -3);
        tasks = new MaintenanceTaskExecutor(dispatcher);
        // The task id has to be registered before executeTask can run work under it.
        taskRunId = MaintenanceTaskExecutor.createTaskId("test.handler");
        tasks.registerTask(taskRunId);
        // Requests pass through a local limiter built on ConcurrentRequestLimiter(1, 4), run under
        // the registered task id, and are served by the handler above.
        requests = new MetadataRequests(taskRunId, 0, new LongRunningOperationTracker(), handler,
                new LocalRequestLimiter("M", new ConcurrentRequestLimiter(1, 4), tasks));
    }

    @AfterAll
    static void stop() throws Exception {
        // Either field may still be null if start failed partway.
        if (engine != null) {
            engine.shutdown();
        }
        if (dispatcher != null) {
            dispatcher.shutdownNow();
        }
    }

    /** A file of 5 bytes in the root directory, created as an open with O_CREAT creates it. */
    private static long createFile(String fileName) {
        // Used as both owner and group, so "root" owns the file.
        ByteString root = ByteString.copyFromUtf8("root");
        ByteString name = ByteString.copyFromUtf8(fileName);
        return engine.manager.runTransaction(volume, session -> {
            // A regular file with mode 0644 linked under parent 1; the new inode id comes from the
            // session.
            InodeMetadata file = InodeMetadata.newFileFromLinks(session.getTenantId(),
                    session.getVolumeUuidBytes(), List.of(1L), List.of(name), session.createInodeId(),
                    1000L, root, root, 0100644, 0L, false, 0, 0, null);
            // Gives the file a size of 5 bytes, which the tests read back.
            file.truncate(0, 5);
            FileMetadata metadata = new FileMetadata(file.getId(), MRCDATAMODEL.FileLayout.getDefaultInstance());
            // Logs the creation, stores the metadata and only then commits; the transaction
            // returns the new id.
            session.logCreateFile(file, metadata);
            session.updateFileMetadata(file, metadata, 1L, name);
            session.commit();
            return file.getId();
        });
    }

    /** The outcome of a request a task makes on its maintenance thread: its result, or its ErrorResponse. */
    private static Object await(java.util.function.Consumer<Callback> request) throws Exception {
        // Completed by either the result or the error, so callers cast to the type they expect.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        // The request is started inside the task, on the maintenance thread, as a real task would
        // start it.
        tasks.executeTask(taskRunId, () -> request.accept(new Callback() {
            @Override
            public void handle(Object result) {
                outcome.complete(result);
            }

            @Override
            public void onError(Object error) {
                outcome.complete(error);
            }
        }));
        // Waits at most 30 seconds for either outcome.
        return outcome.get(30, TimeUnit.SECONDS);
    }

    @Test
    void fileMetadataOfACreatedFileIsReadBack() throws Exception {
        // Reading a file's metadata gives a TruncateInfo.
        TruncateInfo file = (TruncateInfo) await(c -> requests.getFileMetadata(volume, fileId, c));

        assertEquals(5, file.getSize());
        // The capability's global file id ends with ":" and the file id, with the descriptor
        // printed on failure.
        assertTrue(file.getFileStorageDescriptor().getAccessCapability().getGlobalFileId()
                .endsWith(":" + fileId), file.getFileStorageDescriptor().toString());
    }

    @Test
    void aVolumeCheckpointAnswersItsLogPosition() throws Exception {
        // Two checkpoints are taken one after another.
        MRCMANAGEMENT.LogSequenceNumber first =
                (MRCMANAGEMENT.LogSequenceNumber) await(c -> requests.createVolumeCheckpoint(volume, c));
        MRCMANAGEMENT.LogSequenceNumber second =
                (MRCMANAGEMENT.LogSequenceNumber) await(c -> requests.createVolumeCheckpoint(volume, c));

        // The second position is later, by sequence or by epoch.
        assertTrue(second.getSequenceNo() > first.getSequenceNo() || second.getEpochNo() > first.getEpochNo(),
                first + " then " + second);
    }

    @Test
    void theLayoutPagesHandTheTasksTheirFilesAsVolumeRefsInFileIdOrder() throws Exception {
        // two files after a checkpoint of the volume: its file id index on disk and in memory
        await(c -> requests.createVolumeCheckpoint(volume, c));
        // Created after the checkpoint, so their ids come after a.txt's.
        List<Long> later = List.of(createFile("b.txt"), createFile("c.txt"));
        // Iteration starts at 0, so a.txt, created first, opens the first page.
        FileRequestSink files = requests.iterateFiles(volume, 0);
        // Pages of one file each, so every page is one step of the iteration.
        List<?> page = (List<?>) await(c -> files.requestFiles(1, c));

        // the scan tasks cast each item to VolumeRef (CatchUpTask.processFile, ScrubTask.onFileInfo)
        VolumeRef file = (VolumeRef) page.get(0);
        // The first page holds exactly a.txt, with its volume and its size of 5.
        assertEquals(1, page.size(), page.toString());
        assertEquals(fileId, file.getFileId());
        assertEquals(volume, file.getVolumeId());
        assertEquals(5, file.getFileSize());
        // each next page resumes after the last file id (a check-files task counts each file once)
        List<Long> rest = new ArrayList<>();
        // Reads pages until one is null or empty, collecting one file id per page.
        while ((page = (List<?>) await(c -> files.requestFiles(1, c))) != null && !page.isEmpty()) {
            rest.add(((VolumeRef) page.get(0)).getFileId());
        }
        // Exactly b.txt and then c.txt, with no file repeated or skipped.
        assertEquals(later, rest);
    }

    @Test
    void aFileReadAgainForPlacementIsAVolumeRef() throws Exception {
        // A placement check with an empty set still answers with the file.
        Object file = await(c -> requests.verifyPlacement(volume, fileId, Collections.emptySet(), c));

        // PlacementStartCallback and CheckFilesCallback cast it so
        assertEquals(fileId, ((VolumeRef) file).getFileId());
    }

    @Test
    void aListingPutsTheEntriesTheGuardDeniesIntoChildrenInsteadOfEntries() throws Exception {
        // Checks access bit 2, which is the write permission in the POSIX mode.
        PosixPermissionGuard write = new PosixPermissionGuard() {
            @Override
            public void execute(AuthContext ctx, InodeMetadata[] checks, InodeMetadata metadata) {
                AclAccessChecker.checkAccess(metadata, ctx, 2);
            }
        };
        // The root directory, listed through its parent id 1.
        ByteString root = ByteString.copyFromUtf8("/");

        // a.txt is root's, mode 0644: another user may not write it, its owner may
        ListingPage other = (ListingPage) await(c -> requests.filterFiles(credentials("alice"), write, volume,
                root, 1L, null, null, 100, false, null, c));
        // root owns a.txt and has write from 0644, so the guard admits it.
        ListingPage owner = (ListingPage) await(c -> requests.filterFiles(credentials("root"), write, volume,
                root, 1L, null, null, 100, false, null, c));

        // A denied file appears among the children and not among the entries.
        assertTrue(names(other.getChildren()).contains("a.txt"), names(other.getChildren()).toString());
        assertFalse(names(other.getEntries()).contains("a.txt"), names(other.getEntries()).toString());
        assertTrue(names(owner.getEntries()).contains("a.txt"), names(owner.getEntries()).toString());
        // For the owner nothing is denied, so the children list is empty.
        assertEquals(List.of(), owner.getChildren());
    }

    private static RPC.UserCredentials credentials(String user) {
        // Each user is the only member of a group with its own name.
        return RPC.UserCredentials.newBuilder().setUsername(user).addGroups(user).build();
    }

    private static List<String> names(List<?> refs) {
        List<String> names = new ArrayList<>();
        for (Object ref : refs) {
            // Every listed ref has to be a NamedFileRef for its name to be read.
            names.add(((NamedFileRef) ref).getName().toStringUtf8());
        }
        return names;
    }

    @Test
    void aFileOfAnUnknownVolumeIsRefused() throws Exception {
        // A fresh random uuid names a volume the engine does not hold.
        ByteString unknown = ByteString.copyFromUtf8(UUID.randomUUID().toString());
        RPC.RPCHeader.ErrorResponse error =
                (RPC.RPCHeader.ErrorResponse) await(c -> requests.getFileMetadata(unknown, fileId, c));

        // a volume this service does not hold is an unknown target here
        assertEquals(RPC.ErrorType.UNKNOWN_RPC_TARGET, error.getErrorType(), error.toString());
        // The error message names the volume that was asked for.
        assertTrue(error.getErrorMessage().contains(unknown.toStringUtf8()), error.toString());
    }
}
