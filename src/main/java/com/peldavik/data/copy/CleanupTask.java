package com.peldavik.data.copy;

/**
 * Periodic cleanup of the copy worker: forgets finished copies after a while and cancels copies
 * whose lease ran out.
 */
class CleanupTask implements Runnable {
  private final CopyWorker worker;

  CleanupTask(CopyWorker worker) {
    this.worker = worker;
  }

  @Override
  public void run() {
    worker.getCopyJobs().expireTasks();
  }
}
