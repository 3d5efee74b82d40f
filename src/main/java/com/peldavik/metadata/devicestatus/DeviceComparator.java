package com.peldavik.metadata.devicestatus;

import com.peldavik.common.device.DeviceInfo;

import java.util.Comparator;

/**
 * Orders devices by their service, then by device id, so the devices of one service stand
 * together in the report.
 */
class DeviceComparator implements Comparator<DeviceInfo> {

    @Override
    public int compare(DeviceInfo a, DeviceInfo b) {
        // Hosts compare as text, so "host10" sorts before "host9"; device ids then compare
        // numerically.
        int byHost = a.getHost().toString().compareTo(b.getHost().toString());
        if (byHost != 0) {
            return byHost;
        }
        return Long.compare(a.getDeviceKey().getDeviceId(), b.getDeviceKey().getDeviceId());
    }
}
