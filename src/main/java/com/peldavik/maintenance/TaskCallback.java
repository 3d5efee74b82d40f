package com.peldavik.maintenance;

/**
 * How a running maintenance task reports its end to whoever started it.
 */
public interface TaskCallback {

    /**
     * The task has ended.
     *
     * @param failure why it failed, or null if it succeeded
     */
    void finish(String failure);

    /** The task gives up here, so that it can be restarted elsewhere (e.g. after a failover). */
    void abandon(String reason);
}
