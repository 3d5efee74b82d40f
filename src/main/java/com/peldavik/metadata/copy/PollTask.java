package com.peldavik.metadata.copy;

import com.peldavik.foundation.FatalErrorHandler;

/**
 * The periodic poll of the copy workers for the state of their jobs; afterwards jobs whose worker
 * went silent are put into retry and jobs whose retry is due are submitted again.
 */
class PollTask implements Runnable {
    private final CopyDispatcher dispatcher;

    PollTask(CopyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        try {
            // The workers are polled only when some job is confirmed, but expired jobs are
            // requeued on every tick.
            if (dispatcher.hasPollableJobs()) {
                dispatcher.poller.pollCopyStatus();
            }
            dispatcher.requeueExpiredJobs();
        } catch (Throwable t) {
            // Anything thrown goes to the fatal error handler and does not leave this task.
            FatalErrorHandler.handle(t);
        }
    }
}
