package com.peldavik.health;

/**
 * Whether a device is too full to take new data.
 */
public interface DeviceFullness {

    /**
     * True when no new data should be placed on the device.
     */
    boolean isFull();
}
