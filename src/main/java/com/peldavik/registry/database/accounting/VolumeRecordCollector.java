package com.peldavik.registry.database.accounting;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.UuidRecord;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

/**
 * Collects volumes that are not deleted; returning false keeps the iteration going. A record
 * without a volume is skipped.
 */
class VolumeRecordCollector implements RecordVisitor<UuidRecord>
{
    final List<FilesystemVolume> volumes;
    final VolumeDatabase registry;

    VolumeRecordCollector(final VolumeDatabase registry, final List<FilesystemVolume> volumes) {
        this.registry = registry;
        this.volumes = volumes;
    }

    /**
     * Returns false so the iteration goes on to the next record.
     */
    @Override
    public boolean visit(final String key, final UuidRecord r) {
        if (r.hasVolume() && !r.getVolume().getDeleted()) {
            this.volumes.add(r.getVolume());
        }
        return false;
    }
}
