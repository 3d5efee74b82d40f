package com.peldavik.registry.database.accounting;

import com.google.common.base.Function;
import com.peldavik.registry.database.usage.VolumeUsageCache;

import java.util.Map;

/** The usage cache of a volume cache entry (it knows its tenant). */
class TenantFunction implements Function<Map.Entry<?, VolumeUsageCache>, VolumeUsageCache> {
    @Override
    public VolumeUsageCache apply(Map.Entry<?, VolumeUsageCache> entry) {
        // The key is ignored; the entry's value is returned as it is.
        return entry.getValue();
    }
}
