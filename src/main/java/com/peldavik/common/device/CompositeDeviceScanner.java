package com.peldavik.common.device;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The devices of several scanners; a directory found by more than one counts once. */
public class CompositeDeviceScanner implements DeviceScanner {

    private final List<DeviceScanner> scanners;

    public CompositeDeviceScanner(List<DeviceScanner> scanners) {
        this.scanners = scanners;
    }

    @Override
    public Set<HardwareDevice> getScannedDevices() throws IOException {
        // Insertion order keeps the scanners' order; a device equal to one already added keeps its
        // first position.
        Set<HardwareDevice> devices = new LinkedHashSet<HardwareDevice>();
        for (DeviceScanner scanner : scanners) {
            // An IOException from any scanner aborts the whole scan, and nothing is returned.
            devices.addAll(scanner.getScannedDevices());
        }
        return devices;
    }
}
