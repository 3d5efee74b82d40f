package com.peldavik.copy;

import com.peldavik.foundation.Clock;

/** Timer task of the RetryDispatcher: dispatches the queued external copy tasks that are due. */
class RetryTimerTask implements Runnable {
    final RetryDispatcher dispatcher;

    RetryTimerTask(RetryDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        // One clock reading per run decides which queued tasks are due.
        dispatcher.dispatchDueTasks(Clock.currentTimeMillis());
    }
}
