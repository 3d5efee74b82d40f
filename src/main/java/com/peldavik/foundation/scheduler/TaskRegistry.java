package com.peldavik.foundation.scheduler;

/** Keeps the tasks of a scheduler; a task reports its end to it. */
public interface TaskRegistry {

    /** A waiting (blocked or ready) task is ended in place of running; its callback is answered once. */
    void complete(PrioritizedTask task);

    /** A running task ended (ran, or was given up); no callback is answered. */
    void cancel(PrioritizedTask task);
}
