package com.peldavik.common.device;

import com.peldavik.proto.DIRDATAMODEL;

/** Told when a local device is added, changes its status, or is removed. */
public interface DeviceEventListener {

    /**
     * DeviceManager calls these while holding its own lock.
     */
    void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status);

    void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status status);

    void onDeviceRemoved(long deviceId);
}
