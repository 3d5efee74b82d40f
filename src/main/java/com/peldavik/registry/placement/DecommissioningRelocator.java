package com.peldavik.registry.placement;

import java.util.Comparator;

/**
 * Moves replicas off devices being regenerated or decommissioned.
 */
class DecommissioningRelocator extends Relocator {

    DecommissioningRelocator(PlacementState state, ReplicaPlacer selector) {
        super(state, selector, OverloadedRelocator.utilizationPolicy(state));
    }

    /** Placing: devices not being decommissioned first. */
    static Comparator<ReplicaCandidate> forPlacement(PlacementState state) {
        // Boolean.compare puts false before true, so devices not being decommissioned sort first.
        return (c1, c2) -> Boolean.compare(c1.isDecommissioning(), c2.isDecommissioning());
    }

    /** Removing: replicas on devices being decommissioned first. */
    static Comparator<ReplicaCandidate> forCorrection(PlacementState state) {
        // The arguments are swapped so decommissioning devices sort first and are removed first.
        return (c1, c2) -> Boolean.compare(c2.isDecommissioning(), c1.isDecommissioning());
    }

    @Override
    protected Relocation tryRelocate(DeviceUsage srcDevice, DeviceUsage dstDevice) {
        // Other sources give null: this relocator never moves anything from them.
        return srcDevice.getDevice().isRegeneratingOrDecommissioned()
                ? super.tryRelocate(srcDevice, dstDevice) : null;
    }
}
