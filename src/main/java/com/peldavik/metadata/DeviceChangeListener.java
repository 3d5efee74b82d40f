package com.peldavik.metadata;

import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.proto.DIRDATAMODEL;

/**
 * Hands the device manager's events about local devices to the metadata service: a device found is
 * started and then given the mode the registry holds for it, a mode change is applied, a device
 * gone is stopped.
 */
class DeviceChangeListener implements DeviceEventListener {
    final MetadataService2 service;

    DeviceChangeListener(MetadataService2 service) {
        this.service = service;
    }

    @Override
    public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status) {
        // The device is started before its mode is set, so the mode change applies to a running
        // device.
        service.startDevice(device);
        // Without a registry status, the device keeps the mode it started with.
        if (status != null) {
            service.onDeviceModeChanged(device.getDeviceId(), status);
        }
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
        service.onDeviceModeChanged(deviceId, status);
    }

    @Override
    public void onDeviceRemoved(long deviceId) {
        service.stopDevice(deviceId);
    }
}
