/*
 * Checks that ConfigLoader merges files from a temporary config folder for the data service, and
 * that DataServiceConfig reads the result. The static configDirs is swapped for the test folder
 * before each test and restored after, because every loader shares it. Values in a service file
 * win over host.cfg, and unset keys fall back to defaults.
 */
package com.peldavik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.data.DataServiceConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {
    @TempDir
    Path configDir;

    private String[] savedDirs;

    @BeforeEach
    void useTemporaryFolder() {
        savedDirs = ConfigLoader.configDirs;
        ConfigLoader.configDirs = new String[] {configDir.toString()};
    }

    @AfterEach
    void restore() {
        ConfigLoader.configDirs = savedDirs;
    }

    private void write(String name, String... lines) throws IOException {
        // The lines are joined with newlines and written in the platform's default charset.
        Files.write(configDir.resolve(name), String.join("\n", lines).getBytes());
    }

    @Test
    void serviceFileOverridesHostFileAndDefaultsFillTheRest() throws IOException {
        write("host.cfg",
              "registry = reg1.example.test:7861, reg2.example.test",
              "hostname = node1.example.test",
              "uuid = 5a6e5c0e-0000-4000-8000-000000000001",
              "remote_time_sync = 1000");
        // "data" also reads osd.cfg, its base name
        write("osd.cfg", "remote_time_sync = 2000", "logfile = " + configDir.resolve("data.log"),
              "constant.data.server.threads = 8");

        ConfigSource source = new ConfigLoader("data").loadConfig();
        DataServiceConfig config = new DataServiceConfig(source);

        assertTrue(config.checkConfig());
        // host.cfg sets 1000 and osd.cfg sets 2000, so the value from the service file wins.
        assertEquals(2000, config.getRemoteTimeSync());
        assertEquals("node1.example.test", config.getHostName());
        assertEquals("5a6e5c0e-0000-4000-8000-000000000001", config.getUUID().toString());
        // Two comma-separated registry entries, one with a port and one without, give two
        // services.
        assertEquals(2, config.getRegistryServices().length);
        // The constant. prefix is stripped, and the value is kept as the string 8.
        assertEquals("8", config.getConstantOverrides().get("data.server.threads"));
        // Unset ports get the service's defaults, other keys the key default.
        assertEquals(ConfigLoader.defaultRpcPort("data"), config.getRpcPort());
        assertEquals(ConfigLoader.defaultHttpPort("data"), config.getHttpPort());
        assertEquals(ConfigKey.DEBUG_LEVEL.getDefaultValue(), config.getDebugLevel());
        assertFalse(config.isUsingSSL());
    }

    @Test
    void invalidValueFailsTheCheck() throws IOException {
        // remote_time_sync holds a non-numeric value, which makes checkConfig return false.
        write("host.cfg", "hostname = node1.example.test", "uuid = u1", "remote_time_sync = soon");
        write("data.cfg", "http.port = 9000");

        DataServiceConfig config = new DataServiceConfig(new ConfigLoader("data").loadConfig());

        assertFalse(config.checkConfig());
        // A valid key from data.cfg is still applied even though the check fails.
        assertEquals(9000, config.getHttpPort());
    }
}
