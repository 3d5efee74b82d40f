package com.peldavik.common.device;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Devices that are mounted file systems: each mount point in a mounts file (/proc/mounts format:
 * device, mount point, type, options, ...) that holds a setup file is a device, with the mounted
 * block device as its device path.
 */
public class MountsDeviceScanner implements DeviceScanner {

    private final File mountsFile;

    public MountsDeviceScanner(File mountsFile) {
        this.mountsFile = mountsFile;
    }

    @Override
    public Set<HardwareDevice> getScannedDevices() throws IOException {
        Set<HardwareDevice> devices = new LinkedHashSet<HardwareDevice>();
        for (String line : Files.readAllLines(mountsFile.toPath(), Charsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            // Blank or short lines are skipped.
            if (fields.length < 2) {
                continue;
            }
            File mountPoint = new File(unescape(fields[1]));
            // A mount point that is not a directory, or has no setup file, is not a device.
            if (mountPoint.isDirectory() && HardwareDevice.findSetupFile(mountPoint) != null) {
                HardwareDevice device = DirectoryDeviceScanner.load(this, mountPoint, unescape(fields[0]));
                if (device != null) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /** The mounts file writes space, tab, newline and backslash as octal escapes (\040). */
    static String unescape(String field) {
        StringBuilder sb = new StringBuilder(field.length());
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            // Only a backslash followed by three octal digits is decoded; any other backslash
            // stays. For example, "a\040b" gives "a b", since octal 040 is 32, a space.
            if (c == '\\' && i + 3 < field.length() && field.substring(i + 1, i + 4).matches("[0-7]{3}")) {
                sb.append((char) Integer.parseInt(field.substring(i + 1, i + 4), 8));
                // Skips the three digits; the loop's i++ then moves past the last one.
                i += 3;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mountsFile + ")";
    }
}
