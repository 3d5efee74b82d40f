package com.peldavik.foundation.pbrpc.server;

import java.util.TimerTask;

/** Writes the queued request time records of a {@link RequestTraceWriter} to its file. */
class TraceFlushTask extends TimerTask {

    private final RequestTraceWriter writer;

    TraceFlushTask(RequestTraceWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        // Runs on the Timer's thread. An exception thrown here ends that Timer, and with it all
        // its later runs.
        writer.flushQueue();
    }
}
