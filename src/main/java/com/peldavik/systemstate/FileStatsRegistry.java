package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.registry.usage.FileCountStats;

import java.util.Map;

/**
 * File and byte counters per volume and per device, as the usage accounting keeps them.
 */
public interface FileStatsRegistry {
    /** The totals of a volume, or null if none are recorded. */
    FileCountStats getTotalsOf(ByteString volumeId);

    /** The totals recorded under a numeric id (a device), or null if none are recorded. */
    FileCountStats getTotalsById(long id);

    /** The usage of a volume per failure domain, or null if none is recorded. */
    Map<FailureDomain, FileCountStats> getFailureDomainUsage(ByteString volumeId);

    /** The number of files of a volume that still need a catch-up. */
    long getUsageBytes(ByteString volumeId);
}
