/*
 * Carries a stripe's combined scrub outcome from ReplicaScrubTask to SegmentScrubTask, which reads
 * the stripe through the owning task.
 */
package com.peldavik.f.scrub2;

import com.peldavik.maintenance.FileStripe;
import com.peldavik.f.scrub.FileMetadataSnapshot;

class StripeScrubResult
{
    final ReplicaScrubTask owner;
    ScrubOutcome  readState, writeState;
    long                             size;
    FileMetadataSnapshot truncateInfo;
    boolean failed, violated;

    StripeScrubResult(ReplicaScrubTask owner) {
        this.owner = owner;
        this.readState = ScrubOutcome.OK;
        this.writeState = ScrubOutcome.OK;
    }

    FileStripe getStripe() { return owner.stripe; }

    /**
     * A stripe needs repair if its run failed or either state is unhealthy; SegmentScrubTask may
     * then list it as stale.
     */
    boolean needsRepair() { return failed ||  !ScrubOutcome.isHealthy(readState) || !ScrubOutcome.isHealthy(writeState); }

    FileMetadataSnapshot getTruncateInfo() { return truncateInfo; }

    /**
     * Without truncate info the epoch is 0, so such a stripe never displaces a positive epoch.
     */
    long getTruncateEpoch() { return truncateInfo == null ? 0 : truncateInfo.truncateEpoch; }

    long getSize() { return size; }

    ScrubOutcome getReadState() { return readState; }

    ScrubOutcome getWriteState() { return writeState; }

    /** If true then a scrub run on the replica failed somehow. */
    boolean isFailed() { return failed; }

    boolean isViolated() { return violated; }
}
