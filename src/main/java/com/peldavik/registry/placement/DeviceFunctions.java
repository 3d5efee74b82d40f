package com.peldavik.registry.placement;

import com.google.common.base.Function;

/** Functions over devices, to index them. */
final class DeviceFunctions {
    /**
     * An index keyed by this needs one device per id.
     */
    static final Function<DeviceUsage, Long> byDeviceId = DeviceUsage::getDeviceId;

    private DeviceFunctions() {
    }
}
