package com.peldavik.foundation.pbrpc.ping;

/** Work queued for the {@link PingAvailabilityMonitor} thread. */
interface MonitorTask {
    /**
     * Runs on the monitor thread, not on the UDP receiver thread.
     */
    void execute();
}
