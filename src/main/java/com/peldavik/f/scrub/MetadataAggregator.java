/*
 * Merges the file metadata replies of a fixed number of replicas into one FileMetadataSnapshot and
 * hands it to the callback. The constructor sets the count, and each call to recordMetadata or
 * recordSkipped lowers it by one. The call that brings it to zero sends the snapshot built from
 * the merged fields.
 */
package com.peldavik.f.scrub;

import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetFileMetadataResponse;

public class MetadataAggregator {
    /**
     * Sent when the replica set has no devices.
     */
    final static FileMetadataSnapshot EMPTY = new FileMetadataSnapshot(0, 0, false, false);
    
    /**
     * These start at zero and false, so a set whose devices are all skipped yields a snapshot of
     * zeros.
     */
    private long truncateEpoch;
    private boolean ungracefullyClosed;
    private long ecCommitId;
    private boolean ecDirty;
    
    /**
     * The snapshot goes out only when this reaches zero, so each counted device must be recorded
     * or skipped exactly once.
     */
    private int pendingCount;
    private final Callback cb;
    
    /**
     * Merges metadata across replicas: the highest truncate epoch wins, unclean close is ORed, and
     * ecDirty follows the newest commit id.
     */
    MetadataAggregator(int length, Callback cb) {
        this.cb = cb;
        this.pendingCount = length;
        
        // With no devices, cb fires here, before any reply can arrive.
        if (pendingCount == 0) {
            cb.onSuccess(EMPTY);
        }
    }
    
    void recordMetadata(RpcControl response) {
        assert pendingCount > 0;
        try {
            // If this throws, the error is only logged and the replica adds nothing, but the
            // finally block still counts it.
            STORAGESERVICEMANAGEMENT.GetFileMetadataResponse meta = (STORAGESERVICEMANAGEMENT.GetFileMetadataResponse) response.getResponse();
            this.truncateEpoch = Math.max(this.truncateEpoch, meta.getTruncateEpoch());
            this.ungracefullyClosed |= meta.getUngracefullyClosed();
            // A newer commit replaces the dirty flag. Example: commit 5 clean, then commit 7
            // dirty, gives 7 dirty.
            if (this.ecCommitId < meta.getEcCommitId()) {
                this.ecCommitId = meta.getEcCommitId();
                this.ecDirty = meta.getEcDirty();
            }
            else if (this.ecCommitId == meta.getEcCommitId()) {
                // For the same commit id, the result is dirty if any replica is dirty. Example:
                // two replicas at commit 7, one clean and one dirty, give 7 dirty.
                this.ecDirty |= meta.getEcDirty();
            }
        } catch (Throwable ex) {
            Logging.logError(Logging.LEVEL_DEBUG, this, ex);
        }
        finally {
            if (--pendingCount == 0) {
                cb.onSuccess(new FileMetadataSnapshot(this.truncateEpoch, this.ecCommitId, this.ecDirty, this.ungracefullyClosed));
            }
        }
    }

    void recordSkipped() {
        if (--pendingCount == 0) {
            cb.onSuccess(new FileMetadataSnapshot(this.truncateEpoch, this.ecCommitId, this.ecDirty, this.ungracefullyClosed));
        }
    }
}
