/*
 * Starts a RegistryService2 for tests. It writes a bootstrap device setup file under the given
 * directory, fills a ConfigSource with loopback addresses and the given ports, and checks that
 * configuration. Then it sets the service type, global overrides and buffer pool, and constructs
 * and starts the registry behind the chosen licence source. The overload without a licence uses
 * RegistryStartTest's licence.
 */
package com.peldavik.registry;

import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.LICENSE;

import java.io.File;
import java.util.Collections;

/** For tests of other packages: the registry started as RegistryStartTest starts it, behind the test's licence. */
public final class TestRegistry {

    /**
     * Only static members; never instantiated.
     */
    private TestRegistry() {
    }

    /** A licence source of the tests: every feature (snapshots, the query engine, the copy worker). */
    public static class AllFeaturesLicense extends LicenseManager {
        @Override
        public LICENSE.LicenseDetails getLicenseDetails() {
            // GRANDFATHERED_ALL_FEATURES serves as both the feature set and the licence type.
            return LICENSE.LicenseDetails.newBuilder()
                    .setFeatureSet(LICENSE.LicenseFeatureSet.GRANDFATHERED_ALL_FEATURES)
                    .setLicenseType(LICENSE.LicenseFeatureSet.GRANDFATHERED_ALL_FEATURES)
                    .build();
        }
    }

    /** Starts a registry on a fresh bootstrap device under dir; the ports must be free. */
    public static RegistryService2 start(File dir, int rpcPort, int httpPort, int dnsPort) throws Exception {
        // Delegates with RegistryStartTest.TestLicense.
        return start(dir, rpcPort, httpPort, dnsPort, new RegistryStartTest.TestLicense());
    }

    /** As above, behind the given licence source of the test. */
    public static RegistryService2 start(File dir, int rpcPort, int httpPort, int dnsPort, LicenseManager licence)
            throws Exception {
        File device = new File(dir, "devices/dev1");
        // mkdirs returns false when the device directory already exists, so each call needs a
        // directory not used before.
        if (!device.mkdirs()) {
            throw new IllegalStateException("cannot create " + device);
        }
        // Writes the device's setup file marking it a DIR_DEVICE of registry-1 in fs-1.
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
        // Points at the devices parent directory, not at dev1.
        src.setProperty("test.device_dir", new File(dir, "devices").getPath());
        // Runs before RegistryConfig is built from the source.
        ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.DIRECTORY_SERVICE);
        RegistryConfig config = new RegistryConfig(src);
        // A configuration refused by checkConfig stops the start with an exception instead of a
        // registry.
        if (!config.checkConfig()) {
            throw new IllegalStateException("registry configuration refused");
        }
        // Disables cpu pinning through the global overrides; RegistryStartTest.stop resets them to
        // an empty map.
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("cpuPinning.enable", "false"));
        // Configures the buffer pool before the registry is constructed.
        BufferPool.configureForBasicRpc();
        RegistryService2 registry = new RegistryService2(config, new DatabaseConfig(src.getProperties()),
                licence);
        // Started before return; callers own shutdown.
        registry.start();
        return registry;
    }
}
