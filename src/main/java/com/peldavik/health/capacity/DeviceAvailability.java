package com.peldavik.health.capacity;

/** How far a device of a {@link TagDeviceIndex} can take new data. */
public enum DeviceAvailability {
    /** ONLINE, and its data content is usable. */
    ONLINE_AVAILABLE,
    /** ONLINE, but its data content is not usable. */
    ONLINE_UNAVAILABLE,
    /** OFFLINE, DRAIN or REGENERATE: no placement on it. */
    UNUSABLE_FOR_PLACEMENT
}
