/*
 * Visitor for volume records: the first visit sets the caller's one-element flag to true and
 * returns true to end the scan, so the flag tells whether any volume was visited.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Marks the tenant referenced at its first volume and stops there.
 */
class VolumeReferenceFinder implements RecordVisitor<FilesystemVolume> {

    final TenantConfigManager owner;
    /**
     * One-element array, so the caller can read the result after the scan.
     */
    final boolean[] referenced;

    VolumeReferenceFinder(final TenantConfigManager owner, final boolean[] referenced) {
        this.owner = owner;
        this.referenced = referenced;
    }

    @Override
    public boolean visit(final String key, final FilesystemVolume volume) {
        this.referenced[0] = true;
        return true;
    }
}
