package com.peldavik.registry.database.accounting;

import com.google.common.base.Function;
import com.peldavik.registry.usage.FileCountStats;

import java.util.Map;

/** The usage of a global quota entry (it carries its identifier). */
class VolumeFunction implements Function<Map.Entry<?, FileCountStats>, FileCountStats> {
    /**
     * Only the usage is passed on; the entry's key is dropped.
     */
    @Override
    public FileCountStats apply(Map.Entry<?, FileCountStats> entry) {
        return entry.getValue();
    }
}
