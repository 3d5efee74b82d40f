/*
 * Adapts a Runnable and a callback into an AbstractRpcTask whose scheduling properties are read
 * from the TaskBuilder that built it.
 */
package com.peldavik.foundation.concurrent;

/**
 * A task whose properties are read from its task builder.
 */
class BuiltTask extends AbstractRpcTask {

  final Runnable task;
  /**
   * Values are not copied. Each getter reads the builder's current field, so builder changes made
   * after build show up in this task.
   */
  final TaskBuilder builder;

  BuiltTask(TaskBuilder builder, Callback callback, Runnable task) {
    super(callback);
    this.builder = builder;
    this.task = task;
  }

  @Override
  public void run() {
    task.run();
  }

  @Override
  public String getKey() {
    return builder.key;
  }

  @Override
  public long getSchedulingPriority() {
    // The builder's int priority widens to long here.
    return builder.priority;
  }

  @Override
  public boolean isStarted() {
    return builder.started;
  }

  @Override
  public boolean isRejected() {
    return builder.rejected;
  }

  @Override
  public boolean isFinal() {
    return builder.finalized;
  }

  @Override
  public String getDescription() {
    return builder.description;
  }

  @Override
  public long getSchedulingDeadline() {
    return builder.deadline;
  }

  @Override
  public double getWeight() {
    return builder.weight;
  }

  @Override
  public ExecutionPolicy getContext() {
    return builder.context;
  }
}
