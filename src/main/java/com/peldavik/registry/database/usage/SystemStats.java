package com.peldavik.registry.database.usage;

import com.peldavik.registry.usage.FileCountStats;

/**
 * The physical space the whole system uses on HDD and SSD devices: the usage of the system
 * entity for the physical disk space quotas. Zero until the first update.
 */
public class SystemStats {

    private volatile FileCountStats stats = new FixedUsage(this, 0L, 0L);

    public FileCountStats getStats() {
        return stats;
    }

    public void update(long hddPhysicalBytes, long ssdPhysicalBytes) {
        // One new object replaces the old one, so readers never see HDD and SSD figures from
        // different updates.
        stats = new FixedUsage(this, hddPhysicalBytes, ssdPhysicalBytes);
    }
}
