package com.peldavik.metadata;

import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

import java.util.Set;

/**
 * Represents a set of metadata replica device ids and a version
 * which is increased each time the replicas change.
 */
public class ReplicaSet {
    private final Set deviceIds;
    private long version;

    /**
     * Device ids are parsed from their string form, so a device id whose string is not a long
     * throws NumberFormatException.
     */
    public ReplicaSet(com.peldavik.db.replication.ReplicaSet replicaSet) {
        this.deviceIds = Sets.newHashSetWithExpectedSize(replicaSet.getReplicas().size());
        for (com.peldavik.db.replication.DeviceId deviceId : replicaSet.getReplicas()) {
            deviceIds.add(Long.parseLong(deviceId.toString()));
        }
        this.version = replicaSet.getVersion();
    }

    public Set getDeviceIds() {
        return deviceIds;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Removes deviceId from this replica set. Unless expectedVersion is -1, the current
     * version must match it and the device must be part of the set.
     * */
    public void removeDevice(long deviceId, long expectedVersion) throws ErrorResponseException {
        // With -1 the version is not checked, and adding a present device or removing an absent
        // one is a silent no-op that leaves the version unchanged.
        if (expectedVersion != -1L) {
            if (version != expectedVersion) {
                throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "Unexpected replica set version on remove %d, got %d but expected %d",
                        deviceId, version, expectedVersion);
            }
            if (!deviceIds.contains(deviceId)) {
                throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "Device %d is not in replica set %s (v;%d)",
                        deviceId, deviceIds, version);
            }
        }
        // Only an actual change bumps the version.
        if (deviceIds.remove(deviceId)) {
            // Example: removing a present device from version 7 gives version 8, and repeating the
            // call with expectedVersion 8 then throws because the device is gone.
            version++;
        }
    }

    /**
     * Adds deviceId to this replica set. Unless expectedVersion is -1, the current
     * version must match it and the device must not yet be part of the set.
     * */
    public void addDevice(long deviceId, long expectedVersion) throws ErrorResponseException {
        if (expectedVersion != -1L) {
            if (version != expectedVersion) {
                throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "Unexpected replica set version on add %d, got %d but expected %d",
                        deviceId, version, expectedVersion);
            }
            if (deviceIds.contains(deviceId)) {
                throw new ErrorResponseException(RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "Device %d already in replica set %s (v;%d)",
                        deviceId, deviceIds, version);
            }
        }
        // Only an actual change bumps the version.
        if (deviceIds.add(deviceId)) {
            version++;
        }
    }
}
