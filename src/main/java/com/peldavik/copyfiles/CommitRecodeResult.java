package com.peldavik.copyfiles;

/** Outcome of committing a recoded file. */
public enum CommitRecodeResult {
    /**
     * Reported when the conditional unlink completes without error.
     */
    OK,
    /** The source changed during the recode, so the recoded copy was not committed. */
    TIMESTAMPS_MISMATCH
}
