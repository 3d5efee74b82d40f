/*
 * Gathers volumes during a record traversal: each visit appends the visited volume to the list the
 * caller supplied, and the caller reads that list once the traversal ends.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

class FilesystemVolumeCollector implements RecordVisitor<FilesystemVolume> {

    final List<FilesystemVolume> volumes;
    final VolumeDatabase registry;

    FilesystemVolumeCollector(final VolumeDatabase registry, final List<FilesystemVolume> volumes) {
        this.registry = registry;
        this.volumes = volumes;
    }

    @Override
    public boolean visit(final String key, final FilesystemVolume r) {
        // No filtering happens here, so whatever the traversal delivers, deleted volumes included,
        // is appended.
        this.volumes.add(r);
        return false;
    }
}
