/*
 * Wraps a task to replace its execution context while forwarding every other property live to the
 * delegate. SnapshotTask, by contrast, freezes those values.
 */
package com.peldavik.foundation.concurrent;

/** Overridable context for a given delegate. */
class ContextualTask implements Task {

  final ExecutionPolicy context;
  final Task delegate;

  ContextualTask(Task delegate, ExecutionPolicy context) {
    this.delegate = delegate;
    this.context = context;
  }

  @Override
  public boolean isRejected() {
    return delegate.isRejected();
  }

  @Override
  public long getSchedulingPriority() {
    return delegate.getSchedulingPriority();
  }

  @Override
  public String getKey() {
    return delegate.getKey();
  }

  @Override
  public boolean isStarted() {
    return delegate.isStarted();
  }

  @Override
  public boolean isFinal() {
    return delegate.isFinal();
  }

  @Override
  public double getWeight() {
    return delegate.getWeight();
  }

  @Override
  public String getDescription() {
    return delegate.getDescription();
  }

  @Override
  public long getSchedulingDeadline() {
    return delegate.getSchedulingDeadline();
  }

  @Override
  public ExecutionPolicy getContext() {
    // Only the context comes from this wrapper, and the delegate's own context is ignored.
    return context;
  }
}
