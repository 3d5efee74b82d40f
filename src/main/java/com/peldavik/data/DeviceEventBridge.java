package com.peldavik.data;

import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.proto.DIRDATAMODEL;

/**
 * Hands the device manager's events about local devices to the data service, which starts, changes
 * or removes its storage devices accordingly.
 */
class DeviceEventBridge implements DeviceEventListener {
    final DataService2 service;

    DeviceEventBridge(DataService2 service) {
        this.service = service;
    }

    /**
     * Each event is passed on as it comes, on the thread of the device manager that sends it.
     */
    @Override
    public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status) {
        service.startDevice(device, status);
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
        service.setDeviceStatus(deviceId, status);
    }

    @Override
    public void onDeviceRemoved(long deviceId) {
        service.removeDevice(deviceId);
    }
}
