package com.peldavik.f.scrub2;

/**
 * Result of a {@link ChecksumScrubTask}.
 */
class ReplicaScrubResult
{
    /**
     * The stripe index is read through the task, so it is the start index that task checked.
     */
    final ChecksumScrubTask owner;
    ScrubOutcome repairState;
    boolean failed, violated, incomplete;
    /**
     * version holds the total byte count from the fetch, used by the caller for progress.
     */
    long      size, version;

    ReplicaScrubResult(ChecksumScrubTask owner) {
        this.owner = owner;
        repairState = ScrubOutcome.OK;
    }

    int getStripeIndex() { return owner.stripeIndex; }

    /** The size in bytes, or -1 if it could not be determined. */
    long getSize() { return size; }

    long getVersion() { return version; }

    ScrubOutcome getRepairState() { return repairState; }

    boolean isIncomplete() { return incomplete; }

    /** If true then a scrub run on the stripe failed somehow */
    boolean isFailed() { return failed; }

    boolean isViolated() { return violated; }
}
