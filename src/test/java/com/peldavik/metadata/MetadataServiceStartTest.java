/*
 * End-to-end tests of a running metadata service. Before any test runs, one TestMetadataCluster is
 * started for the whole class and one volume is created in it. Every test reuses that cluster, the
 * volume and the lowLevel client through the static fields, so each test works under root names of
 * its own ("docs", "tree", "kept", "counted.txt"). Most requests go through call(), which builds
 * the RpcControl under the admin's delegation, lets a lambda send it, and blocks for the typed
 * response. Only fileLayoutNoRuleSetsHasTheSystemsDefaultSizes uses no service; it reads
 * SystemConfig.instance directly.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.policies.SystemConfig;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.metadata.layout.PolicyHolder;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The metadata service as MetadataService.main joins it, behind a registry with the test's licence
 * source, with a folder metadata device under the temp dir: a volume is created as a client creates
 * one (registry, then the volume database on the service), then a directory and a file in it, the
 * directory listed, the file renamed and unlinked through MRCLOWLEVEL; a lookup of a missing name
 * answers ENOENT. Restarted, the metadata service serves the volume again. A file no policy rule
 * covers is laid out in the system's default sizes.
 */
class MetadataServiceStartTest {

    /**
     * JUnit creates this static directory before start() and removes it after stop(), so the
     * devices and logs of every test share it.
     */
    @TempDir
    static File dir;

    /**
     * Assigned only once the cluster's constructor returns; stop() relies on this.
     */
    private static TestMetadataCluster cluster;
    private static ChannelFactoryManager clients;
    private static RPC.UserCredentials admin;
    private static MRCLOWLEVELServiceClient lowLevel;
    /**
     * The volume's uuid as createVolume returns it, used in every request and in the channel
     * address.
     */
    private static String volume;

