package com.peldavik.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.data.DataService2;
import com.peldavik.data.DataServiceConfig;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.metadata.MetadataConfig;
import com.peldavik.metadata.MetadataService2;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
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
import java.util.Map;

/**
 * For the maintenance task tests: the cluster MetadataServiceStartTest starts (registry behind the test's
 * licence, an administrator and tenant, the "Replicated" policy, a data service and a metadata service with
 * folder devices under dir) and one volume, made as a client makes one.
 */
final class TaskRunCluster {

    RegistryService2 registry;
    MetadataService2 service;
    DataService2 data;
    RpcDispatcher pings;
    ChannelFactoryManager clients;
    RegistryClientFactory registryClients;
    RPC.UserCredentials admin;
    String volume;

    private final File dir;

    TaskRunCluster(File dir) {
        this.dir = dir;
    }

    private static int freePort() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress())) {
            return tcp.getLocalPort();
        }
    }

    TaskRunCluster start() throws Exception {
        int registryPort = freePort();
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort());
        GlobalConstants.getInstance().setOverrideValues(Map.of("cpuPinning.enable", "false",
                "metadata.deviceCheckInterval", "1", "data.deviceCheckInterval", "1"));
        pings = new RpcDispatcher(0, new InetAddress[] {InetAddress.getLoopbackAddress()}, "T");
        pings.start();
        clients = new RpcClientBuilder().setClientFactory(pings.getAvailabilityMonitor())
                .setRegistryAddresses(new String[] {"127.0.0.1:" + registryPort}).setClientName("test").build();
        clients.start();
        registryClients = new RegistryClientFactory(clients.getDefaultChannelFactory());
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

        File dataDevice = new File(dir, "data-devices/data1");
        assertTrue(dataDevice.mkdirs());
        HardwareDevice.writeSetupFile(dataDevice, "data-1", "fs-data-1", DIRTYPES.ServiceOrDeviceType.DATA_DEVICE,
                false);
        data = new DataService2(new DataServiceConfig(serviceConfig(registryPort, "data-test", "data-devices")));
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
        for (int i = 0; i < 300 && service.getCoordinator().getDevices().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, service.getCoordinator().getDevices().size());

        try (RpcControl.Scope user = RpcControl.withDelegation(admin)) {
            volume = new EventDispatcher(registryClients.createVolumesClient(RetryOptions.RetryBehavior.INTERACTIVE),
                    new ConnectionFactory(clients.getDefaultChannelFactory()), RetryOptions.RetryBehavior.INTERACTIVE)
                    .createVolume("data", admin, 1);
        }
        return this;
    }

    private ConfigSource serviceConfig(int registryPort, String uuid, String devices) throws Exception {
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

    void stop() {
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
}
