package com.peldavik.foundation.scheduler;

/** Keeps the tasks of a scheduler; a task reports its end to it. */
public interface TaskRegistry {

    /** The task ended (ran, or was finished in its place); its callback is answered once. */
    void complete(PrioritizedTask task);

    /** The task was cancelled; no callback is answered. */
    void cancel(PrioritizedTask task);
}
