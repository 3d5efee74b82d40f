/*
 * Checks that the builder ends each directory with the separator its path already uses, turns an
 * empty log directory into null and keeps every field through toBuilder, and that properties alone
 * set only the debug level, which defaults to 6.
 */
package com.peldavik.database.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class DatabaseConfigTest {

    @Test
    void directoriesEndInTheirSeparatorAndSurviveTheBuilder() {
        DatabaseConfig config = new DatabaseConfigBuilder().setDeviceId("7")
                .setCheckpointDir("/var/db").setLogDir("").build();
        assertEquals("/var/db/", config.getCheckpointDir());
        assertNull(config.getLogDir());

        DatabaseConfig copy = config.toBuilder().setLogDir("C:\\log").build();
        assertEquals("/var/db/", copy.getCheckpointDir());
        // A path written with backslashes gets a backslash appended, not a slash.
        assertEquals("C:\\log\\", copy.getLogDir());
        assertEquals("7", copy.getDeviceId());
    }

    @Test
    void propertiesSetTheDebugLevelOnly() {
        Properties properties = new Properties();
        properties.setProperty("debug.level", "3");
        DatabaseConfig config = new DatabaseConfig(properties);
        assertEquals(3, config.getDebugLevel());
        assertNull(config.getCheckpointDir());
        // With no "debug.level" property the level falls back to 6.
        assertEquals(6, new DatabaseConfig(new Properties()).getDebugLevel());
    }
}