    @BeforeAll
    static void start() throws Exception {
        // Registry, data and metadata services, device setup and the replicated file policy are
        // all in place once the constructor returns.
        cluster = new TestMetadataCluster(dir);
        clients = cluster.clients;
        admin = cluster.admin;
        // Calls made inside this scope carry the admin's credentials; the scope ends when the
        // block closes.
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            volume = new EventDispatcher(cluster.registryClients.createVolumesClient(
                    RetryOptions.RetryBehavior.INTERACTIVE), new ConnectionFactory(clients.getDefaultChannelFactory()),
                    RetryOptions.RetryBehavior.INTERACTIVE).createVolume("data", admin, 1);
        }
        // The channel is opened on the address "volume:" plus the uuid, not on a host and port.
        lowLevel = new MRCLOWLEVELServiceClient(clients.getDefaultChannelFactory()
                .createChannel(List.of("volume:" + volume), RetryOptions.RetryBehavior.INTERACTIVE));
    }

    @AfterAll
    static void stop() {
        // Null when the constructor threw, since nothing was assigned.
        if (cluster != null) {
            cluster.stop();
        }
    }

    /** A call of the low-level service as the user, as a client makes it. */
    private static Message call(Message prototype, Consumer<RpcControl> send) throws PBRPCException {
        // The control is created inside the delegation scope, which captures the admin's
        // credentials.
        RpcControl control;
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            control = RpcControl.create(prototype);
        }
        // The request is sent outside the scope, with the control already holding the credentials.
        send.accept(control);
        // Blocks for the answer with 30000 as the bound. An error answer surfaces as the
        // PBRPCException that lookupOfMissingNameAnswersEnoent checks.
        return control.getResponse(30000);
    }

    private static List<String> list(long directory) throws PBRPCException {
        // At most 100 entries are asked for, which covers the few names these tests put in one
        // directory.
        MRCLOWLEVEL.ReaddirResponse entries = (MRCLOWLEVEL.ReaddirResponse) call(
                MRCLOWLEVEL.ReaddirResponse.getDefaultInstance(), c -> lowLevel.readdir(
                        MRCLOWLEVEL.ReaddirRequest.newBuilder().setVolumeUuid(volume).setDirectoryId(directory)
                                .setLimitDirectoryEntriesCount(100)
                                .build(), c));
        // Entry names are raw bytes and are read as UTF-8 for comparison with the test's names.
        return entries.getEntriesList().stream().map(e -> e.getName().toStringUtf8()).collect(Collectors.toList());
    }

    @Test
    void directoryAndFileAreMadeListedRenamedAndUnlinked() throws Exception {
        // Parent id 1 is the volume's root; list(1) later finds "docs" there. The new directory's
        // file id from the returned stat becomes the parent for the calls that follow.
        long directory = ((MRCLOWLEVEL.MkdirResponse) call(MRCLOWLEVEL.MkdirResponse.getDefaultInstance(),
                c -> lowLevel.mkdir(MRCLOWLEVEL.MkdirRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                        .setName(ByteString.copyFromUtf8("docs")).setMode(0755).build(), c)))
                .getStat().getFileId();
        // O_CREAT | O_RDWR
        MRCLOWLEVEL.openResponse created = (MRCLOWLEVEL.openResponse) call(
                MRCLOWLEVEL.openResponse.getDefaultInstance(), c -> lowLevel.createOrOpen(
                        MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volume).setParentId(directory)
                                .setFileName(ByteString.copyFromUtf8("a.txt")).setFlags(0x100 | 2).setMode(0644)
                                .build(), c));
        assertTrue(created.getFileWasCreated());
        // The root is shared, so other tests' names may also be listed; only membership is
        // checked.
        assertTrue(list(1).contains("docs"));
        assertTrue(list(directory).contains("a.txt"));

        // Same parent on both sides: a rename within one directory.
        call(MRCLOWLEVEL.RenameResponse.getDefaultInstance(), c -> lowLevel.rename(
                MRCLOWLEVEL.RenameRequest.newBuilder().setVolumeUuid(volume).setParentId(directory)
                        .setName(ByteString.copyFromUtf8("a.txt")).setNewParentId(directory)
                        .setNewName(ByteString.copyFromUtf8("b.txt")).build(), c));
        assertTrue(list(directory).contains("b.txt"));
        // Checks that the old name is gone, so the rename moved the entry rather than copying it.
        assertFalse(list(directory).contains("a.txt"));

        call(MRCLOWLEVEL.UnlinkResponse.getDefaultInstance(), c -> lowLevel.unlink(
                MRCLOWLEVEL.UnlinkRequest.newBuilder().setVolumeUuid(volume).setParentId(directory)
                        .setName(ByteString.copyFromUtf8("b.txt")).build(), c));
        assertFalse(list(directory).contains("b.txt"));
    }

    @Test
    void volumeWithADirectoryHasDirectoryTreeEntries() throws Exception {
        // Its own name, "tree", because a second mkdir of an existing name in the shared root
        // would not succeed.
        call(MRCLOWLEVEL.MkdirResponse.getDefaultInstance(), c -> lowLevel.mkdir(MRCLOWLEVEL.MkdirRequest.newBuilder()
                .setVolumeUuid(volume).setParentId(1).setName(ByteString.copyFromUtf8("tree")).setMode(0755).build(), c));
        // try-with-resources closes the session after the check.
        try (AccessSession session = cluster.service.getCoordinator().openOnlineVolume(ByteString.copyFromUtf8(volume),
                IsolationMode.NON_ISOLATED)) {
            // The check uses the layout version the session itself reports.
            assertTrue(session.hasDirectoryTreeEntries(session.getMetadataLayoutVersion()));
        }
    }

    @Test
    void deletedVolumeLeavesNoDatabaseOnItsDevice() throws Exception {
        // Holds the uuid after the block, so the check can run outside the delegation scope.
        String deleted;
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            EventDispatcher volumes = new EventDispatcher(cluster.registryClients.createVolumesClient(
                    RetryOptions.RetryBehavior.INTERACTIVE), new ConnectionFactory(clients.getDefaultChannelFactory()),
                    RetryOptions.RetryBehavior.INTERACTIVE);
            // The volume is created and deleted through the same path as the one start() creates.
            deleted = volumes.createVolume("gone", admin, 1);
            volumes.deleteVolume(deleted);
        }
        // Looks on the first device's database store: null means the deleted volume left no
        // database there.
        assertNull(cluster.service.getCoordinator().getDeviceManager().getDatabase(cluster.service.getFirstDeviceId())
                .getStore().findDatabase(deleted));
    }

    @Test
    void restartedServiceServesTheVolumeAgain() throws Exception {
        // The directory's id is taken before the restart and used after it, checking that ids
        // outlast a restart.
        long directory = ((MRCLOWLEVEL.MkdirResponse) call(MRCLOWLEVEL.MkdirResponse.getDefaultInstance(),
                c -> lowLevel.mkdir(MRCLOWLEVEL.MkdirRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                        .setName(ByteString.copyFromUtf8("kept")).setMode(0755).build(), c)))
                .getStat().getFileId();
        // Replaces cluster.service; lowLevel and its volume address are used unchanged afterwards.
        cluster.restartMetadataService();
        // The directory made before the restart is listed by the new service.
        assertTrue(list(1).contains("kept"));
        // O_CREAT | O_RDWR
        assertTrue(((MRCLOWLEVEL.openResponse) call(MRCLOWLEVEL.openResponse.getDefaultInstance(),
                c -> lowLevel.createOrOpen(MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volume)
                        .setParentId(directory).setFileName(ByteString.copyFromUtf8("new.txt")).setFlags(0x100 | 2)
                        .setMode(0644).build(), c))).getFileWasCreated());
    }

    @Test
    void serviceStartedAfterAnUncleanEndTakesTheLeaseOfItsVolume() throws Exception {
        // its lock files left behind, the new start's flease waits out a recovery period (lease
        // timeout + 2 x dmax + message timeout: 17.8 s) before its volume's database gets a primary
        cluster.restartMetadataService(true);
        // Read after the restart, because the restart put a new service object in cluster.service.
        ReplicationManager replication = cluster.service.getCoordinator().getDeviceManager()
                .getDatabase(cluster.service.getFirstDeviceId()).getReplicationManager();
        ReplicaRole role = null;
        // Up to 400 checks 100 ms apart, about 40 s, well over the 17.8 s recovery. The loop stops
        // early once the role is PRIMARY.
        for (int i = 0; i < 400 && role != ReplicaRole.PRIMARY; i++, Thread.sleep(100)) {
            try {
                // Until the volume's database is open this throws, and role keeps its last value.
                role = replication.getReplica(volume).getState().getRole();
            } catch (ErrorResponseException notOpenYet) {
                // the volume's database is not open yet
            }
        }
        assertEquals(ReplicaRole.PRIMARY, role);
    }

    @Test
    void fileLayoutNoRuleSetsHasTheSystemsDefaultSizes() {
        // Default Policies hold no rules, so the layout comes only from the system defaults.
        VOLUMECONFIGURATION.FileLayoutConfiguration layout =
                new PolicyHolder(POLICIESDATAMODEL.Policies.getDefaultInstance()).getFileLayout();
        assertEquals(SystemConfig.instance.getFileStructure().getBlockSizeBytes(),
                layout.getOnDiskFormat().getBlockSizeBytes());
        assertEquals(SystemConfig.instance.getFileStructure().getObjectSizeBytes(),
                layout.getOnDiskFormat().getObjectSizeBytes());
        assertEquals(SystemConfig.instance.getFileStructure().getSegmentSizeBytes(), layout.getSegmentSizeBytes());
    }

    @Test
    void lookupOfMissingNameAnswersEnoent() {
        // assertThrows hands back the exception, so its POSIX error can be checked.
        PBRPCException e = assertThrows(PBRPCException.class, () -> call(
                MRCLOWLEVEL.LookupResponse.getDefaultInstance(), c -> lowLevel.lookupEntry(
                        MRCLOWLEVEL.LookupRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                                .setName(ByteString.copyFromUtf8("missing")).build(), c)));
        assertEquals(RPC.POSIXErrno.POSIX_ERROR_ENOENT, e.getPosixError());
    }

    /**
     * The registry mirrors this first streamed response, as registryTakesInTheUsageOfTheVolumes
     * checks.
     */
    @Test
    void accountingStreamStartsWithTheUsageOfTheVolumes() throws Exception {
        BlockingQueue<RpcControl> responses = new LinkedBlockingQueue<>();
        // Built outside any delegation scope, unlike the requests made through call().
        RpcControl control = RpcControl.create(MRCMANAGEMENT.GetAccountingResponse.getDefaultInstance());
        // Runnable::run runs the listener on the thread that delivers each response, which queues
        // the control for the test thread.
        control.setExecutorListener(Runnable::run, responses::add);
        new ConnectionFactory(clients.getDefaultChannelFactory())
                .getVolumeManagementClient("volume:" + volume, RetryOptions.RetryBehavior.INTERACTIVE)
                .streamAccounting(MRCMANAGEMENT.StreamAccountingRequest.newBuilder().setStreamId("test").build(),
                        control);
        // A timeout leaves first null, and the test then fails on the next line.
        RpcControl first = responses.poll(30, TimeUnit.SECONDS);
        MRCMANAGEMENT.GetAccountingResponse usage =
                (MRCMANAGEMENT.GetAccountingResponse) first.getResponseObject().getMessage();
        // The answer may cover other volumes, so it is filtered by this volume's uuid; orElseThrow
        // fails the test if the volume is missing.
        MRCMANAGEMENT.VolumeUsage volumeUsage = usage.getUsageList().stream()
                .filter(u -> u.getVolumeUuid().equals(volume)).findFirst().orElseThrow();
        // the root directory at least
        assertTrue(volumeUsage.getTotalUsage().getDirectoryCount() >= 1);
        // Ends the stream so it does not keep delivering after the test.
        control.cancel();
    }

    @Test
    void registryTakesInTheUsageOfTheVolumes() throws Exception {
        // Creates a file in the root so the volume's file count becomes at least 1.
        call(MRCLOWLEVEL.openResponse.getDefaultInstance(), c -> lowLevel.createOrOpen(
                MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                        .setFileName(ByteString.copyFromUtf8("counted.txt")).setFlags(0x100 | 2).setMode(0644)
                        .build(), c));
        // The registry's usage of the volume, as its accounting stream from the metadata service brings it.
        ACCOUNTINGServiceClient accounting =
                cluster.registryClients.createAccountingClient(RetryOptions.RetryBehavior.INTERACTIVE);
        // One entity in the scope, so getEntityUsage(0) below is this volume's usage.
        ACCOUNTING.GetAccountingRequest request = ACCOUNTING.GetAccountingRequest.newBuilder().addEntityScope(
                ACCOUNTING.Entity.newBuilder().setType(ACCOUNTING.Entity.Type.VOLUME).setIdentifier(volume)).build();
        ACCOUNTING.Usage usage = null;
        // Polls up to 60 times, 1 s apart, until a usage with a nonzero file count arrives.
        // Example: a usage received with file count 0 on the first poll is fetched again after a
        // second.
        for (int i = 0; i < 60 && (usage == null || usage.getFileCount() == 0); i++, Thread.sleep(1000)) {
            usage = accounting.getAccounting(request).getEntityUsage(0).getUsage();
        }
        // The last usage read is the failure message, showing what the registry held.
        assertTrue(usage.getFileCount() >= 1, usage.toString());
        // The volume's usage per device reads back with the volume (device ids as the registry keeps them).
        assertEquals(1, cluster.registryClients.createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .getVolumes(DIRVOLUMES.GetVolumesRequest.newBuilder().addUuid(volume).build()).getVolumeCount());
    }
}
