/*
 * Immutable step record: a description and the System.nanoTime() reading that ResetTimeline takes
 * when recording it.
 */
package com.peldavik.db.task;

class TimelineStep {
    public final String description;
    public final long timestampNanos;

    public TimelineStep(String description, long timestampNanos) {
        super();
        this.description = description;
        this.timestampNanos = timestampNanos;
    }
}
