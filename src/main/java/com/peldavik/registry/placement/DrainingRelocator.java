/*
 * Narrows the inherited relocation to sources with status DRAIN, ranked by the shared utilization
 * policy; each call gathers the state's draining devices and goes on only if ExcludedDeviceFilter
 * over them keeps the target.
 */
package com.peldavik.registry.placement;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

/**
 * Moves replicas off draining devices to devices that are not draining.
 */
class DrainingRelocator extends Relocator {
    private final PlacementState state;

    DrainingRelocator(PlacementState state, ReplicaPlacer selector) {
        super(state, selector, OverloadedRelocator.utilizationPolicy(state));
        this.state = state;
    }

    @Override
    protected Relocation tryRelocate(DeviceUsage srcDevice, DeviceUsage dstDevice) {
        if (!isDraining(srcDevice)) {
            return null;
        }
        // Copied first, since removeIf on the map's values view would delete devices from the
        // state.
        List<DeviceUsage> draining = Lists.newArrayList(state.getDevices());
        draining.removeIf(device -> !isDraining(device));
        // Only the target is filtered; an empty result means no move for this pair.
        if (Collections2.filter(Lists.newArrayList(dstDevice), new ExcludedDeviceFilter(this, draining)).isEmpty()) {
            return null;
        }
        return super.tryRelocate(srcDevice, dstDevice);
    }

    private static boolean isDraining(DeviceUsage device) {
        return device.getDevice().getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DRAIN;
    }
}
