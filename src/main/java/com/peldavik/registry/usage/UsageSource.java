package com.peldavik.registry.usage;

/**
 * Source of the usage totals of the whole system.
 */
public interface UsageSource {
    /** The file and byte counters summed over all volumes. */
    FileCountStats getTotals();
}
