/*
 * Copies every Task property of a delegate once, at construction, and pairs the copy with a
 * caller-supplied execution context. Later changes to the delegate do not change what schedulers
 * read from this copy.
 */
package com.peldavik.foundation.concurrent;

/**
 * A frozen copy of a task's values taken at construction time.
 */
class SnapshotTask implements Task {

  private final String key;
  private final long priority;
  private final boolean started;
  private final boolean rejected;
  private final boolean finalized;
  private final long deadline;
  private final String description;
  private final double weight;
  /**
   * The context is given by the caller and is not taken from the delegate.
   */
  final ExecutionPolicy context;

  final Task delegate;

  /**
   * Each delegate getter is called once here. For example, a task that is unstarted when
   * snapshotted stays unstarted in this copy even after the delegate is marked started.
   */
  SnapshotTask(Task delegate, ExecutionPolicy context) {
    this.delegate = delegate;
    this.context = context;
    this.key = delegate.getKey();
    this.priority = delegate.getSchedulingPriority();
    this.started = delegate.isStarted();
    this.rejected = delegate.isRejected();
    this.finalized = delegate.isFinal();
    this.deadline = delegate.getSchedulingDeadline();
    this.description = delegate.getDescription();
    this.weight = delegate.getWeight();
  }

  @Override
  public boolean isRejected() {
    return rejected;
  }

  @Override
  public long getSchedulingPriority() {
    return priority;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public boolean isFinal() {
    return finalized;
  }

  @Override
  public double getWeight() {
    return weight;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public long getSchedulingDeadline() {
    return deadline;
  }

  @Override
  public ExecutionPolicy getContext() {
    return context;
  }
}
