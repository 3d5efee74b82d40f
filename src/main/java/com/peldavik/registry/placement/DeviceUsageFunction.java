package com.peldavik.registry.placement;

import com.peldavik.common.device.DeviceInfo;

import java.util.function.Function;

/** Wraps a device of the directory for placement, with its own used byte count. */
class DeviceUsageFunction implements Function<DeviceInfo, DeviceUsage> {
    @Override
    public DeviceUsage apply(DeviceInfo device) {
        // Each call builds a new DeviceUsage, so two calls for one device give separate objects.
        return new DeviceUsage(device);
    }
}
