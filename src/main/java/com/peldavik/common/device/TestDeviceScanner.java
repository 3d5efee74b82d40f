package com.peldavik.common.device;

import java.io.File;

/**
 * The test device folder of a service's settings, read as a device directory: each subdirectory
 * with a setup file is a device, so that services run without block devices.
 */
public class TestDeviceScanner extends DirectoryDeviceScanner {

    /**
     * Scans exactly like DirectoryDeviceScanner; only the class name in toString differs.
     */
    public TestDeviceScanner(File testDeviceDirectory) {
        super(testDeviceDirectory);
    }
}
