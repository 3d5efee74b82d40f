package com.peldavik.database2;

/**
 * Rebuilds a reset database from its checkpoint and log; a failed attempt is retried through the
 * reset callback.
 */
class ResetTask implements Runnable {
  final ResetDatabaseCallback resetCallback;

  ResetTask(ResetDatabaseCallback resetCallback) {
    this.resetCallback = resetCallback;
  }

  @Override
  public void run() {
    // Each attempt gets a fresh retry callback wrapping this task, so a failure can run it again.
    resetCallback.owner.initializeInternal(new ResetRetryCallback(this));
  }
}
