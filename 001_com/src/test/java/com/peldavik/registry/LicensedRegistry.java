package com.peldavik.registry;

import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.proto.DIRTYPES;

import java.io.File;

/**
 * For tests of services behind the registry's setup, in other packages: the registry as
 * RegistryService2.main joins it, on a fresh bootstrap device under the given folder, with the
 * licence source of RegistryStartTest (a test's, not the product's).
 */
public final class LicensedRegistry {

    private LicensedRegistry() {
    }

    public static RegistryService2 start(File dir, int rpcPort, int httpPort, int dnsPort) throws Exception {
        File device = new File(dir, "registry-devices/dev1");
        device.mkdirs();
        HardwareDevice.writeSetupFile(device, "registry-1", "fs-1", DIRTYPES.ServiceOrDeviceType.DIR_DEVICE, true);
        ConfigSource src = new ConfigSource();
        src.setProperty("hostname", "127.0.0.1");
        src.setProperty("registry", "127.0.0.1:" + rpcPort);
        src.setProperty("public_ip", "127.0.0.1");
        src.setProperty("rpc.bind_addresses", "127.0.0.1");
        src.setProperty("http.bind_address", "127.0.0.1");
        src.setProperty("rpc.port", Integer.toString(rpcPort));
        src.setProperty("http.port", Integer.toString(httpPort));
        src.setProperty("dns.port", Integer.toString(dnsPort));
        src.setProperty("uuid", "registry-test");
        src.setProperty("test.device_dir", new File(dir, "registry-devices").getPath());
        RegistryConfig config = new RegistryConfig(src);
        if (!config.checkConfig()) {
            throw new IllegalStateException("registry configuration refused");
        }
        RegistryService2 registry = new RegistryService2(config, new DatabaseConfig(src.getProperties()),
                new RegistryStartTest.TestLicense());
        registry.start();
        return registry;
    }
}
