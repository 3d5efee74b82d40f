/*
 * Immutable per-replica record of a file's truncate epoch, ecCommitId, ecDirty flag and
 * ungraceful-close flag. Equality and hashing compare only the first three fields.
 */
package com.peldavik.f.scrub;

public class FileMetadataSnapshot {
    public final long truncateEpoch;
    public final long ecCommitId;
    public final boolean ecDirty;
    public final boolean ungracefullyClosed;

    FileMetadataSnapshot(long truncateEpoch, long ecCommitId, boolean ecDirty, boolean ungracefullyClosed) {
        this.truncateEpoch = truncateEpoch;
        this.ecCommitId = ecCommitId;
        this.ecDirty = ecDirty;
        this.ungracefullyClosed = ungracefullyClosed;
    }
    
    /**
     * ungracefullyClosed is left out, so two snapshots that differ only there count as the same; a
     * null other throws NullPointerException.
     */
    public boolean isSameAs(FileMetadataSnapshot other) {
        return this.ecCommitId == other.ecCommitId 
            && this.ecDirty == other.ecDirty
            && this.truncateEpoch == other.truncateEpoch;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof FileMetadataSnapshot) {
            return isSameAs((FileMetadataSnapshot)other);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as isSameAs, so equal snapshots get equal hashes. The int
        // cast keeps the low 32 bits: epoch 5, ecCommitId 1 and ecDirty false give 5, because
        // reversing 1 sets only the top bit.
        return (int)((ecDirty ? -1 : 1) * (truncateEpoch + Long.reverse(ecCommitId)));
    }
}
