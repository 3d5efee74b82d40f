package com.peldavik.common.device;

import java.io.IOException;
import java.util.Set;

/**
 * Finds the devices on this machine: directories that hold a device setup file.
 */
public interface DeviceScanner {

    /** A fresh scan; each device is loaded (setup and id files read). */
    Set<HardwareDevice> getScannedDevices() throws IOException;
}
