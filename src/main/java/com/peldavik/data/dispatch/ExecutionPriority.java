package com.peldavik.data.dispatch;

import com.peldavik.foundation.concurrent.ExecutionContext;

/**
 * Priority of the ObjectLoader
 */
public enum ExecutionPriority implements Comparable<ExecutionPriority> {
    /**
     * Background work runs with negative execution context priorities, so it yields to default
     * work both when reading remotely and writing locally.
     */
    BACKGROUND(-2, -1),

    DEFAULT(0, 1);

    private final int minShare;
    private final int maxShare;

    ExecutionPriority(int minShare, int maxShare) {
        this.minShare = minShare;
        this.maxShare = maxShare;
    }

    /**
     * @return the execution context priority used while reading from a remote device.
     */
    int getMinShare() { return minShare; }

    /**
     * @return the execution context priority used while writing to the local device.
     */
    int getMaxShare() { return maxShare; }

    /**
     * Any negative context priority maps to BACKGROUND; zero and positive map to DEFAULT.
     */
    public static ExecutionPriority fromExecutionContext() {
        return ExecutionContext.currentPriority() < 0 ? BACKGROUND : DEFAULT;
    }
}
