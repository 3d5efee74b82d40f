/*
 * Wraps a device comparator so its ranking runs the other way.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

/** The given order reversed. */
class ReverseOrder implements Comparator<DeviceUsage> {
    final Comparator<DeviceUsage> order;

    ReverseOrder(Comparator<DeviceUsage> order) {
        this.order = order;
    }

    @Override
    public int compare(DeviceUsage device1, DeviceUsage device2) {
        // Swapping the arguments avoids negating, which fails for Integer.MIN_VALUE.
        return order.compare(device2, device1);
    }
}
