package com.peldavik.registry.placement;

/**
 * One planned primary move: the volume's primary goes from a device of the source failure domain
 * to a replica device of the target failure domain.
 */
class RelocationPlan {

    private final VolumePlacement volume;
    private final String sourceDomain;
    private final DeviceUsage source;
    private final String targetDomain;
    private final DeviceUsage target;

    /**
     * The domain strings are kept as given, not derived from the devices;
     * PlacementContext.applyRelocation moves the counts by them alone.
     */
    RelocationPlan(VolumePlacement volume, String sourceDomain, DeviceUsage source,
            String targetDomain, DeviceUsage target) {
        this.volume = volume;
        this.sourceDomain = sourceDomain;
        this.source = source;
        this.targetDomain = targetDomain;
        this.target = target;
    }

    VolumePlacement getVolume() {
        return volume;
    }

    String getSourceDomain() {
        return sourceDomain;
    }

    DeviceUsage getSource() {
        return source;
    }

    String getTargetDomain() {
        return targetDomain;
    }

    /** The device the primary moves to. */
    DeviceUsage getDevice() {
        // The target; getSource gives the device the primary leaves.
        return target;
    }

    @Override
    public String toString() {
        // Reads both device ids, so neither device may be null.
        return "Move primary of " + volume.getVolumeUuid() + " from " + sourceDomain + " ("
                + source.getDeviceId() + ") to " + targetDomain + " (" + target.getDeviceId() + ")";
    }
}
