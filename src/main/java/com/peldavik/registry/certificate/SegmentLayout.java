package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.systemstate.SystemState;

/**
 * Source of the dynamic information (capacity, usage, load) of a device.
 */
public interface SegmentLayout {
    DIRREGISTRY.DynamicStorageDeviceInfo getDeviceDynamicInfo(SystemState systemState, long deviceId);
}
