package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.database.DatabaseFactory;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.config.DatabaseConfigBuilder;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.metadata.accounting2.PublicationIntervalTracker;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.copy.CopyStatusStore;
import com.peldavik.metadata.copy.CopyworkerSlotPool;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.volume.VolumeMapper;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.device.TestDeviceScanner;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.data.DataService2;
import com.peldavik.data.DataServiceConfig;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.POLICIES;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.registry.LicenseManager;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcClientBuilder;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * A registry with the test's licence source, its first user "admin" (password "secret") and a
 * tenant, a data service and a metadata service (MetadataService2 as its start joins it) with a
 * folder device each under the given dir; once they run, the administrator sets both devices
 * online and makes the replicated file policy, as a user sets a new cluster up.
 */
public class TestMetadataCluster {

    public final int registryPort;
    public final RegistryService2 registry;
    public final RpcDispatcher pings;
    public final ChannelFactoryManager clients;
    public final RegistryClientFactory registryClients;
    public final RPC.UserCredentials admin;
    public DataService2 data;
    public MetadataService2 service;
    private final File dir;
    private ConfigSource metadataSrc;

    /** Ports already handed out: a probed port is free again until its service binds it. */
    private static final java.util.Set<Integer> handedOut = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static int freePort() throws Exception {
        // Below the ephemeral range (32768-60999): an outgoing connection could take a port of that
        // range between this probe and the service's bind.
        for (int attempt = 0; ; attempt++) {
            int port = 20000 + java.util.concurrent.ThreadLocalRandom.current().nextInt(12000);
            if (!handedOut.add(port)) {
                continue;
            }
            try (ServerSocket tcp = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                 DatagramSocket udp = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (java.io.IOException taken) {
                if (attempt == 100) {
                    throw taken;
                }
            }
        }
    }

    /** Starts the registry and services; the caller stops them with {@link #stop()} (also after a failed start). */
    public TestMetadataCluster(File dir) throws Exception {
        this(dir, null);
    }

    /** As above, behind the given licence source of the test (null: TestRegistry's). */
    public TestMetadataCluster(File dir, LicenseManager licence) throws Exception {
        this.dir = dir;
        registryPort = freePort();
        registry = licence == null ? TestRegistry.start(dir, registryPort, freePort(), freePort())
                : TestRegistry.start(dir, registryPort, freePort(), freePort(), licence);
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "metadata.deviceCheckInterval", "1", "data.deviceCheckInterval", "1"));
        pings = startPings();
        clients = startClients(pings, registryPort);
        registryClients = new RegistryClientFactory(clients.getDefaultChannelFactory());
        // The first user, made by a service as a tool would; the administrator's cluster-wide
        // constants (the registry hands them to each service at its setup): quick device checks,
        // no free space kept on the test's disks; a tenant.
        createFirstUser(registryClients);
        setSystemConfiguration(registryClients, system -> {
            GLOBALCONFIGURATION.SystemConfiguration.Builder changed = system.toBuilder();
            Map.of("cpuPinning.enable", "false", "metadata.deviceCheckInterval", "1",
                    "data.deviceCheckInterval", "1", "placement.hddFreeSpaceLimit", "0",
                    "placement.minFreeSpace", "0").forEach((name, value) -> changed.getClusterConfigurationBuilder()
                    .addGlobalConstantOverride(GLOBALCONFIGURATION.GlobalConstantOverride.newBuilder()
                            .setName(name).setValue(value)));
            return changed.build();
        });
        String tenant = registryClients.createTenantClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .setTenant(TENANT.SetTenantRequest.newBuilder()
                        .setTenant(TENANT.Tenant.newBuilder().setTenantName("research")).build()).getTenantId();
        admin = RPC.UserCredentials.newBuilder().setUsername("admin").addGroups("admin").setTenantDomain(tenant)
                .setRole(USERDATAMODEL.UserRole.SUPER_USER.name()).build();

