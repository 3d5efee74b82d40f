package com.peldavik.data.copy;

/**
 * Periodically answers the start requests of copies that are still running once the initial
 * response delay has passed; copies that end earlier answer with their final status.
 */
class InitialResponseTask implements Runnable {
  private final CopyWorker worker;

  InitialResponseTask(CopyWorker worker) {
    this.worker = worker;
  }

  @Override
  public void run() {
    // The delay is read on every run, so each run uses the setting's current value.
    worker.getCopyJobs().sendPendingResponses(CopyWorker.copyInitialResponseDelay.getInMs());
  }
}
