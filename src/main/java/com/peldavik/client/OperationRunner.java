/*
 * Runs one operation, records in needsRetry whether it asked to be run again, and coordinates
 * completion with a listener that may be attached before or after the run ends. markFinished and
 * setListener are synchronized on the runner. If the listener was set first, run calls
 * onCompleted. If the run finished first, setListener returns true and the caller handles
 * completion itself. Throwables from the operation go to the fatal error handler, and the run is
 * then never marked finished.
 */
package com.peldavik.client;

import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;

class OperationRunner implements Runnable {
  final String describe;
  final Operation operation;
  final Callback request;
  final MaintenanceJniClient owner;

  private boolean finished;

  private CompletionListener listener;
  volatile boolean needsRetry;

  OperationRunner(
      MaintenanceJniClient owner,
      String describe,
      Operation operation,
      Callback request) {
    this.owner = owner;
    this.describe = describe;
    this.operation = operation;
    this.request = request;
  }

  @Override
  public void run() {
    try {
      needsRetry = !operation.execute(request);
      if (markFinished()) {
        listener.onCompleted();
      }
    } catch (Throwable t) {
      FatalErrorHandler.getHandler().uncaughtException(Thread.currentThread(), t);
    }
  }

  synchronized boolean setListener(CompletionListener listener) {
    this.listener = listener;
    return finished;
  }

  private synchronized boolean markFinished() {
    finished = true;
    return listener != null;
  }
}
