/*
 * Checks which directories DirectoryDeviceScanner takes as devices, and that
 * CompositeDeviceScanner joins the results of several scanners without counting one directory
 * twice.
 */
package com.peldavik.common.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.DIRTYPES;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryDeviceScannerTest {

    @TempDir
    Path deviceDir;

    @Test
    void findsDirectoriesWithASetupFile() throws Exception {
        File data = Files.createDirectory(deviceDir.resolve("data1")).toFile();
        HardwareDevice.writeSetupFile(data, "serial-1", "fs-1",
                DIRTYPES.ServiceOrDeviceType.DATA_DEVICE, false);
        // Neither the empty directory nor the one whose setup file holds only a model line is
        // reported, so only data1 counts.
        Files.createDirectory(deviceDir.resolve("empty"));
        File broken = Files.createDirectory(deviceDir.resolve("broken")).toFile();
        Files.write(new File(broken, HardwareDevice.SETUP_FILE_NAME).toPath(),
                Collections.singletonList("device.model=TEST"));

        // The one device found reports its directory, serial number and data-device type from the
        // setup file.
        Set<HardwareDevice> devices = new DirectoryDeviceScanner(deviceDir.toFile()).getScannedDevices();

        assertEquals(1, devices.size());
        HardwareDevice device = devices.iterator().next();
        assertEquals(data, device.getDirectory());
        assertEquals("serial-1", device.getDeviceSerialNumber());
        assertTrue(device.getDeviceTypes().contains(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));
    }

    @Test
    void compositeCountsADirectoryOnce() throws Exception {
        File data = Files.createDirectory(deviceDir.resolve("data1")).toFile();
        // The last argument true marks the device as bootstrap, which is checked below.
        HardwareDevice.writeSetupFile(data, "serial-1", "fs-1",
                DIRTYPES.ServiceOrDeviceType.DIR_DEVICE, true);
        DeviceScanner scanner = new DirectoryDeviceScanner(deviceDir.toFile());

        // The same scanner is passed twice, so both scans find data1, yet the set holds one
        // device.
        Set<HardwareDevice> devices = new CompositeDeviceScanner(
                java.util.Arrays.asList(scanner, scanner)).getScannedDevices();

        assertEquals(1, devices.size());
        assertTrue(devices.iterator().next().isBootstrap());
    }
}
