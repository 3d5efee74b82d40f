/*
 * Runnable adapter that performs one locked SMART monitoring pass on each scheduled run.
 */
package com.peldavik.health;

class SmartMonitorTask implements Runnable {
  final SmartMonitor monitor;

  SmartMonitorTask(SmartMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    monitor.acquireLockAndMonitor();
  }
}
