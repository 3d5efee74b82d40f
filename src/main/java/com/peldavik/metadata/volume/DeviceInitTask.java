package com.peldavik.metadata.volume;

import com.peldavik.database.DatabaseSystemApi;

/**
 * Initializes the volumes of a device on the volume manager's executor.
 */
class DeviceInitTask implements Runnable {
    final VolumeManager owner;
    final DatabaseSystemApi dbs;
    final long deviceId;

    DeviceInitTask(VolumeManager owner, DatabaseSystemApi dbs, long deviceId) {
        this.owner = owner;
        this.dbs = dbs;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // Holds only the arguments; the work is done by VolumeManager.runDeviceInit on the thread
        // running this task.
        owner.runDeviceInit(dbs, deviceId);
    }
}
