package com.peldavik.foundation.concurrent;

/**
 * Capabilities of a task that may be used in scheduling decisions.
 */

public interface Task {

  /**
   * Negative sentinel; real deadlines are expected to be non-negative.
   */
  static final long NO_DEADLINE = -1;

  /**
   * Key of the queue this task belongs to.
   */
  String getKey();

  /**
   * Priority of this task.
   */
  long getSchedulingPriority();

  /**
   * Indicates that the task has been started.
   */
  boolean isStarted();

  /**
   * Indicates that the task has been rejected.
   */
  boolean isRejected();

  /**
   * A short human readable description, used in task queue metrics.
   */
  default String getDescription() {
    return "";
  }

  /**
   * Deadline of this task, {@link #NO_DEADLINE} if there is none.
   */
  default long getSchedulingDeadline() {
    return NO_DEADLINE;
  }

  default double getWeight() {
    return 1.0;
  }

  /**
   * Returns true when this is a final task.
   */
  default boolean isFinal() {
    return false;
  }

  /**
   * The execution context of the task.
   */
  default ExecutionPolicy getContext() {
    // Each call builds a policy through ExecutionPolicy.deferred(); the three flags below are all
    // derived from it.
    return ExecutionPolicy.deferred();
  }

  default boolean isSystem() {
    // System, background and urgent map to exclusive, plain and shared contexts of the execution
    // policy.
    return getContext().isExclusive();
  }

  default boolean isBackground() {
    return getContext().isPlain();
  }

  default boolean isUrgent() {
    return getContext().isShared();
  }

  /**
   * Returns a view of this task with a different execution context.
   */
  default Task withContext(ExecutionPolicy context) {
    assert context != null;
    // The view reads its values live from the delegate, so later changes to the delegate show
    // through.
    return new ContextualTask(this /* delegate */, context);
  }

  /**
   * Returns a copy of this task's current values with a different execution
   * context.
   *
   * @param context the given context where the new task will run.
   */
  default Task snapshot(ExecutionPolicy context) {
    assert context != null;
    // Unlike withContext, values are copied now and later changes to the delegate are not seen.
    return new SnapshotTask(this /* delegate */, context);
  }
}
