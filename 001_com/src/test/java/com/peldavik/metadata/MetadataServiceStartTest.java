package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.data.DataService2;
import com.peldavik.data.DataServiceConfig;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.POLICIES;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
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
import java.util.List;
import java.util.Map;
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
 * answers ENOENT.
 */
class MetadataServiceStartTest {

    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static MetadataService2 service;
    private static DataService2 data;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static RPC.UserCredentials admin;
    private static MRCLOWLEVELServiceClient lowLevel;
    private static String volume;

    private static int freePort() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress())) {
            return tcp.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "metadata.deviceCheckInterval", "1", "data.deviceCheckInterval", "1"));
        pings = new RpcDispatcher(0, new InetAddress[] {InetAddress.getLoopbackAddress()}, "T");
        pings.start();
        clients = new RpcClientBuilder().setClientFactory(pings.getAvailabilityMonitor())
                .setRegistryAddresses(new String[] {"127.0.0.1:" + registryPort}).setClientName("test").build();
        clients.start();
        RegistryClientFactory registryClients = new RegistryClientFactory(clients.getDefaultChannelFactory());
        // The first user, made by a service as a tool would; the administrator's cluster setting:
        // metadata and data devices the registry creates are online; a tenant.
        registryClients.createUserMgmtClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .createUser(USERMGMT.CreateUserRequest.newBuilder().setUserName("admin").setPassword("secret")
                        .setRole(USERDATAMODEL.UserRole.SUPER_USER).build());
        CONFIGURATIONServiceClient configuration =
                registryClients.createConfigurationClient(RetryOptions.RetryBehavior.INTERACTIVE);
        GLOBALCONFIGURATION.SystemConfiguration system = configuration.getGlobalConfiguration(
                CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION).build())
                .getSystemConfiguration();
        configuration.setGlobalConfiguration(CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION)
                .setSystemConfiguration(system.toBuilder().setDeviceManagerConfig(system.getDeviceManagerConfig()
                        .toBuilder().setSetCreatedMetadataDevicesOnline(true).setSetCreatedDataDevicesOnline(true)))
                .build());
        String tenant = registryClients.createTenantClient(RetryOptions.RetryBehavior.INTERACTIVE)
                .setTenant(TENANT.SetTenantRequest.newBuilder()
                        .setTenant(TENANT.Tenant.newBuilder().setTenantName("research")).build()).getTenantId();
        admin = RPC.UserCredentials.newBuilder().setUsername("admin").addGroups("admin").setTenantDomain(tenant)
                .setRole(USERDATAMODEL.UserRole.SUPER_USER.name()).build();
        // The administrator's file policy: files replicated (the "Replicated" preset) in all volumes.
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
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

        // A data service with a folder device, where the files' data goes.
        File dataDevice = new File(dir, "data-devices/data1");
        assertTrue(dataDevice.mkdirs());
        HardwareDevice.writeSetupFile(dataDevice, "data-1", "fs-data-1", DIRTYPES.ServiceOrDeviceType.DATA_DEVICE,
                false);
        ConfigSource dataSrc = serviceConfig(registryPort, "data-test", "data-devices");
        data = new DataService2(new DataServiceConfig(dataSrc));
        data.start();

        File device = new File(dir, "metadata-devices/md1");
        assertTrue(device.mkdirs());
        HardwareDevice.writeSetupFile(device, "md-1", "fs-md-1", DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE,
                false);
        ConfigSource src = serviceConfig(registryPort, "metadata-test", "metadata-devices");
        MetadataConfig config = new MetadataConfig(src);
        assertTrue(config.checkConfig());
        service = new MetadataService2(config, new DatabaseConfig(src.getProperties()));
        service.startServices();
        // online at the registry: its database joins the volume manager
        for (int i = 0; i < 300 && service.getCoordinator().getDevices().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, service.getCoordinator().getDevices().size());

        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            volume = new EventDispatcher(registryClients.createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE),
                    new ConnectionFactory(clients.getDefaultChannelFactory()), RetryOptions.RetryBehavior.INTERACTIVE)
                    .createVolume("data", admin, 1);
        }
        lowLevel = new MRCLOWLEVELServiceClient(clients.getDefaultChannelFactory()
                .createChannel(List.of("volume:" + volume), RetryOptions.RetryBehavior.INTERACTIVE));
    }

    private static ConfigSource serviceConfig(int registryPort, String uuid, String devices) throws Exception {
        ConfigSource src = new ConfigSource();
        src.setProperty("hostname", "127.0.0.1");
        src.setProperty("registry", "127.0.0.1:" + registryPort);
        src.setProperty("public_ip", "127.0.0.1");
        src.setProperty("rpc.bind_addresses", "127.0.0.1");
        src.setProperty("http.bind_address", "127.0.0.1");
        src.setProperty("rpc.port", Integer.toString(freePort()));
        src.setProperty("http.port", Integer.toString(freePort()));
        src.setProperty("uuid", uuid);
        src.setProperty("test.device_dir", new File(dir, devices).getPath());
        return src;
    }

    @AfterAll
    static void stop() {
        if (clients != null) {
            clients.shutdown();
            pings.shutdown();
        }
        if (service != null) {
            service.shutdown();
        }
        if (data != null) {
            data.shutdown();
        }
        if (registry != null) {
            registry.shutdown();
        }
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    /** A call of the low-level service as the user, as a client makes it. */
    private static Message call(Message prototype, Consumer<RpcControl> send) throws PBRPCException {
        RpcControl control;
        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            control = RpcControl.create(prototype);
        }
        send.accept(control);
        return control.getResponse(30000);
    }

    private static List<String> list(long directory) throws PBRPCException {
        MRCLOWLEVEL.ReaddirResponse entries = (MRCLOWLEVEL.ReaddirResponse) call(
                MRCLOWLEVEL.ReaddirResponse.getDefaultInstance(), c -> lowLevel.readdir(
                        MRCLOWLEVEL.ReaddirRequest.newBuilder().setVolumeUuid(volume).setDirectoryId(directory)
                                .setLimitDirectoryEntriesCount(100)
                                .build(), c));
        return entries.getEntriesList().stream().map(e -> e.getName().toStringUtf8()).collect(Collectors.toList());
    }

    @Test
    void directoryAndFileAreMadeListedRenamedAndUnlinked() throws Exception {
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
        assertTrue(list(1).contains("docs"));
        assertTrue(list(directory).contains("a.txt"));

        call(MRCLOWLEVEL.RenameResponse.getDefaultInstance(), c -> lowLevel.rename(
                MRCLOWLEVEL.RenameRequest.newBuilder().setVolumeUuid(volume).setParentId(directory)
                        .setName(ByteString.copyFromUtf8("a.txt")).setNewParentId(directory)
                        .setNewName(ByteString.copyFromUtf8("b.txt")).build(), c));
        assertTrue(list(directory).contains("b.txt"));
        assertFalse(list(directory).contains("a.txt"));

        call(MRCLOWLEVEL.UnlinkResponse.getDefaultInstance(), c -> lowLevel.unlink(
                MRCLOWLEVEL.UnlinkRequest.newBuilder().setVolumeUuid(volume).setParentId(directory)
                        .setName(ByteString.copyFromUtf8("b.txt")).build(), c));
        assertFalse(list(directory).contains("b.txt"));
    }

    @Test
    void lookupOfMissingNameAnswersEnoent() {
        PBRPCException e = assertThrows(PBRPCException.class, () -> call(
                MRCLOWLEVEL.LookupResponse.getDefaultInstance(), c -> lowLevel.lookupEntry(
                        MRCLOWLEVEL.LookupRequest.newBuilder().setVolumeUuid(volume).setParentId(1)
                                .setName(ByteString.copyFromUtf8("missing")).build(), c)));
        assertEquals(RPC.POSIXErrno.POSIX_ERROR_ENOENT, e.getPosixError());
    }

    @Test
    void accountingStreamStartsWithTheUsageOfTheVolumes() throws Exception {
        BlockingQueue<RpcControl> responses = new LinkedBlockingQueue<>();
        RpcControl control = RpcControl.create(MRCMANAGEMENT.GetAccountingResponse.getDefaultInstance());
        control.setExecutorListener(Runnable::run, responses::add);
        new ConnectionFactory(clients.getDefaultChannelFactory())
                .getVolumeManagementClient("volume:" + volume, RetryOptions.RetryBehavior.INTERACTIVE)
                .streamAccounting(MRCMANAGEMENT.StreamAccountingRequest.newBuilder().setStreamId("test").build(),
                        control);
        RpcControl first = responses.poll(30, TimeUnit.SECONDS);
        MRCMANAGEMENT.GetAccountingResponse usage =
                (MRCMANAGEMENT.GetAccountingResponse) first.getResponseObject().getMessage();
        MRCMANAGEMENT.VolumeUsage volumeUsage = usage.getUsageList().stream()
                .filter(u -> u.getVolumeUuid().equals(volume)).findFirst().orElseThrow();
        // the root directory at least
        assertTrue(volumeUsage.getTotalUsage().getDirectoryCount() >= 1);
        control.cancel();
    }
}
