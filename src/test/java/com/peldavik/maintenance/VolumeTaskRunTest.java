/*
 * One metadata cluster is shared by all tests: start builds it, creates a volume named data and
 * the maintenance API client, and stop tears it down once at the end. Each test creates what it
 * needs through the volume's low-level service, starts a task through run and checks the state and
 * counters the registry then reports. run polls the task by its id every 100 ms until it reaches
 * an ended state, for at most 900 rounds. Registry and volume calls are made under the
 * administrator's delegation scope.
 */
package com.peldavik.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.lookup.MaintenanceFactory;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.database2.Database;
import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MAINTENANCEServiceClient;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.registry.TestRegistry;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A maintenance task as the program runs one: queued at the registry through its maintenance API, handed by
 * the registry's task scraper to the metadata service that holds the volume, built by its task factory and
 * run; its state and progress read back from the registry (the scraper's first rounds come every
 * registry.taskQueryInterval, 10 s: the registry's start sets the settings, so the test keeps the default).
 */
class VolumeTaskRunTest {

    /**
     * JUnit fills this static folder before the BeforeAll method runs, and the cluster keeps its
     * files there for the whole class.
     */
    @TempDir
    static File dir;

    private static TestMetadataCluster cluster;
    /**
     * Id returned by createVolume for the volume named data, the target of the check-files test
     * and of the task query test.
     */
    private static String volume;
    private static MAINTENANCEAPIServiceClient tasks;

    @BeforeAll
    static void start() throws Exception {
        cluster = new TestMetadataCluster(dir, new TestRegistry.AllFeaturesLicense());
        // The delegation scope makes the calls inside it run as the cluster's administrator and
        // closes at the end of the try block.
        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            volume = new EventDispatcher(cluster.registryClients.createVolumesClient(
                    RetryOptions.RetryBehavior.INTERACTIVE), new ConnectionFactory(
                    cluster.clients.getDefaultChannelFactory()), RetryOptions.RetryBehavior.INTERACTIVE)
                    .createVolume("data", cluster.admin, 1);
        }
        // Client of the registry's maintenance API; run starts tasks and reads them back through
        // it.
        tasks = new MaintenanceFactory(cluster.clients.getDefaultChannelFactory())
                .createMaintenanceClient(RetryOptions.RetryBehavior.INTERACTIVE);
    }

    @AfterAll
    static void stop() {
        cluster.stop();
    }

    /** Starts the task as the administrator and waits until the registry reports it ended. */
    private static MAINTENANCEAPI.TaskInfo run(MAINTENANCEAPI.TaskType type, String... volumes) throws Exception {
        // Each given volume becomes a target; with none, the request carries no target volume at
        // all.
        return run(MAINTENANCEAPI.StartTaskRequest.newBuilder().setTaskType(type).addAllTargetVolume(List.of(volumes))
                .build());
    }

    private static MAINTENANCEAPI.TaskInfo run(MAINTENANCEAPI.StartTaskRequest request) throws Exception {
        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            // Only the id is kept from the start reply; everything after comes from polling
            // getTasks with it.
            String id = tasks.startTask(request).getTaskId();
            Set<MAINTENANCEAPI.TaskState> ended = Set.of(MAINTENANCEAPI.TaskState.FINISHED,
                    MAINTENANCEAPI.TaskState.FAILED, MAINTENANCEAPI.TaskState.CANCELED);
            MAINTENANCEAPI.TaskInfo info = null;
            // At most 900 rounds of 100 ms, about 90 s, which spans several of the scraper's 10 s
            // rounds; a task that never ends is returned with its last read state, so the caller's
            // state assertion fails and prints it.
            for (int i = 0; i < 900 && (info == null || !ended.contains(info.getTaskState())); i++) {
                Thread.sleep(100);
                // Restricting the query to the one id makes getTask(0) the task started here.
                info = tasks.getTasks(MAINTENANCEAPI.GetTasksRequest.newBuilder().addRestrictToTaskId(id).build())
                        .getTask(0);
            }
            return info;
        }
    }

    @Test
    void checkFilesTaskOfAVolumeWithFilesReportsTheFilesItChecked() throws Exception {
        MRCLOWLEVELServiceClient lowLevel = new MRCLOWLEVELServiceClient(cluster.clients.getDefaultChannelFactory()
                .createChannel(List.of("volume:" + volume), RetryOptions.RetryBehavior.INTERACTIVE));
        for (String name : List.of("a", "b", "c")) {
            RpcControl control;
            try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
                // Only the control's creation sits in the scope; the request is sent after the
                // scope has closed, using that control.
                control = RpcControl.create(MRCLOWLEVEL.openResponse.getDefaultInstance());
            }
            // O_CREAT | O_RDWR
            lowLevel.createOrOpen(MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volume)
                    .setParentId(1).setFileName(ByteString.copyFromUtf8(name)).setFlags(0x100 | 2).setMode(0644)
                    .build(), control);
            // Waiting for each reply means all three files exist before the task is started.
            control.getResponse(30000);
        }
        MAINTENANCEAPI.TaskInfo info = run(MAINTENANCEAPI.TaskType.CHECK_FILES, volume);
        // The task's info text is the failure message, so a failed run shows its state and error.
        assertEquals(MAINTENANCEAPI.TaskState.FINISHED, info.getTaskState(), info.toString());
        // the root task sums up its sub task's: the volume's three files checked, none with errors
        assertEquals(3, info.getPerformance(0).getProcessed(), info.toString());
        assertEquals(0, info.getPerformance(0).getError(), info.toString());
    }

    /** A call of the volume's low-level service as the administrator, as a client makes it. */
    private static Message call(String volume, Message prototype, BiConsumer<MRCLOWLEVELServiceClient, RpcControl> send)
            throws Exception {
        // As in the check-files test, the control is made within the administrator's scope and the
        // request sent after it closes.
        RpcControl control;
        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            control = RpcControl.create(prototype);
        }
        // A new client and channel are built for each call, addressed by the volume id, so call
        // works for any volume a test creates.
        send.accept(new MRCLOWLEVELServiceClient(cluster.clients.getDefaultChannelFactory()
                .createChannel(List.of("volume:" + volume), RetryOptions.RetryBehavior.INTERACTIVE)), control);
        // The reply comes back as a plain Message; callers cast it to the type of the prototype
        // they passed.
        return control.getResponse(30000);
    }

    @Test
    void copyFilesTaskAsTheApiTakesItCopiesAFolderIntoAnotherVolume() throws Exception {
        String source;
        String destination;
        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            // A dispatcher built as in start, used to create a source and a destination volume
            // that only this test uses.
            EventDispatcher volumes = new EventDispatcher(cluster.registryClients.createVolumesClient(
                    RetryOptions.RetryBehavior.INTERACTIVE), new ConnectionFactory(
                    cluster.clients.getDefaultChannelFactory()), RetryOptions.RetryBehavior.INTERACTIVE);
            source = volumes.createVolume("copy-source", cluster.admin, 1);
            destination = volumes.createVolume("copy-destination", cluster.admin, 1);
        }
        // The new folder's file id, read from the stat in the mkdir reply, is the parent of the
        // two files created next.
        long folder = ((MRCLOWLEVEL.MkdirResponse) call(source, MRCLOWLEVEL.MkdirResponse.getDefaultInstance(),
                (client, c) -> client.mkdir(MRCLOWLEVEL.MkdirRequest.newBuilder().setVolumeUuid(source).setParentId(1)
                        .setName(ByteString.copyFromUtf8("docs")).setMode(0755).build(), c))).getStat().getFileId();
        for (String name : List.of("a", "b")) {
            // O_CREAT | O_RDWR
            call(source, MRCLOWLEVEL.openResponse.getDefaultInstance(), (client, c) -> client.createOrOpen(
                    MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(source).setParentId(folder)
                            .setFileName(ByteString.copyFromUtf8(name)).setFlags(0x100 | 2).setMode(0644).build(), c));
        }
        // no target volume: the job names them
        MAINTENANCEAPI.CopyFilesSettings.Job.Location.Builder from = MAINTENANCEAPI.CopyFilesSettings.Job.Location
                .newBuilder();
        // getPeldavikBuilder edits the location's nested builder in place, so from carries the
        // source volume and path when the job is built.
        from.getPeldavikBuilder().setVolume(source).setPath("/docs");
        MAINTENANCEAPI.CopyFilesSettings.Job.Location.Builder to = MAINTENANCEAPI.CopyFilesSettings.Job.Location
                .newBuilder();
        to.getPeldavikBuilder().setVolume(destination).setPath("/");
        // The request sets only the type and the copy settings, so it goes to the second run
        // overload directly.
        MAINTENANCEAPI.TaskInfo info = run(MAINTENANCEAPI.StartTaskRequest.newBuilder()
                .setTaskType(MAINTENANCEAPI.TaskType.COPY_FILES).setCopyFilesSettings(MAINTENANCEAPI.CopyFilesSettings
                        .newBuilder().addJob(MAINTENANCEAPI.CopyFilesSettings.Job.newBuilder().setSource(from)
                                .setDestination(to))).build());
        assertEquals(MAINTENANCEAPI.TaskState.FINISHED, info.getTaskState(), info.toString());
        // Two processed entries, one for each of the files a and b created under docs.
        assertEquals(2, info.getPerformance(0).getProcessed(), info.toString());
        // the folder made in the destination's root (the files' bytes go through the data service's copy
        // worker, which opens them through the file-system client stand-in: see the README)
        MRCLOWLEVEL.ReaddirResponse listed = (MRCLOWLEVEL.ReaddirResponse) call(destination,
                MRCLOWLEVEL.ReaddirResponse.getDefaultInstance(), (client, c) -> client.readdir(
                        MRCLOWLEVEL.ReaddirRequest.newBuilder().setVolumeUuid(destination).setDirectoryId(1)
                                .setLimitDirectoryEntriesCount(100).build(), c));
        // Only the folder's name in the destination root is checked, not the files copied into it.
        assertTrue(listed.getEntriesList().stream().anyMatch(e -> e.getName().toStringUtf8().equals("docs")),
                listed.toString());
    }

    @Test
    void checkFilesTaskNamingNoVolumeRunsOnAllVolumes() throws Exception {
        // With no target volume the task covers the volumes the shared cluster holds at that
        // moment, which may include those other tests created.
        MAINTENANCEAPI.TaskInfo info = run(MAINTENANCEAPI.TaskType.CHECK_FILES);
        assertEquals(MAINTENANCEAPI.TaskState.FINISHED, info.getTaskState(), info.toString());
    }

    /** The query of a volume's tasks, as the registry's task scraper sends it every round, leaves the volume its primary. */
    @Test
    void taskQueryAtTheVolumeLeavesTheVolumeItsPrimary() throws Exception {
        // Unlike the other calls, this one is made outside any delegation scope and sends the
        // empty default request.
        RpcControl control = RpcControl.create(MAINTENANCE.QueryTaskResponse.getDefaultInstance());
        new MAINTENANCEServiceClient(cluster.clients.getDefaultChannelFactory().createChannel(
                List.of("volume:" + volume), RetryOptions.RetryBehavior.INTERACTIVE))
                .queryTask(MAINTENANCE.QueryTaskRequest.getDefaultInstance(), control);
        // Waiting for the reply makes sure the query has reached the volume before its lease is
        // read.
        control.getResponse(30000);
        // The volume's database is looked up on the service's first device and cast to Database to
        // read its replication state.
        ReplicaSetState lease = ((Database) cluster.service.getCoordinator().getDeviceManager()
                .getDatabase(cluster.service.getFirstDeviceId()).getStore().findDatabase(volume))
                .getReplicationState();
        // the lease held and not being handed back (a returned lease runs out a few seconds later)
        assertTrue(lease.isPrimary() && lease.isLocal() && !lease.isReturningLease(), lease.toString());
    }

    @Test
    void taskOfAVolumeThatDoesNotExistIsRefused() {
        // A random UUID names no existing volume; the refusal surfaces as a PBRPCException thrown
        // out of run.
        PBRPCException e = assertThrows(PBRPCException.class,
                () -> run(MAINTENANCEAPI.TaskType.CHECK_FILES, UUID.randomUUID().toString()));
        assertEquals(RPC.ErrorType.ENTITY_NOT_FOUND, e.getErrorType());
    }
}
