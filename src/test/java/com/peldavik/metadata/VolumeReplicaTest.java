package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.api.ManagementInterfaceImpl;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database2.Database;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A metadata replica of a volume added as the management API takes it (updateVolume with
 * addReplicaDeviceId): the metadata service makes the volume's database on the added device, its
 * primary reports the new replica set to the registry, and the volume's files are still served;
 * files written then by several clients at once reach the new replica in order.
 */
class VolumeReplicaTest {

    @TempDir
    File dir;

    private TestMetadataCluster cluster;

    @AfterEach
    void stop() {
        if (cluster != null) {
            cluster.stop();
        }
    }

    /** A call of the volume's low-level service as the administrator, as a client makes it. */
    private Message call(Message prototype, Consumer<RpcControl> send) throws Exception {
        // The control is created inside the delegation scope, so it carries the administrator's
        // credentials; the send itself happens outside that scope.
        RpcControl control;
        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            control = RpcControl.create(prototype);
        }
        send.accept(control);
        // Waits at most 30000 ms for the response.
        return control.getResponse(30000);
    }

    private DIRVOLUMES.RegisteredVolume registered(String volume) {
        return cluster.registryClients.createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .getVolumes(DIRVOLUMES.GetVolumesRequest.newBuilder().addUuid(volume).build()).getVolume(0);
    }

    /** A file made in the volume's root as a client makes it (O_CREAT | O_RDWR). */
    private void create(MRCLOWLEVELServiceClient lowLevel, String volume, String name) throws Exception {
        call(MRCLOWLEVEL.openResponse.getDefaultInstance(), c -> lowLevel.createOrOpen(
                MRCLOWLEVEL.CreateOrOpenRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                        .setFileName(ByteString.copyFromUtf8(name)).setFlags(0x100 | 2).setMode(0644).build(), c));
    }

    /** Asserts the file is found in the volume's root. */
    private void assertFound(MRCLOWLEVELServiceClient lowLevel, String volume, String name) throws Exception {
        MRCLOWLEVEL.LookupResponse file = (MRCLOWLEVEL.LookupResponse) call(
                MRCLOWLEVEL.LookupResponse.getDefaultInstance(), c -> lowLevel.lookupEntry(
                        MRCLOWLEVEL.LookupRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                                .setName(ByteString.copyFromUtf8(name)).build(), c));
        assertTrue(file.hasStat(), name + ": " + file);
    }

    @Test
    void replicaAddedThroughTheApiIsMadeOnTheDeviceAndReportedToTheRegistry() throws Exception {
        cluster = new TestMetadataCluster(dir);
        long deviceA = cluster.service.getFirstDeviceId();
        String volume;
        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            volume = new EventDispatcher(cluster.registryClients.createVolumesClient(
                    RetryOptions.RetryBehavior.INTERACTIVE), new ConnectionFactory(
                    cluster.clients.getDefaultChannelFactory()), RetryOptions.RetryBehavior.INTERACTIVE)
                    .createVolume("files", cluster.admin, 1);
        }
        MRCLOWLEVELServiceClient lowLevel = new MRCLOWLEVELServiceClient(cluster.clients.getDefaultChannelFactory()
                .createChannel(List.of("volume:" + volume), RetryOptions.RetryBehavior.INTERACTIVE));
        create(lowLevel, volume, "a.txt");
        // Read before the replica is added; once the new set is reported, the version must be
        // greater.
        long version = registered(volume).getReplicaSetVersion();
        // Device B is online, served and has its database running before the volume's replica is
        // added to it.
        long deviceB = cluster.addMetadataDevice("md2");

        try (RpcControl.Scope user = RpcControl.withDelegation(cluster.admin)) {
            // The management API is driven directly, with the registry's address; its update adds
            // device B to the volume's replicas.
            new ManagementInterfaceImpl(cluster.clients, cluster.clients.getDefaultChannelFactory(),
                    "127.0.0.1:" + cluster.registryPort, null).getRpcImplementation().updateVolume(
                    MGMTAPI.UpdateVolumeRequest.newBuilder().setVolumeUuid(volume).setAddReplicaDeviceId(deviceB)
                            .build());
        }
        // the primary has reported the new set; the new replica's database is made on device B and
        // caught up from the primary
        DIRVOLUMES.RegisteredVolume listed = registered(volume);
        assertEquals(Set.of(deviceA, deviceB), Set.copyOf(listed.getReplicaDeviceIdsList()), listed.toString());
        assertTrue(listed.getReplicaSetVersion() > version, listed.toString());
        DatabaseSystemApi databaseB = cluster.service.getCoordinator().getDeviceManager().getDatabase(deviceB);
        ReplicaRole role = null;
        // The role checked in the condition is the one read in the previous round, and starts as
        // null; up to 300 × 100 ms = 30 s.
        for (int i = 0; i < 300 && (databaseB.getStore().findDatabase(volume) == null || role != ReplicaRole.BACKUP);
                i++, Thread.sleep(100)) {
            role = databaseB.getReplicationManager().getReplica(volume).getState().getRole();
        }
        assertNotNull(databaseB.getStore().findDatabase(volume));
        assertEquals(ReplicaRole.BACKUP, role);
        assertEquals(Set.of(deviceA, deviceB), Set.copyOf(cluster.service.getCoordinator()
                .getReplicaSet(deviceB, ByteString.copyFromUtf8(volume)).getDeviceIds()));
        assertFound(lowLevel, volume, "a.txt");

        // Then 4 clients write at once: every file is found, device B is still a backup and its
        // replica holds the writes (its LSN reaches the primary's).
        ExecutorService writers = Executors.newFixedThreadPool(4);
        try {
            List<Callable<Object>> clients = IntStream.range(0, 4).mapToObj(t -> (Callable<Object>) () -> {
                for (int i = 0; i < 50; i++) {
                    create(lowLevel, volume, "f" + t + "-" + i);
                }
                return null;
            }).toList();
            // get() rethrows any client's failure, wrapped in an ExecutionException.
            for (Future<Object> written : writers.invokeAll(clients)) {
                written.get();
            }
        } finally {
            writers.shutdownNow();
        }
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 50; i++) {
                assertFound(lowLevel, volume, "f" + t + "-" + i);
            }
        }
        // Cast to Database to read the volume's LSN on each device.
        Database primary = (Database) cluster.service.getCoordinator().getDeviceManager().getDatabase(deviceA)
                .getStore().getDatabase(volume);
        Database backup = (Database) databaseB.getStore().getDatabase(volume);
        // Empty body: it polls for up to 30 s until the backup's LSN equals the primary's.
        for (int i = 0; i < 300 && !backup.getLsn().equals(primary.getLsn()); i++, Thread.sleep(100)) {
        }
        assertEquals(primary.getLsn(), backup.getLsn());
        assertEquals(ReplicaRole.BACKUP, databaseB.getReplicationManager().getReplica(volume).getState().getRole());
    }
}
