/*
 * Immutable EC state made of a commit id, a dirty flag, per-object commit ids, an
 * ungracefully-closed flag and a regenerate-truncate-zero flag. It can be built from one of three
 * proto forms or from raw values. toProtoBuilder turns it back into an EcState builder.
 */
package com.peldavik.data;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.Storage;

import java.util.List;

public class EcMetadata {

    private final long commitId;
    private final boolean dirty;
    private final Iterable objectCommitIds;
    private final boolean ungracefullyClosed;
    private final boolean regenerateTruncateZero;

    public EcMetadata(STORAGESERVICE.EcState ecState) {
        // Built from an EcState, regenerateTruncateZero is always false, whatever the proto holds.
        this(ecState.getCommitId(), ecState.getDirty(), ecState.getObjectCommitIdsList(), ecState.getUngracefullyClosed(), false);
    }

    public EcMetadata(STORAGESERVICEREPLICATION.ReplicatedEcState replicatedEcState) {
        // The replicated form carries no object commit ids (null), and its allow-repair-only flag
        // is stored as ungracefullyClosed, so isUngracefullyClosed reports that flag for these
        // instances.
        this(replicatedEcState.getCommitId(), replicatedEcState.getDirty(), null, replicatedEcState.getAllowRepairOnly(), false );
    }

    public EcMetadata(Storage.EcMetadata ecMetaData, List objectCommitIds, boolean ungracefullyClosed, boolean regenerateTruncateZero) {
        this(ecMetaData.getCommitId(), ecMetaData.getDirty(), objectCommitIds, ungracefullyClosed, regenerateTruncateZero);
    }

    public EcMetadata(long commitId, boolean dirty, Iterable objectCommitIds, boolean ungracefullyClosed, boolean regenerateTruncateZero) {
        this.commitId = commitId;
        this.dirty = dirty;
        // The iterable is kept by reference and may be null, and getObjectCommitIds returns that
        // same reference.
        this.objectCommitIds = objectCommitIds;
        this.ungracefullyClosed = ungracefullyClosed;
        this.regenerateTruncateZero = regenerateTruncateZero;
    }

    public STORAGESERVICE.EcState.Builder toProtoBuilder() {
        final STORAGESERVICE.EcState.Builder builder = STORAGESERVICE.EcState
                .newBuilder()
                .setCommitId(commitId)
                .setDirty(dirty)
                .setUngracefullyClosed(ungracefullyClosed)
                .setRegenerateTruncateZero(regenerateTruncateZero);

        // A null iterable leaves the repeated field empty, so an instance built from the
        // replicated state serializes with no object commit ids.
        if (objectCommitIds != null) {
            builder.addAllObjectCommitIds(objectCommitIds);
        }
        return builder;
    }

    public long getCommitId() {
        return commitId;
    }
    
    public boolean isDirty() {
        return dirty;
    }

    public boolean isUngracefullyClosed() {
        return ungracefullyClosed;
    }

    public boolean isRegenerateTruncateZero() {
        return regenerateTruncateZero;
    }

    public Iterable getObjectCommitIds() {
        return objectCommitIds;
    }
}
