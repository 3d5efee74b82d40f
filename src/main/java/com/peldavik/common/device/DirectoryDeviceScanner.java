package com.peldavik.common.device;

import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Devices that are plain directories: each subdirectory of the device directory that holds a
 * setup file is a device without a block device behind it. A device whose setup file cannot be
 * read is logged and left out.
 */
public class DirectoryDeviceScanner implements DeviceScanner {

    private final File deviceDirectory;

    public DirectoryDeviceScanner(File deviceDirectory) {
        this.deviceDirectory = deviceDirectory;
    }

    @Override
    public Set<HardwareDevice> getScannedDevices() throws IOException {
        Set<HardwareDevice> devices = new LinkedHashSet<HardwareDevice>();
        File[] entries = deviceDirectory.listFiles();
        // listFiles gives null when the directory is missing or unreadable. The scan then finds no
        // devices rather than failing.
        if (entries == null) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Device directory %s cannot be read", deviceDirectory);
            return devices;
        }
        // Sorted by path, so the set's order is the same on every scan.
        Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory() && HardwareDevice.findSetupFile(entry) != null) {
                HardwareDevice device = load(this, entry, null);
                if (device != null) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /** The loaded device in the directory, or null (logged) if its setup cannot be read. */
    static HardwareDevice load(DeviceScanner scanner, File directory, String devicePath) {
        try {
            HardwareDevice device = new HardwareDevice(directory, devicePath);
            device.load();
            return device;
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, scanner, "Ignoring device %s: %s", directory, e);
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + deviceDirectory + ")";
    }
}
