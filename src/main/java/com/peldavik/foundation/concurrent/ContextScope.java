package com.peldavik.foundation.concurrent;

/**
 * Handle that restores the previous execution context of the thread on close, can be combined with
 * try with resources.
 */
public class ContextScope implements AutoCloseable {
  /**
   * May be null, in which case close leaves the thread with no context.
   */
  private ExecutionContext previous;

  ContextScope(ExecutionContext previous) {
    this.previous = previous;
  }

  @Override
  public void close() {
    // Restores unconditionally, so scopes must be closed in reverse order of opening.
    ExecutionContext.current.set(previous);
  }
}
