/*
 * Fixed tally of total, succeeded and errored items, with a negative error count raised to zero.
 */
package com.peldavik.maintenance.progress;

class ProgressCounts {
    public final long total;
    public final long succeeded;
    public final long errors;

    public ProgressCounts(long total, long succeeded, long errors) {
        this.total = total;
        this.succeeded = succeeded;
        this.errors = Math.max(0, errors);
    }
}
