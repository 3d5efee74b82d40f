package com.peldavik.foundation.logging.sink;

import java.util.TimerTask;

/**
 * Class that flushes the data from a {@link BufferedLogger} to the
 * sink to which it is bound.
 */
class FlushTask extends TimerTask {

    /**
     * Sink that drained messages go to; BufferedLogger passes its own wrapped logger here.
     */
    final LogSink sink;
    final BufferedLogger owner;

    FlushTask(BufferedLogger owner, LogSink sink) {
        this.owner= owner;
        this.sink= sink;
    }

    @Override
    public void run() {
        // Draining happens under the buffer's lock, but writing to the sink happens outside it, so
        // logging threads are not blocked by slow writes.
        owner.getBuffer().flushTo(sink);
    }

}
