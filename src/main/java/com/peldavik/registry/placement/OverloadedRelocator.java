package com.peldavik.registry.placement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Moves replicas off devices without free space left, the largest volumes first, to the least
 * utilized devices the placer accepts.
 */
class OverloadedRelocator extends Relocator {

    OverloadedRelocator(PlacementState state, ReplicaPlacer selector) {
        // The relocator gets the utilization policy built over the same state it plans on.
        super(state, selector, utilizationPolicy(state));
    }

    /** Placing: devices that are not overloaded first. */
    static Comparator<ReplicaCandidate> forPlacement(PlacementState state) {
        return (c1, c2) -> Boolean.compare(c1.isOverloaded(), c2.isOverloaded());
    }

    /** Removing: replicas on overloaded devices first. */
    static Comparator<ReplicaCandidate> forCorrection(PlacementState state) {
        return (c1, c2) -> Boolean.compare(c2.isOverloaded(), c1.isOverloaded());
    }

    @Override
    protected Relocation tryRelocate(DeviceUsage srcDevice, DeviceUsage dstDevice) {
        // Only a source with zero or negative free bytes yields a move; for any other source no
        // relocation is even tried.
        return srcDevice.getFreeBytes() <= 0 ? super.tryRelocate(srcDevice, dstDevice) : null;
    }

    /** Devices by utilization, least utilized first; volumes largest first. */
    static PlacementPolicy utilizationPolicy(PlacementState state) {
        return new PlacementPolicy() {
            @Override
            public int compareDevices(DeviceUsage device1, DeviceUsage device2) {
                return Double.compare(device1.getUsageRatio(), device2.getUsageRatio());
            }

            @Override
            public List<VolumePlacement> order(List<VolumePlacement> volumes) {
                // Sorted on a copy, so the caller's list keeps its order.
                List<VolumePlacement> ordered = new ArrayList<>(volumes);
                ordered.sort(new SizeComparator(state, false));
                return ordered;
            }
        };
    }
}
