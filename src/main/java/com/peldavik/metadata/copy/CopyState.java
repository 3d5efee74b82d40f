package com.peldavik.metadata.copy;

/**
 * What a copy worker's result means for the job: finished, still running, or to be started again.
 */
enum CopyState {
    /**
     * RETRY means the job is submitted again, not that it is finished.
     */
    DONE,
    IN_PROGRESS,
    RETRY
}
