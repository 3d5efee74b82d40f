package com.peldavik.maintenance.rpc;

/** A file (or entry) a {@link FileProcessingPool} hands to its task for processing. */
public interface CorrectionEvent {

    /** @return the key the pool orders the files in progress by, and marks them finished with */
    Comparable getSortKey();
}
