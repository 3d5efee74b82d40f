package com.peldavik.b.f.replica;

import java.util.TimerTask;

/**
 * Refreshes the free disk space and the log size metrics of the log directory.
 */
class DiskSpaceMonitorTask extends TimerTask {
    final TransactionLogManager logManager;

    DiskSpaceMonitorTask(TransactionLogManager logManager) {
        this.logManager = logManager;
    }

    /**
     * Runs on the Timer's thread, not on a database queue.
     */
    @Override
    public void run() {
        logManager.updateLogSizes();
    }
}
