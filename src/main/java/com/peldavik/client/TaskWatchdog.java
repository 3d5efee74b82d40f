package com.peldavik.client;

import java.util.concurrent.Future;

/**
 * Follows one submitted OperationRunner: once it has run, its future is released from the
 * client, and an operation that asked to be retried (EAGAIN) is submitted again.
 */
class TaskWatchdog implements CompletionListener {

  private final MaintenanceJniClient owner;
  private final OperationRunner runner;
  private final Future taskFuture;

  TaskWatchdog(MaintenanceJniClient owner, OperationRunner runner, Future taskFuture) {
    this.owner = owner;
    this.runner = runner;
    this.taskFuture = taskFuture;
  }

  /** Starts watching; a runner that has already finished is handled right here. */
  void start() {
    // True means the runner finished before the listener was set, so completion is handled here
    // rather than by the runner.
    if (runner.setListener(this)) {
      onCompleted();
    }
  }

  @Override
  public void onCompleted() {
    // The finished future is released before any retry is submitted.
    owner.releaseTaskCompleted(runner.describe, taskFuture);
    if (runner.needsRetry) {
      owner.runTask(runner.describe, runner.operation, runner.request);
    }
  }
}
