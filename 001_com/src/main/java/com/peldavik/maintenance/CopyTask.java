package com.peldavik.maintenance;

/**
 * The runner of one maintenance task; the status page shows its statistics.
 */
public interface CopyTask {

    /** Starts the task; it reports its end to the callback. */
    void start(TaskCallback callback);

    /**
     * Statistics of the task as HTML; {@code verbose} selects the detailed form.
     */
    String describe(boolean verbose);

    /**
     * Releases what the task holds once it has ended. Tasks holding nothing keep this default.
     */
    default void close() {
    }
}
