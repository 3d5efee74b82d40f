package com.peldavik.f.deletion;

/** The phases a {@link VolumeDeletionTask} runs through, in this order. */
enum DeletionPhase {
    /**
     * Declared in run order, so the ordinal order is the run order.
     */
    INITIALIZED,
    DISCONNECTING_MIRRORED_VOLUME_IF_ANY,
    DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION,
    DELETING_FILES,
    FINISHED
}
