/*
 * Feeds each device record that the registry visits into the cache being built, passing it to
 * upsertDevice with a null log position instead of a version, and returns false from every visit.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Loads the stored device records into a cache being built.
 */
class DeviceRecordLoader implements RecordVisitor<StorageDevice> {
    private final SystemStateFactory factory;
    private final SystemStateCache cache;

    DeviceRecordLoader(SystemStateFactory factory, SystemStateCache cache) {
        this.factory = factory;
        this.cache = cache;
    }

    @Override
    public boolean visit(String key, StorageDevice device) {
        cache.upsertDevice(null, device);
        return false;
    }
}
