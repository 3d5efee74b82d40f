package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.proto.DIRTYPES;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resolves the sender device id of a received flease message to the device target the lease
 * protocol uses as its member. Shared by all devices of the service, so each remote device has
 * one target object.
 */
public class ReplicaStateTable {

    private final ConcurrentMap<Long, DeviceTarget> targets = new ConcurrentHashMap<>();

    public DeviceTarget resolve(long deviceId) {
        // computeIfAbsent makes concurrent lookups of one id share a single target object.
        return targets.computeIfAbsent(deviceId,
            id -> new DeviceTarget(id, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE));
    }

    /** The id as decimal UTF-8 text, as DeviceTarget.getIdBytes() writes it. */
    public DeviceTarget resolve(ByteString deviceId) {
        // Text that is not a decimal long throws NumberFormatException.
        return resolve(Long.parseLong(deviceId.toStringUtf8()));
    }
}
