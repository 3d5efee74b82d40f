/*
 * Tracks one device together with a used-byte count that starts from the device's own reported
 * usage and is then changed only through addUsedBytes and subtractUsedBytes. Free bytes and the
 * usage ratio are computed from that running count, while capacity and host are always read from
 * the wrapped device record.
 */
package com.peldavik.registry.placement;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.ServerContext;

/**
 * Device with capacity information.
 */
class DeviceUsage {
    private final DeviceInfo device;
    /**
     * Not final because the add and subtract methods adjust it; total capacity is never cached and
     * is read from the device on each call.
     */
    private long usedBytes;

    public DeviceUsage(DeviceInfo device) {
        this.device = device;
        this.usedBytes = device.getUsedBytes();
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public long getDeviceId() {
        return device.getDeviceKey().getDeviceId();
    }

    /**
     * The device's host context serves as its failure domain, and the domain comparators turn it
     * into a string to compare domain names.
     */
    public ServerContext getFailureDomain() {
        return device.getHost();
    }

    public long getCapacityBytes() {
        return device.getTotalBytes();
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    /**
     * No clamping, so the result goes negative once the running used count exceeds the total.
     */
    public long getFreeBytes() {
        return getCapacityBytes() - getUsedBytes();
    }

    public void addUsedBytes(long usedBytes) {
        this.usedBytes += usedBytes;
    }

    public void subtractUsedBytes(long free) {
        this.usedBytes -= free;
    }

    public double getUsageRatio() {
        return usageRatioFor(getUsedBytes());
    }

    /**
     * Computes the ratio for any given used count, e.g. 30 used of 120 total gives 0.25; a zero or
     * negative total returns 0 instead of dividing.
     */
    public double usageRatioFor(long usedBytes) {
        long totalBytes = device.getTotalBytes();
        return totalBytes > 0 ? ((double) usedBytes / totalBytes) : 0;
    }

    @Override
    public String toString() {
        return device.toString() + " @ "
                + usedBytes + "B usage. ("
                + getUsageRatio() + ")";
    }
}
