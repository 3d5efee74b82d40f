/*
 * Runs a task and passes any Throwable it raises, errors included, to the given handler along with
 * the running thread, so nothing propagates out of run.
 */
package com.peldavik.foundation.concurrent;

import java.lang.Thread.UncaughtExceptionHandler;

class ExceptionHandlingRunnable implements Runnable {
  final Runnable task;
  final UncaughtExceptionHandler handler;

  ExceptionHandlingRunnable(Runnable task, UncaughtExceptionHandler handler) {
    this.task = task;
    this.handler = handler;
  }

  @Override
  public void run() {
    try {
      task.run();
    } catch (Throwable t) {
      handler.uncaughtException(Thread.currentThread(), t);
    }
  }
}
