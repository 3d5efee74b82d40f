package com.peldavik.maintenance.rpc;

import com.peldavik.common.device.DeviceInfo;

import java.util.function.Function;

/**
 * Creates the queue of a device for the {@link DeviceRequestLimiter}; how far its limit may grow
 * depends on the device's hardware type.
 */
class DeviceQueueFactory implements Function<Object, RequestQueue> {

    @Override
    public RequestQueue apply(Object device) {
        final int maxLimit;
        // The cast requires the cache key to be a DeviceInfo; any other key throws
        // ClassCastException.
        switch (((DeviceInfo) device).getHardwareType()) {
            case SOLID_STATE_DISK:
                maxLimit = DeviceRequestLimiter.MAX_SSD_LIMIT.get();
                break;
            case SOLID_STATE_DISK_NVME:
                maxLimit = DeviceRequestLimiter.MAX_NVME_LIMIT.get();
                break;
            // Every hardware type not listed gets the HDD ceiling.
            default:
                maxLimit = DeviceRequestLimiter.MAX_HDD_LIMIT.get();
                break;
        }
        // All device queues start at the same initial limit; only their ceiling depends on the
        // hardware.
        return new RequestQueue(new ConcurrentRequestLimiter(
                DeviceRequestLimiter.INITIAL_LIMIT.get(), maxLimit));
    }
}
