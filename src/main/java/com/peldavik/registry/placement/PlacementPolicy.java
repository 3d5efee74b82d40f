package com.peldavik.registry.placement;

import java.util.List;

/**
 * The order a relocation step looks at devices and volumes in: devices are tried as targets from
 * the start of the device order and as sources from its end.
 */
interface PlacementPolicy {

    /**
     * Negative puts device1 first: tried earlier as a target, later as a source.
     */
    int compareDevices(DeviceUsage device1, DeviceUsage device2);

    /** @return the volumes in the order their replicas are tried */
    List<VolumePlacement> order(List<VolumePlacement> volumes);
}
