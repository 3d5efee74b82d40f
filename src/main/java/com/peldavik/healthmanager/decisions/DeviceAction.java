/*
 * Carries one device change decided by the health manager. The device id, an optional new status
 * and an optional health record are fixed at construction. Mount state, LED status and metric
 * sample are mutable fields. Each optional part has a has...() test that only checks for null, and
 * callers use it before reading the part. The audit comment is kept as a String and is turned into
 * UTF-8 bytes when asked for.
 */
package com.peldavik.healthmanager.decisions;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.LEDStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;

/**
 * A device change the health manager decided on: a new status and/or new health information (and,
 * where a decision sets them, a mount state, LED status or health metric sample), with the comment
 * of its audit events.
 */
public class DeviceAction {

    private final long deviceId;
    private final Status newStatus;
    private final DeviceHealth deviceHealth;
    private final String auditDetails;
    /** Unset (null) unless a decision sets them. */
    private MountState mountState;
    private LEDStatus ledStatus;
    private DeviceHealthMetricSample deviceHealthMetricSample;

    /** The audit comment is the health's error report. */
    public DeviceAction(long deviceId, Status newStatus, DeviceHealth deviceHealth) {
        // Reads the error report from the health, so deviceHealth must be non-null here; a change
        // without health uses the String constructor.
        this(deviceId, newStatus, deviceHealth, deviceHealth.getErrorReport());
    }

    public DeviceAction(long deviceId, Status newStatus, String auditDetails) {
        // Leaves the health null, so hasDeviceHealth() is false and toString() omits the health
        // part.
        this(deviceId, newStatus, null, auditDetails);
    }

    public DeviceAction(long deviceId, Status newStatus, DeviceHealth deviceHealth, String auditDetails) {
        this.deviceId = deviceId;
        this.newStatus = newStatus;
        this.deviceHealth = deviceHealth;
        this.auditDetails = auditDetails;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public boolean hasNewStatus() {
        return newStatus != null;
    }

    public Status getNewStatus() {
        return newStatus;
    }

    public boolean hasDeviceHealth() {
        return deviceHealth != null;
    }

    public DeviceHealth getDeviceHealth() {
        return deviceHealth;
    }

    public boolean hasMountState() {
        return mountState != null;
    }

    public MountState getMountState() {
        return mountState;
    }

    public boolean hasLedStatus() {
        return ledStatus != null;
    }

    public LEDStatus getLedStatus() {
        return ledStatus;
    }

    public boolean hasDeviceHealthMetricSample() {
        return deviceHealthMetricSample != null;
    }

    public DeviceHealthMetricSample getDeviceHealthMetricSample() {
        return deviceHealthMetricSample;
    }

    public ByteString getAuditDetails() {
        // Encodes the comment as UTF-8 on each call, the form the audit event takes.
        return ByteString.copyFromUtf8(auditDetails);
    }

    @Override
    public String toString() {
        // A device 7 with both a status and health gives "device 7 -> <status> health
        // <healthStatus>: <comment>"; each optional part is left out when its has...() test is
        // false.
        return "device " + deviceId + (hasNewStatus() ? " -> " + newStatus : "")
                + (hasDeviceHealth() ? " health " + deviceHealth.getHealthStatus() : "")
                + ": " + auditDetails;
    }
}
