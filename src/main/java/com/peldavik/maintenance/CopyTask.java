package com.peldavik.maintenance;

import com.peldavik.statusserver.StatusProvider;

/**
 * The runner of one maintenance task; the status page shows its statistics.
 */
public interface CopyTask {

    /** Starts the task; it reports its end to the callback. */
    void start(TaskCallback callback);

    /**
     * Stops the task; called with the callback given to {@link #start}, which is told when the task
     * has stopped. Tasks with nothing to stop report that at once.
     */
    default void cancel(TaskCallback callback) {
        // Reports the end at once with no failure; a run that was stopping then records CANCELED.
        callback.finish(null);
    }

    /**
     * Statistics of the task as HTML; {@code verbose} selects the detailed form.
     */
    String describe(boolean verbose);

    /** Status rows of the task's own parts, or null if it has none. */
    default StatusProvider getStatus() {
        // Null means the status page shows no extra rows for this task.
        return null;
    }

    /**
     * Releases what the task holds once it has ended. Tasks holding nothing keep this default.
     */
    default void close() {
    }
}
