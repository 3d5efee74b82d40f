/*
 * Identifies a replication device by the number parsed from its id string, and keeps that string
 * and an optional prefix alongside it. Equality, hashing and ordering use only the parsed number;
 * toString and getMemberId return the string without the prefix.
 */
package com.peldavik.db.replication;

import com.peldavik.flease.Membership;

public class DeviceId implements Membership {
    private final long deviceNumber;
    private final String deviceIdString;
    private final String prefix;
    
    DeviceId(String deviceId, String prefix) {
        this.deviceIdString = deviceId;
        // Throws NumberFormatException for a non-numeric id; "007" and "7" parse to the same
        // number, so they are equal devices whose strings differ.
        deviceNumber = Long.parseLong(deviceId);
        // With assertions enabled, the prefix must be empty or end in a colon, so "host:" plus "7"
        // gives the qualified id "host:7".
        assert prefix.isEmpty() || prefix.endsWith(":") : prefix;
        this.prefix = prefix;
    }

    /** Returns the device ID string with its prefix. */
    public String getQualifiedId() {
        return prefix + deviceIdString;
    }

    @Override
    public String toString() {
        return deviceIdString;
    }
    
    @Override
    public String getMemberId(){
        return deviceIdString;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(deviceNumber);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof DeviceId) && (this.deviceNumber == ((DeviceId) obj).deviceNumber);
    }

    public int compareDevice(final DeviceId other) {
        return Long.compare(this.deviceNumber, other.deviceNumber);
    }

    public long getDeviceId() {
        return deviceNumber;
    }

    public String getIdString() {
        return deviceIdString;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a DeviceId throws ClassCastException.
        return compareDevice((DeviceId) o);
    }
}