        // A data service with a folder device, where the files' data goes, and a metadata service.
        // The registry gives the data device its id first (as the data service's device manager
        // does on its first check) and the metadata service starts before the data service
        // registers the device: its start finds a data device no service serves yet.
        File dataDevice = new File(dir, "data-devices/data1");
        assertTrue(dataDevice.mkdirs());
        HardwareDevice.writeSetupFile(dataDevice, "data-1", "fs-data-1", DIRTYPES.ServiceOrDeviceType.DATA_DEVICE,
                false);
        RpcControl assigned = RpcControl.create(DIRREGISTRY.AssignDeviceIdResponse.getDefaultInstance());
        registryClients.createClient().assignDeviceId(DIRREGISTRY.AssignDeviceIdRequest.newBuilder()
                .addDeviceType(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE).setDeviceModel("TEST")
                .setDeviceSerialNumber("data-1").setFsUuid("data-1").build(), assigned);
        DIRREGISTRY.AssignDeviceIdResponse id = (DIRREGISTRY.AssignDeviceIdResponse) assigned.getResponse();
        new TestDeviceScanner(new File(dir, "data-devices")).getScannedDevices().iterator().next()
                .writeDeviceId(id.getDeviceId(), id.getClusterUuid());
        ConfigSource dataSrc = serviceConfig(registryPort, "data-test", new File(dir, "data-devices"));

        File device = new File(dir, "metadata-devices/md1");
        assertTrue(device.mkdirs());
        HardwareDevice.writeSetupFile(device, "md-1", "fs-md-1", DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE,
                false);
        metadataSrc = serviceConfig(registryPort, "metadata-test", new File(dir, "metadata-devices"));
        service = newMetadataService();
        FutureTask<Void> start = new FutureTask<>(() -> {
            service.startServices();
            return null;
        });
        new Thread(start, "metadata-start").start();
        Thread.sleep(1000);
        data = new DataService2(new DataServiceConfig(dataSrc));
        data.start();
        start.get(60, TimeUnit.SECONDS);

