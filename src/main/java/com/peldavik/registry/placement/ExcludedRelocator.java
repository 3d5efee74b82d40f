package com.peldavik.registry.placement;

/**
 * Moves replicas off devices whose tags the volume excludes (a required tag missing or a
 * forbidden tag present); the placer never picks such a device for the volume again.
 */
class ExcludedRelocator extends Relocator {
    private final PlacementState state;
    private final CandidateSource candidates;

    ExcludedRelocator(PlacementState state, ReplicaPlacer selector) {
        super(state, selector, OverloadedRelocator.utilizationPolicy(state));
        this.state = state;
        this.candidates = new CandidateSource(state);
    }

    @Override
    protected Relocation tryRelocate(DeviceUsage srcDevice, DeviceUsage dstDevice) {
        // The source moves if any one of its volumes excludes it; volumes that accept it do not
        // hold it back.
        for (VolumePlacement volume : state.getVolumesByDevice().get(srcDevice)) {
            // Judged by the same CandidateSource the placer uses, so placement and relocation
            // agree on tag rules.
            if (candidates.candidateFor(srcDevice, volume).isExcluded()) {
                return super.tryRelocate(srcDevice, dstDevice);
            }
        }
        // No volume on this source excludes it, so it is not moved.
        return null;
    }
}
