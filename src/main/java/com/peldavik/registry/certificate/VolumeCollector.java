/*
 * Collects volume records visited in the registry database into a caller-supplied list, converting
 * each one through VolumeRegistryService.toRegisteredVolume.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

class VolumeCollector implements RecordVisitor<DIRDATAMODEL.FilesystemVolume> {
    final VolumeRegistryService registry;
    /**
     * The caller's own list, filled in place, since the constructor stores the reference.
     */
    final List volumes;

    VolumeCollector(VolumeRegistryService registry, List volumes) {
        this.registry = registry;
        this.volumes = volumes;
    }

    public boolean addVolume(
            String uuid,
            DIRDATAMODEL.FilesystemVolume entry)
    {
        volumes.add(registry.toRegisteredVolume(entry));
        // Returns false for every record.
        return false;
    }

    @Override
    public boolean visit(
            String uuid,
            DIRDATAMODEL.FilesystemVolume entry)
    {
        return addVolume(uuid, entry);
    }
}
