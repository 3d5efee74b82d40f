/*
 * Checks the first scan of a DeviceManager for data devices over a temporary folder that holds
 * three prepared device directories. The helper writes a setup file for each one. When given a
 * positive id, it loads the device and stores that id with a cluster name, while id 0 leaves the
 * device without one.
 */
package com.peldavik.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceManagerTest {

    @TempDir
    Path deviceDir;

    private File device(String name, DIRTYPES.ServiceOrDeviceType type, long id) throws Exception {
        File dir = Files.createDirectory(deviceDir.resolve(name)).toFile();
        HardwareDevice.writeSetupFile(dir, "serial-" + name, "fs-" + name, type, false);
        if (id > 0) {
            HardwareDevice device = new HardwareDevice(dir, null);
            device.load();
            device.writeDeviceId(id, "cluster-1");
        }
        return dir;
    }

    @Test
    void firstScanTakesUpTheServicesDevicesThatHaveAnId() throws Exception {
        device("data1", DIRTYPES.ServiceOrDeviceType.DATA_DEVICE, 7);
        device("fresh", DIRTYPES.ServiceOrDeviceType.DATA_DEVICE, 0);
        device("meta1", DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE, 8);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // The checks below run after waitUntilInitialized, so they rely on the first scan
            // being done by then.
            DeviceManager manager = new DeviceManager(null, new DirectoryDeviceScanner(deviceDir.toFile()),
                    DIRTYPES.ServiceOrDeviceType.DATA_DEVICE, null, 1000, executor);
            manager.waitUntilInitialized();

            Map<Long, DIRDATAMODEL.StorageDevice.Status> added = new HashMap<>();
            // The listener is added after initialization and the map is checked at once, with no
            // further wait. The assertion therefore expects device 7 to have been reported to this
            // late listener by the time addListener returns.
            manager.addListener(new DeviceEventListener() {
                @Override
                public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status) {
                    added.put(device.getDeviceId(), status);
                }

                @Override
                public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
                }

                @Override
                public void onDeviceRemoved(long deviceId) {
                }
            });

            // The id-less device waits for the registry; the metadata device is another service's.
            assertEquals(Map.of(7L, DIRDATAMODEL.StorageDevice.Status.OFFLINE), added);
            // The data device with id 7 is known, but the metadata device with id 8 is not,
            // because this manager handles data devices.
            assertTrue(manager.isDeviceKnown(7));
            assertFalse(manager.isDeviceKnown(8));
        } finally {
            // shutdownNow in finally stops the executor even when an assertion fails.
            executor.shutdownNow();
        }
    }
}
