package com.peldavik.alerts2;

import com.peldavik.foundation.logging.Logging;

// Periodic task that refreshes the registry metrics (devices, services, replica sets).
class TaskId implements Runnable {
  final RegistryMetricsRefresher refresher;

  TaskId(RegistryMetricsRefresher refresher) {
    this.refresher = refresher;
  }

  @Override
  public void run() {
    // Catching Throwable keeps scheduleWithFixedDelay from silently cancelling later runs after
    // one failure.
    try {
      refresher.refreshMetrics();
    } catch (Throwable e) {
      // The failure is only logged; the next scheduled run tries the refresh again.
      Logging.logError(Logging.LEVEL_WARN, this, e, "Refreshing registry metrics failed: %s", e);
    }
  }
}
