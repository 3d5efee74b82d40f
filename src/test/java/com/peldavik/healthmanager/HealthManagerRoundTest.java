/*
 * Starts, once for the class, a registry on free ports, ping and client RPC stacks, a first user,
 * a system configuration that puts newly created metadata devices online and enables the health
 * manager with its erase snapshot policy, a tenant with an admin for it, and a metadata service
 * over one device folder. The single test, acting as that admin, creates a volume with one
 * expiring and one pinned snapshot, polls the maintenance service until a root ERASE_SNAPSHOTS
 * task appears, then checks which snapshots are left and that the registry's replica list is still
 * the single device "1". stop() shuts everything down and clears the global overrides.
 */
package com.peldavik.healthmanager;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.metadata.MetadataConfig;
import com.peldavik.metadata.MetadataService2;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.proto.DIRREPLICATION;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.common.lookup.MaintenanceFactory;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's health manager round as the registry's start runs it (every
 * healthManager.checkInterval, 31 s), with the health manager and its erase snapshot policy switched
 * on, over a registry of one registry device and a metadata service holding a volume, behind the
 * test's licence source that grants snapshots.
 */
class HealthManagerRoundTest {

    /**
     * Static because the folder must exist for the class-wide setup in start().
     */
    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static MetadataService2 service;
    private static RegistryClientFactory registryClients;
    private static EventDispatcher volumes;
    private static RPC.UserCredentials admin;

    @BeforeAll
    static void start() throws Exception {
        // The registry port is kept because the clients and the metadata service's configuration
        // connect to it; the other two free ports are passed only to the registry.
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort(), new TestRegistry.AllFeaturesLicense());
        // Set before the metadata service starts: CPU pinning off and a device check interval of
        // 1; stop() clears them because the same GlobalConstants instance is used for the whole
        // run.
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "metadata.deviceCheckInterval", "1"));
        pings = TestMetadataCluster.startPings();
        clients = TestMetadataCluster.startClients(pings, registryPort);
        registryClients = new RegistryClientFactory(clients.getDefaultChannelFactory());
        // The first user is created before the other registry calls below.
        TestMetadataCluster.createFirstUser(registryClients);
        // Rewrites the current system configuration, keeping every other setting: new metadata
        // devices come online when created, and the health manager and its erase snapshot policy
        // are enabled.
        TestMetadataCluster.setSystemConfiguration(registryClients, system -> system.toBuilder()
                .setDeviceManagerConfig(system.getDeviceManagerConfig().toBuilder()
                        .setSetCreatedMetadataDevicesOnline(true))
                .setHealthManagerConfig(system.getHealthManagerConfig().toBuilder().setEnable(true)
                        .setEraseSnapshotPolicy(system.getHealthManagerConfig().getEraseSnapshotPolicy().toBuilder()
                                .setEnable(true))).build());
        // The new tenant's id becomes the admin's tenant domain.
        String tenant = registryClients.createTenantClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .setTenant(TENANT.SetTenantRequest.newBuilder()
                        .setTenant(TENANT.Tenant.newBuilder().setTenantName("research")).build()).getTenantId();
        admin = RPC.UserCredentials.newBuilder().setUsername("admin").addGroups("admin").setTenantDomain(tenant)
                .setRole(USERDATAMODEL.UserRole.SUPER_USER.name()).build();

        // The device folder sits under "metadata-devices", the folder the service configuration is
        // given; mkdirs must create it, so a fresh folder is required.
        File device = new File(dir, "metadata-devices/md1");
        assertTrue(device.mkdirs());
        HardwareDevice.writeSetupFile(device, "md-1", "fs-md-1", DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE,
                false);
        ConfigSource src = TestMetadataCluster.serviceConfig(registryPort, "metadata-test",
                new File(dir, "metadata-devices"));
        // The service and its database configuration are built from the same configuration source.
        service = new MetadataService2(new MetadataConfig(src), new DatabaseConfig(src.getProperties()));
        service.startServices();
        // Polls up to 300 × 100 ms, about 30 s, until the coordinator lists a device; the loop
        // ends either way without failing.
        for (int i = 0; i < 300 && service.getCoordinator().getDevices().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // All volume and snapshot calls in the test go through this dispatcher.
        volumes = new EventDispatcher(registryClients.createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE),
                new ConnectionFactory(clients.getDefaultChannelFactory()), RetryOptions.RetryBehavior.INTERACTIVE);
    }

    @AfterAll
    static void stop() {
        clients.shutdown();
        pings.shutdown();
        // Null if start() failed before the service was constructed.
        if (service != null) {
            service.shutdown();
        }
        registry.shutdown();
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    /**
     * A snapshot past its lifetime, as the volume's metadata service lists it, is deleted and gets an
     * ERASE_SNAPSHOTS task of the health manager; a pinned one stays. The round's registry replica policy
     * leaves the replica set of the one registry device as it is.
     */
    @Test
    void expiredSnapshotGetsAnEraseSnapshotsTaskAndTheRegistryReplicaSetStays() throws Exception {
        String volume;
        // Calls inside the scope are made on behalf of the admin credentials.
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            volume = volumes.createVolume("data", admin, 1);
            for (String name : List.of("expiring", "pinned")) {
                // Both snapshots live for one second; only "pinned" is pinned.
                volumes.createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest.newBuilder().setVolumeUuid(volume)
                        .setName(name).setPinned(name.equals("pinned")).setSnapshotLifetimeSeconds(1).build());
            }
            assertEquals(2, volumes.listSnapshots(volume).size());
        }
        // Starts empty so the polling loop runs at least once.
        List<MAINTENANCEAPI.TaskInfo> erasures = List.of();
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            // Polls up to 900 × 100 ms, about 90 s, nearly three health manager rounds of 31 s.
            for (int i = 0; i < 900 && erasures.isEmpty(); i++) {
                Thread.sleep(100);
                erasures = new MaintenanceFactory(clients.getDefaultChannelFactory())
                        .createMaintenanceClient(RetryOptions.RetryBehavior.INTERACTIVE)
                        .getTasks(MAINTENANCEAPI.GetTasksRequest.newBuilder()
                                .addRestrictToTaskType(MAINTENANCEAPI.TaskType.ERASE_SNAPSHOTS)
                                .setRestrictToTaskLevel(MAINTENANCEAPI.GetTasksRequest.TaskLevel.ROOT_TASKS_ONLY)
                                .build()).getTaskList();
            }
            // Exactly one such task; the task list is printed if the count differs.
            assertEquals(1, erasures.size(), erasures.toString());
            assertEquals(MAINTENANCEAPI.TaskInfo.OwnerType.HEALTH_MANAGER, erasures.get(0).getOwnerType());
            List<MRCMANAGEMENT.VolumeSnapshot> left = volumes.listSnapshots(volume);
            // The expired snapshot was deleted and the pinned one remains.
            assertEquals(1, left.size(), left.toString());
            assertEquals("pinned", left.get(0).getName());
        }
        // The replica list still holds only device "1", the registry's single device.
        assertEquals(List.of("1"), registryClients.createDirReplicationClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .listDirReplicas(DIRREPLICATION.ListDirReplicasRequest.getDefaultInstance()).getDeviceIdsList());
    }
}
