/*
 * Holds one correction entry for the placement status page: the volume, the devices known at the
 * time and the correction list, stamped with the time of construction.
 */
package com.peldavik.registry.placement;

import com.peldavik.common.placement.CorrectionList;

import java.util.Collection;
import java.util.Date;

class PlacementCorrection {
    final VolumePlacement volume;
    final Collection devices;
    final CorrectionList state;
    final Date createdAt;

    PlacementCorrection(VolumePlacement volume, Collection devices, CorrectionList state) {
        this.volume = volume;
        this.devices = devices;
        this.state = state;
        // The timestamp is taken when the entry is built, not when the correction itself was
        // computed.
        this.createdAt = new Date(System.currentTimeMillis());
    }
}
