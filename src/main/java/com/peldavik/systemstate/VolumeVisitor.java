package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.stores.VolumeLoad;

/**
 * Loads the stored volume records into a cache being built, and hands each to the volume load
 * that accounts them for the quotas.
 */
class VolumeVisitor implements RecordVisitor<FilesystemVolume> {
    private final SystemStateFactory factory;
    private final SystemStateCache cache;
    private final VolumeLoad reader;

    VolumeVisitor(SystemStateFactory factory, SystemStateCache cache, VolumeLoad reader) {
        this.factory = factory;
        this.cache = cache;
        this.reader = reader;
    }

    @Override
    public boolean visit(String key, FilesystemVolume volume) {
        // Each stored volume goes into the cache first, then into the quota accounting.
        cache.upsertVolume(null, volume);
        reader.addVolume(volume);
        // Every record gets the same answer; no single volume ends the walk.
        return false;
    }
}
