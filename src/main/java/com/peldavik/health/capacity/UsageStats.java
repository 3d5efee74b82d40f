/*
 * Keeps plain running totals of device count, full devices and capacity bytes; only addDevice
 * grows them, and the getters read them back.
 */
package com.peldavik.health.capacity;

/**
 * Thread unsafe accumulator for device capacity
 */
class UsageStats
{
    protected int deviceCount, fullCount;
    protected long totalCapacity, usableCapacity, usedCapacity;
    protected long largestDevice;
    
    void addDevice(long capacity, long usableValue, long usedValue) {
        ++deviceCount;
        this.totalCapacity += capacity;
        this.usableCapacity += usableValue;
        this.usedCapacity += usedValue;
        // This tracks the largest used-byte value seen, which hasLessFreeThanLargest compares
        // against free space.
        this.largestDevice = Math.max(usedValue, this.largestDevice);
        // A device counts as full once used reaches usable; for example, usable 100 and used 100
        // counts as full.
        if (usableValue <= usedValue) {
            ++fullCount;
        }
    }
    
    boolean hasLessFreeThanLargest() {
        return getFreeSpace() < largestDevice;
    }
    
    public int getDeviceCount() {
        return deviceCount;
    }
    
    public int getNonFullDeviceCount() {
        return deviceCount - fullCount;
    }

    public long getTotalCapacity() {
        return totalCapacity;
    }

    public long getUsableCapacity() {
        return usableCapacity;
    }

    public long getUsedCapacity() {
        return usedCapacity;
    }
    
    /** usable minus used capacity, never negative */
    public long getFreeSpace() {
        // The result is clamped, so usable 90 and used 120 gives 0, not -30.
        return Math.max(0, usableCapacity - usedCapacity);
    }
}
