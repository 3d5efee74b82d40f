package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.FatalErrorHandler;

/**
 * A context runnable sets a context on the thread that runs the task and resets
 * the context afterwards.
 */
public class ContextRunnable implements Runnable{
  /* ContextExecutorService that owns the thread running the task */
  final ContextExecutorService owner;
  /* user runnable */
  private Runnable task;

  ContextRunnable(ContextExecutorService owner, Runnable task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public void run() {
    // The scope closes before the catch runs, so the handler sees the thread's previous context.
    try (ContextScope scope = ExecutionContext.enterWithPriority(owner.priority)) {
      this.task.run();
    } catch (Throwable t) {
      // Swallows every Throwable after reporting it, so the future returned by submit completes
      // normally.
      FatalErrorHandler.getHandler().uncaughtException(Thread.currentThread(), t);
    }
  }
}
