/*
 * Wraps one job's start request as a Runnable: run hands source and target to the job's queue
 * entry, and the outcome goes to a CopyStartResponseHandler that receives this whole task.
 */
package com.peldavik.metadata.copy;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Runnable that updates the job's queue entry with source and target; CopyStartResponseHandler
 * receives the outcome.
 */
class CopyStartTask implements Runnable {
  final CopyScheduler manager;
  final CopyworkerJob copyTask;
  final ByteString source;
  final ByteString target;
  final Callback callback;
  final boolean force;

  CopyStartTask(CopyScheduler manager, CopyworkerJob copyTask, ByteString source, ByteString target,
                       Callback callback, boolean force) {
    this.manager = manager;
    this.copyTask = copyTask;
    this.source = source;
    this.target = target;
    this.callback = callback;

    this.force = force;
  }

  @Override
  public void run() {
    // A new handler is built on each run, bound to this task.
    copyTask.getQueueEntry().resolveExternalLocation(
        source, target, new CopyStartResponseHandler(this));
  }
}
