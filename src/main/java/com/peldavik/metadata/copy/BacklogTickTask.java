package com.peldavik.metadata.copy;

import com.peldavik.foundation.FatalErrorHandler;

/**
 * The periodic tick of the copy scheduler: starts backlog jobs on copy worker services that have
 * free slots again.
 */
class BacklogTickTask implements Runnable {
    private final CopyScheduler scheduler;

    BacklogTickTask(CopyScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        try {
            // Anything thrown goes to the fatal error handler and does not leave this task.
            scheduler.dispatchBacklog();
        } catch (Throwable t) {
            FatalErrorHandler.handle(t);
        }
    }
}
