/*
 * Declares parsing of device, service and location ids and of weights from strings, plus filling
 * of device info. formatDeviceId prepends the prefix, so 42 becomes "device-id=42".
 */
package com.peldavik.systemstate;

import com.peldavik.proto.DIRREGISTRY;

public interface DeviceIdCodec {
    String DEVICE_ID_PREFIX = "device-id=";

    static String formatDeviceId(long id) {
        return DEVICE_ID_PREFIX + id;
    }

    long UNKNOWN_ID = -1l;

    long parseDeviceId(String deviceId);

    long parseServiceId(String serviceId);

    long parseLocationId(String locationId);

    double parseWeight(String weight);

    void fillDeviceInfo(
            DIRREGISTRY.DynamicStorageDeviceInfo.Builder builder,
            DeviceView device);
}
