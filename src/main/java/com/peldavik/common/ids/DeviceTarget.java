/*
 * Identifies a metadata, data or directory device by a numeric id and converts between that id and
 * prefixed address strings such as "metadata_device:42". The static toPrefixedString and
 * typeFromPrefix map types to prefixes and back, and parse combines typeFromPrefix with stripping
 * the prefix to build an instance. The string forms and bytes are built on first request and kept
 * in cache fields. They are computed only from the two final fields, so they never change
 * afterwards. Equality, hashing and ordering use only the numeric id.
 */
package com.peldavik.common.ids;

import com.peldavik.proto.DIRTYPES;
import com.google.protobuf.ByteString;
import com.peldavik.flease.Membership;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.rpc.RpcTargets;

public class DeviceTarget implements Membership {

    public static final String STORAGE_DEVICE_PREFIX = "storage_device:";
    public static final String METADATA_DEVICE_PREFIX = "metadata_device:";
    public static final String DIR_DEVICE_PREFIX = "dir_device:";
    private static final String DEVICE_ID_LABEL_PREFIX = "device-id=";

    /**
     * Stored as a long, so the string constructor and parse accept only decimal text, and every
     * cached form below prints the id in decimal.
     */
    private final long deviceId;
    private final DIRTYPES.ServiceOrDeviceType type;
    private ByteString bytesCache;
    private volatile String prefixedNameCache;
    private String labelCache;
    private String stringCache;

    /**
     * Long.parseLong throws NumberFormatException for text such as "42a" or an empty string;
     * unlike the long constructor, this one makes no assertion that the id is positive.
     */
    public DeviceTarget(String deviceId, DIRTYPES.ServiceOrDeviceType type) {
        assert ! deviceId.contains(":");
        assert type == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE
                || type == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE
                || type == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE
                : "wrong type for device UUID: " + type;
        this.type = type;
        this.deviceId = Long.parseLong(deviceId);
    }

    public DeviceTarget(long deviceId, DIRTYPES.ServiceOrDeviceType type) {
        // Zero and negative ids are rejected only when assertions are enabled.
        assert deviceId > 0;
        assert type == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE || type == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE || type == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE :
            "wrong type for device UUID: " + type;
        this.deviceId = deviceId;
        this.type = type;
    }

    public String toString() {
        if (stringCache == null) {
            stringCache = Long.toString(deviceId);
        }
        return stringCache;
    }

    public static String toPrefixedString(long deviceId, DIRTYPES.ServiceOrDeviceType type) {
        return toPrefixedString(Long.toString(deviceId), type);
    }

    public static String toPrefixedString(String deviceId, DIRTYPES.ServiceOrDeviceType type) {
        String prefix;
        if (type == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE) {
            prefix = METADATA_DEVICE_PREFIX;
        } else if (type == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE) {
            prefix = DIR_DEVICE_PREFIX;
        } else {
            prefix = STORAGE_DEVICE_PREFIX;
        }
        return prefix + deviceId;
    }

    public String getPrefixedName() {
        if (prefixedNameCache == null) {
            prefixedNameCache = toPrefixedString(deviceId, type);
        }
        return prefixedNameCache;
    }

    public DIRTYPES.ServiceOrDeviceType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        // The type is not compared, so id 5 as METADATA_DEVICE and id 5 as DATA_DEVICE are equal;
        // this matches hashCode, which also hashes the id alone.
        return this == o || o instanceof DeviceTarget && deviceId == ((DeviceTarget) o).deviceId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(deviceId);
    }

    public int compareDeviceId(DeviceTarget uuid) {
        return Long.compare(deviceId, uuid.deviceId);
    }

    @Override
    public String describe() {
        return "deviceIdEndpoint(" + deviceId + ")";
    }

    public long getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the device id as a "device-id=" label.
     */
    public String getLabel() {
        if (labelCache == null) {
            labelCache = DEVICE_ID_LABEL_PREFIX + deviceId;
        }
        return labelCache;
    }

    public ByteString getIdBytes() {
        if (bytesCache == null) {
            // Holds the UTF-8 bytes of the decimal id, not the binary long: 42 becomes the two
            // bytes of "42".
            bytesCache = ByteString.copyFromUtf8(Long.toString(deviceId));
        }
        return bytesCache;
    }

    /**
     * Extract the type represented in the given device target ID string. If
     * type cannot be extracted, return null.
     */
    public static DIRTYPES.ServiceOrDeviceType typeFromPrefix(String id) {
        // Inverse of toPrefixedString, with the storage prefix mapping back to DATA_DEVICE.
        if (id.startsWith(STORAGE_DEVICE_PREFIX)) {
            return DIRTYPES.ServiceOrDeviceType.DATA_DEVICE;
        }

        if (id.startsWith(METADATA_DEVICE_PREFIX)) {
            return DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE;
        }

        if (id.startsWith(DIR_DEVICE_PREFIX)) {
            return DIRTYPES.ServiceOrDeviceType.DIR_DEVICE;
        }

        return null;
    }
    
    /**
     * Return a new DeviceTarget instance if 'deviceTargetAddress' represents a
     * device (and not a service) endpoint. Return null otherwise.
     */
    public static DeviceTarget parse(String deviceTargetAddress) {
        DIRTYPES.ServiceOrDeviceType type = typeFromPrefix(deviceTargetAddress);
        if (type == null) {
            return null;
        }

        // The remainder after the prefix must be a bare decimal id; anything else fails in the
        // string constructor.
        return new DeviceTarget(RpcTargets.stripTargetPrefix(deviceTargetAddress), type);
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not a DeviceTarget.
        return compareDeviceId((DeviceTarget) o);
    }
}
