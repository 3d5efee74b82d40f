/*
 * Guava predicate that filters a device collection down to all devices except the one given at
 * construction.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

/** Keeps the devices other than the given one. */
class DistinctFromFilter implements Predicate<DeviceUsage> {
    final Relocator relocator;
    final DeviceUsage device;

    DistinctFromFilter(Relocator relocator, DeviceUsage device) {
        this.relocator = relocator;
        this.device = device;
    }

    @Override
    public boolean apply(DeviceUsage input) {
        // Matches by equals, not by identity.
        return !device.equals(input);
    }
}
