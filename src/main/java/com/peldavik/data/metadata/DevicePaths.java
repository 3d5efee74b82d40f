package com.peldavik.data.metadata;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The folder of a data device that holds its file replicas. */
public class DevicePaths {

    private final Path root;

    private DevicePaths(Path root) {
        this.root = root;
    }

    /** @param deviceRoot the device's data folder. */
    public static DevicePaths forDevice(String deviceRoot) {
        // Paths.get does not check that the folder exists; DeviceDirectory.open creates it.
        return new DevicePaths(Paths.get(deviceRoot));
    }

    public Path getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