        // As the administrator, once the services run: both devices online, then the file policy
        // (files replicated, the "Replicated" preset, in all volumes).
        for (int i = 0; i < 300 && (data.listDeviceIds().isEmpty() || !hasDevice(service)); i++) {
            Thread.sleep(100);
        }
        // The registration writes the device's whole record: an ONLINE set before it is lost.
        for (int i = 0; i < 300 && !isServed(registeredDevice(service.getFirstDeviceId())); i++) {
            Thread.sleep(100);
        }
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            DIRREGISTRYServiceClient registryClient = registryClients.createClient();
            for (long deviceId : new long[] {Long.parseLong(data.listDeviceIds().get(0).toString()),
                    service.getFirstDeviceId()}) {
                registryClient.updateDevice(DIRREGISTRY.UpdateDeviceRequest.newBuilder().setDeviceId(deviceId)
                        .setNewStatus(DIRDATAMODEL.StorageDevice.Status.ONLINE).build());
            }
            POLICIESServiceClient policies = registryClients.createPoliciesClient(RetryOptions.RetryBehavior.INTERACTIVE);
            POLICIESDATAMODEL.PolicyPreset replicated = policies.getPolicyPresets(
                    POLICIES.GetPolicyPresetsRequest.getDefaultInstance()).getPolicyPresetList().stream()
                    .filter(p -> p.getName().equals("Replicated")).findFirst().orElseThrow();
            policies.createPolicyRule(POLICIES.CreatePolicyRuleRequest.newBuilder().setPolicyRule(
                    POLICIESDATAMODEL.PolicyRule.newBuilder().setName("files").setEnabled(true).setOrderingNumber(1)
                            .setScope(POLICIESDATAMODEL.PolicyScope.newBuilder().setGlobal(true))
                            .setPolicyPreset(POLICIESDATAMODEL.PolicyPreset.newBuilder().setId(replicated.getId())))
                    .build());
        }
        awaitServing();
    }

    private static boolean hasDevice(MetadataService2 service) {
        try {
            service.getFirstDeviceId();
            return true;
        } catch (java.util.NoSuchElementException none) {
            return false;
        }
    }

    private MetadataService2 newMetadataService() throws Exception {
        MetadataConfig config = new MetadataConfig(metadataSrc);
        assertTrue(config.checkConfig());
        return new MetadataService2(config, new DatabaseConfig(metadataSrc.getProperties()));
    }

    /**
     * Until the metadata service serves: its device online (its database system running), the
     * data device suitable for file placement and the file policy rule in force.
     */
    private void awaitServing() throws InterruptedException {
        for (int i = 0; i < 300 && (!service.getCoordinator().getDeviceManager()
                        .getDatabase(service.getFirstDeviceId()).isRunning()
                || service.getMetadataStore().getSuitableDevices().isEmpty()
                || service.getCertManager().getRules().stream().noneMatch(r -> r.getName().equals("files"))); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, service.getCoordinator().getDevices().size());
        assertEquals(1, service.getMetadataStore().getSuitableDevices().size());
    }

    /**
     * A further metadata device folder of the running metadata service, as a user adds a disk: once
     * the registry names the service of the device (its registration; the registration and a
     * status change each write the device's whole record, so one made during the other is lost:
     * the ONLINE, or the service the device resolves to), the administrator sets it online; then
     * until the registry lists it online and served and the service has started its database
     * (joined to the replication router before the start). Its id.
     */
    public long addMetadataDevice(String name) throws Exception {
        File device = new File(dir, "metadata-devices/" + name);
        assertTrue(device.mkdirs());
        HardwareDevice.writeSetupFile(device, name, "fs-" + name, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE,
                false);
        Set<Long> known = Set.copyOf(service.getCoordinator().getDevices());
        for (int i = 0; i < 300 && known.containsAll(service.getCoordinator().getDevices()); i++) {
            Thread.sleep(100);
        }
        long id = service.getCoordinator().getDevices().stream().filter(d -> !known.contains(d)).findFirst()
                .orElseThrow();
        for (int i = 0; i < 300 && !isServed(registeredDevice(id)); i++) {
            Thread.sleep(100);
        }
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            registryClients.createClient().updateDevice(DIRREGISTRY.UpdateDeviceRequest.newBuilder().setDeviceId(id)
                    .setNewStatus(DIRDATAMODEL.StorageDevice.Status.ONLINE).build());
        }
        DIRREGISTRY.StorageDeviceState listed = registeredDevice(id);
        for (int i = 0; i < 300 && !(listed.getStatus() == DIRDATAMODEL.StorageDevice.Status.ONLINE
                && isServed(listed)); i++, Thread.sleep(100)) {
            listed = registeredDevice(id);
        }
        assertTrue(listed.getStatus() == DIRDATAMODEL.StorageDevice.Status.ONLINE && isServed(listed),
                listed.toString());
        DatabaseSystemApi database = service.getCoordinator().getDeviceManager().getDatabase(id);
        for (int i = 0; i < 300 && !(database.isRunning() && database.getStore().isInitialized()); i++) {
            Thread.sleep(100);
        }
        assertTrue(database.isRunning() && database.getStore().isInitialized());
        return id;
    }

    /** Whether the registry names the service of the device's metadata content (what resolves it). */
    private static boolean isServed(DIRREGISTRY.StorageDeviceState device) {
        return device.getContentList().stream().anyMatch(c ->
                c.getContentType() == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE && c.hasServiceUuid());
    }

    /** The device as the registry lists it. */
    private DIRREGISTRY.StorageDeviceState registeredDevice(long id) {
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            return registryClients.createClient().getStorageDevices(DIRREGISTRY.GetStorageDevicesRequest.newBuilder()
                    .addDeviceId(id).build()).getDevice(0);
        }
    }

    /** Stops the metadata service and starts it again from its settings. */
    public void restartMetadataService() throws Exception {
        restartMetadataService(false);
    }

    /** As above; crashed: its flease lock files are left behind, as after an unclean end (kill -9). */
    public void restartMetadataService(boolean crashed) throws Exception {
        List<Path> locks;
        try (Stream<Path> files = Files.walk(new File(dir, "metadata-devices").toPath())) {
            locks = files.filter(f -> crashed && f.getFileName().toString().startsWith("flease_lock.")).toList();
        }
        service.shutdown();
        for (Path lock : locks) {
            Files.createFile(lock);
        }
        service = newMetadataService();
        service.startServices();
        awaitServing();
    }

    /** The test's RPC ping dispatcher on this machine, started. */
    public static RpcDispatcher startPings() {
        RpcDispatcher pings = new RpcDispatcher(0, new InetAddress[] {InetAddress.getLoopbackAddress()}, "T");
        pings.start();
        return pings;
    }

    /** The test's RPC clients against the registry at the port, started. */
    public static ChannelFactoryManager startClients(RpcDispatcher pings, int registryPort) {
        ChannelFactoryManager clients = new RpcClientBuilder().setClientFactory(pings.getAvailabilityMonitor())
                .setRegistryAddresses(new String[] {"127.0.0.1:" + registryPort}).setClientName("test").build();
        clients.start();
        return clients;
    }

    /** The first user "admin" (password "secret"), made at the registry's user management as a tool would. */
    public static void createFirstUser(RegistryClientFactory registryClients) {
        registryClients.createUserMgmtClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .createUser(USERMGMT.CreateUserRequest.newBuilder().setUserName("admin").setPassword("secret")
                        .setRole(USERDATAMODEL.UserRole.SUPER_USER).build());
    }

    /** The administrator's change of the system configuration at the registry. */
    public static void setSystemConfiguration(RegistryClientFactory registryClients,
            UnaryOperator<GLOBALCONFIGURATION.SystemConfiguration> change) {
        CONFIGURATIONServiceClient configuration =
                registryClients.createConfigurationClient(RetryOptions.RetryBehavior.INTERACTIVE);
        GLOBALCONFIGURATION.SystemConfiguration system = configuration.getGlobalConfiguration(
                CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                .getSystemConfiguration();
        configuration.setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION)
                .setSystemConfiguration(change.apply(system)).build());
    }

    /** A service's settings on this machine with free ports, behind the registry at the port, its devices under deviceDir. */
    public static ConfigSource serviceConfig(int registryPort, String uuid, File deviceDir) throws Exception {
        ConfigSource src = new ConfigSource();
        src.setProperty("hostname", "127.0.0.1");
        src.setProperty("registry", "127.0.0.1:" + registryPort);
        src.setProperty("public_ip", "127.0.0.1");
        src.setProperty("rpc.bind_addresses", "127.0.0.1");
        src.setProperty("http.bind_address", "127.0.0.1");
        src.setProperty("rpc.port", Integer.toString(freePort()));
        src.setProperty("http.port", Integer.toString(freePort()));
        src.setProperty("uuid", uuid);
        src.setProperty("test.device_dir", deviceDir.getPath());
        return src;
    }

    /**
     * The volume engine as MetadataService2 joins it, on one device's database system under dir, with
     * a volume of a new tenant "tenant-1" (the tenants of the volumes come from the registry).
     */
    public static class VolumeEngine {
        public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        public final DatabaseSystemApi database;
        public final VolumeManager manager;

        public VolumeEngine(File dir, TENANTServiceClient tenantClient, ByteString volume) throws Exception {
            ByteString tenant = ByteString.copyFromUtf8(tenantClient.setTenant(TENANT.SetTenantRequest.newBuilder()
                    .setTenant(TENANT.Tenant.newBuilder().setTenantName("tenant-1")).build()).getTenantId());
            TenantStream tenants = new TenantStream("mrc-test", executor, tenantClient);
            tenants.start();
            tenants.awaitReady();
            VolumeStream volumes = new VolumeStream("mrc-test", executor, null);
            PolicyProcessor policies = new PolicyProcessor(new StreamPolicyRules("mrc-test", executor, null),
                    tenants, volumes, new LabelStore("mrc-test", executor, null));
            VolumeMapper mapper = new VolumeMapper(volumes, policies, null, null, null,
                    new PublicationIntervalTracker(), null, null, null, new CopyScheduler(
                            new CopyworkerSlotPool(null), null, executor, null, null, new CopyStatusStore("mrc-test")));
            policies.setListener(mapper);
            manager = new VolumeManager(mapper, null, volumes, null, "mrc-test");
            database = DatabaseFactory.create(new DatabaseConfigBuilder()
                    .setDeviceId("1")
                    .setCheckpointDir(new File(dir, "mrc/checkpoints").getPath())
                    .setLogDir(new File(dir, "mrc/log").getPath())
                    .setReplicationEnabled(false)
                    .build(), new ReplicaFactory(""), null, null, null, null);
            database.start(mapper);
            manager.addDevice(1L, database);
            ByteString root = ByteString.copyFromUtf8("root");
            manager.createVolume(volume, root, root, tenant, 0777, null, Collections.singleton(1L));
        }

        /** Stops the registry and the test's RPC clients that {@link #onRegistry} started for it. */
        private Runnable stopRegistry = () -> { };

        /**
         * On a registry of its own (the test's licence source), whose tenants it reaches through the
         * test's RPC clients; {@link #shutdown()} stops them too.
         */
        public static VolumeEngine onRegistry(File dir, ByteString volume) throws Exception {
            int registryPort = freePort();
            RegistryService2 registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
            RpcDispatcher pings = startPings();
            ChannelFactoryManager clients = startClients(pings, registryPort);
            VolumeEngine engine = new VolumeEngine(dir, new RegistryClientFactory(clients.getDefaultChannelFactory())
                    .createTenantClient(RetryOptions.RetryBehavior.INTERACTIVE), volume);
            engine.stopRegistry = () -> {
                clients.shutdown();
                pings.shutdown();
                registry.shutdown();
            };
            return engine;
        }

        public void shutdown() throws Exception {
            database.shutdown();
            executor.shutdownNow();
            stopRegistry.run();
        }
    }

    public void stop() {
        clients.shutdown();
        pings.shutdown();
        if (service != null) {
            service.shutdown();
        }
        if (data != null) {
            data.shutdown();
        }
        registry.shutdown();
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }
}
