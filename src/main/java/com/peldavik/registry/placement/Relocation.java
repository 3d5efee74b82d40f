package com.peldavik.registry.placement;

/**
 * A planned move of one replica of a volume from a source device to a target device.
 */
class Relocation {
    private final VolumePlacement volume;
    private final DeviceUsage source;
    private final DeviceUsage target;

    Relocation(VolumePlacement volume, DeviceUsage source, DeviceUsage target) {
        this.volume = volume;
        this.source = source;
        this.target = target;
    }

    VolumePlacement getVolume() {
        return volume;
    }

    DeviceUsage getSource() {
        return source;
    }

    DeviceUsage getTarget() {
        return target;
    }

    @Override
    public String toString() {
        // Reads both device ids, so source and target must be non-null; e.g. a move from device 3
        // to 7 prints the uuid, then ": 3 -> 7".
        return volume.getVolumeUuid() + ": " + source.getDeviceId() + " -> " + target.getDeviceId();
    }
}
