/*
 * Each call to run invokes VolumeMetricsUpdater.updateMetrics once and logs any failure as a
 * warning.
 */
package com.peldavik.alerts2;

import com.peldavik.foundation.logging.Logging;

// Periodic task that updates the metrics derived from volume information.
class VolumeMetricsUpdateTask implements Runnable {
  final VolumeMetricsUpdater updater;

  VolumeMetricsUpdateTask(VolumeMetricsUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    try {
      updater.updateMetrics();
    } catch (Throwable e) {
      Logging.logError(Logging.LEVEL_WARN, this, e,
          "Updating volume information failed: %s", e);
    }
  }
}
