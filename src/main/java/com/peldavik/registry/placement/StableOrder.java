package com.peldavik.registry.placement;

import java.util.Comparator;

/** The given order, devices it ranks alike ordered by device id. */
class StableOrder implements Comparator<DeviceUsage> {
    final Comparator<DeviceUsage> order;

    StableOrder(Comparator<DeviceUsage> order) {
        this.order = order;
    }

    @Override
    public int compare(DeviceUsage device1, DeviceUsage device2) {
        int result = order.compare(device1, device2);
        // Breaking ties by id makes the order total, so equal-ranked devices always sort the same
        // way.
        return result != 0 ? result : Long.compare(device1.getDeviceId(), device2.getDeviceId());
    }
}
