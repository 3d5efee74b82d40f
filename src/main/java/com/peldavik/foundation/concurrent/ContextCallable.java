/*
 * Wraps a caller's Callable so it runs under an ExecutionContext carrying the owning
 * ContextExecutorService's priority, and restores the thread's previous context when the call
 * returns or throws.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.Callable;

public class ContextCallable implements java.util.concurrent.Callable {
  /* ContextExecutorService that owns the thread running the task */
  final ContextExecutorService owner;
  /* user callable */
  private Callable task;

  ContextCallable(ContextExecutorService owner, Callable task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public Object call() throws Exception {
    try (ContextScope scope = ExecutionContext.enterWithPriority(owner.priority)) {
      return task.call();
    }
  }
}
