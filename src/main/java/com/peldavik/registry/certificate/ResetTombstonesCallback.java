/*
 * Deletes, during a record scan, each volume record whose deleted flag is set. Every removal is
 * issued against the transaction passed in at construction, so the removals become part of the
 * caller's transaction rather than a separate one.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Removes the records of deleted volumes (tombstones) in the caller's transaction.
 */
class ResetTombstonesCallback implements RecordVisitor<DIRDATAMODEL.FilesystemVolume> {
    private final VolumeRegistryService registry;
    private final DIRVOLUMES.ResetTombstonesRequest request;
    private final DatabaseTransaction transaction;

    ResetTombstonesCallback(VolumeRegistryService registry,
                            DIRVOLUMES.ResetTombstonesRequest request,
                            DatabaseTransaction transaction) {
        this.registry = registry;
        this.request = request;
        this.transaction = transaction;
    }

    @Override
    public boolean visit(String uuid, DIRDATAMODEL.FilesystemVolume volume) {
        // Volumes without the flag are left untouched, and the removal uses the uuid key of the
        // visited record.
        if (volume.getDeleted()) {
            registry.volumeStore.removeVolume(uuid, transaction);
        }
        // All records are visited.
        return false;
    }
}
