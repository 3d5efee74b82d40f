package com.peldavik.registry.placement;

import java.util.Comparator;

/** Orders volumes by uuid, so each volume has one place in an index. */
class VolumeOrder implements Comparator<VolumePlacement> {
    final PlacementService service;

    VolumeOrder(PlacementService service) {
        this.service = service;
    }

    @Override
    public int compare(VolumePlacement volume1, VolumePlacement volume2) {
        // Only the uuid counts; two placements with the same uuid compare as equal.
        return volume1.getVolumeUuid().compareTo(volume2.getVolumeUuid());
    }
}
