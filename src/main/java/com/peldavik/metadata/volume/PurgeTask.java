/*
 * Runs the volume manager's purge of deleted volumes on each device that its device manager lists
 * and that has a database. A failure is logged per device instead of ending the pass.
 */
package com.peldavik.metadata.volume;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;

/**
 * Periodically purges the databases of deleted volumes from every registered device.
 */
class PurgeTask implements Runnable {
    final VolumeManager owner;

    PurgeTask(VolumeManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (Object id : owner.getDeviceManager().getDeviceIds()) {
            long deviceId = (Long) id;
            DatabaseSystemApi dbs = owner.getDeviceManager().getDatabase(deviceId);
            if (dbs == null) {
                continue;
            }
            // Caught inside the loop, so that one failing device does not stop the purge of the
            // devices after it.
            try {
                owner.purgeDeletedVolumes(dbs, deviceId);
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%d) Purging deleted volumes failed: %s", deviceId, e);
            }
        }
    }
}
