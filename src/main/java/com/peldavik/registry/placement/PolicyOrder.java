/*
 * Adapts a placement policy's compareDevices to a Comparator, so device lists can be sorted or
 * wrapped by ReverseOrder and StableOrder.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

/** The device order of a placement policy. */
class PolicyOrder implements Comparator<DeviceUsage> {
    final PlacementPolicy policy;

    PolicyOrder(PlacementPolicy policy) {
        this.policy = policy;
    }

    @Override
    public int compare(DeviceUsage device1, DeviceUsage device2) {
        return policy.compareDevices(device1, device2);
    }
}
