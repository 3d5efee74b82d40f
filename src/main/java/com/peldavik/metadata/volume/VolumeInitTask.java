/*
 * Defers one volume's initialization so it can be handed to an executor as a Runnable, holding
 * everything initializeVolume needs.
 */
package com.peldavik.metadata.volume;

import com.peldavik.database.DatabaseSystemApi;

/**
 * Initializes one volume database of a device; the tracker is told of the outcome.
 */
class VolumeInitTask implements Runnable {
    final VolumeManager owner;
    final DatabaseSystemApi dbs;
    final long deviceId;
    final String volumeName;
    final VolumeInitTracker tracker;

    VolumeInitTask(VolumeManager owner, DatabaseSystemApi dbs, long deviceId, String volumeName,
            VolumeInitTracker tracker) {
        this.owner = owner;
        this.dbs = dbs;
        this.deviceId = deviceId;
        this.volumeName = volumeName;
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // The manager's initializeVolume does the work and is given the tracker.
        owner.initializeVolume(dbs, deviceId, volumeName, tracker);
    }
}
