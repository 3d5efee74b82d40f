package com.peldavik.registry.placement;

import java.util.Collection;
import java.util.Date;

/**
 * One recorded replica selection for the status page log, with the time it was recorded.
 */
class SelectionRecord {
    final VolumePlacement volume;
    final Collection knownDevices;
    final Collection selectedDevices;
    final Date createdAt;

    SelectionRecord(VolumePlacement volume, Collection knownDevices, Collection selectedDevices) {
        this.volume = volume;
        this.knownDevices = knownDevices;
        this.selectedDevices = selectedDevices;
        // Stamped at construction, so it tells when the selection was recorded, not when the log
        // is shown.
        this.createdAt = new Date(System.currentTimeMillis());
    }
}
