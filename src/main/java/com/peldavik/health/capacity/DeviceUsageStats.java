/*
 * Extends the shared capacity counters with the lowest and highest per-device ratio of used bytes
 * to capacity. It renders all of these as one summary line of byte sizes and percentages.
 */
package com.peldavik.health.capacity;

import static com.peldavik.util.UnitFormatter.formatDecimalBytes;
import static java.lang.String.format;

/**
 * Thread unsafe accumulator for device capacity
 */
public class DeviceUsageStats extends UsageStats
{
    static final DeviceUsageStats EMPTY = new DeviceUsageStats();
    /**
     * These start values let the first added ratio replace both bounds; with no devices the
     * summary reads min usage 100% and max usage 0%.
     */
    public float minUsage = 1;
    public float maxUsage = 0;
    
    DeviceUsageStats() 
    {
    }
    
    @Override
    void addDevice(long capacity, long usableValue, long usedValue) {
        super.addDevice(capacity, usableValue, usedValue);
        float ratio = (float) usedValue / capacity;
        maxUsage = Math.max(ratio, maxUsage);
        minUsage = Math.min(ratio, minUsage);
    }
    
    @Override
    public String toString()
    {
        // The int casts truncate the percentages; for EMPTY the used share is 0/0, which is NaN as
        // a double and casts to 0.
        return format("%d devices, %s capacity (%s usable), %s (%d%%) used, "
                + "min usage %d%%, max usage %d%%, largest device %s", 
                deviceCount, 
                formatDecimalBytes(totalCapacity),
                formatDecimalBytes(usableCapacity),
                formatDecimalBytes(usedCapacity), 
                (int) (100 * (double) usedCapacity / totalCapacity),
                (int) (100.0 * minUsage), 
                (int) (100.0 * maxUsage), 
                formatDecimalBytes(largestDevice));
    }    
}
