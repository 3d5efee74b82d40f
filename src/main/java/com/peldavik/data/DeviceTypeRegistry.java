package com.peldavik.data;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.rpc.admission.AdmissionPolicy;
import com.peldavik.rpc.admission.AdmissionPolicyFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Admission of the data service's RPC server: knows the hardware type of each started device. A
 * request for a device id that is not started here is rejected; known devices and targets that
 * are no device id take the default policy.
 */
class DeviceTypeRegistry implements AdmissionPolicyFactory {

    /**
     * Concurrent map, since the RPC server's threads read it while devices are being started.
     */
    private final Map<Long, DIRREGISTRY.DeviceHardwareType> deviceTypes = new ConcurrentHashMap<>();

    void setDeviceType(long deviceId, DIRREGISTRY.DeviceHardwareType deviceType) {
        deviceTypes.put(deviceId, deviceType);
    }

    /**
     * Examples: a target of "12" for a device that was never started throws; "abc" is no device id
     * and gives null; a started device also gives null.
     */
    @Override
    public AdmissionPolicy createPolicy(String target, int priority) {
        long deviceId;
        try {
            deviceId = Long.parseLong(target);
        } catch (NumberFormatException e) {
            return null;
        }
        if (!deviceTypes.containsKey(deviceId)) {
            throw new IllegalArgumentException("Unknown device " + target);
        }
        return null;
    }

    @Override
    public boolean isTemporaryAccounting() {
        return false;
    }
}
