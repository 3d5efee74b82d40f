package com.peldavik.foundation.concurrent;

/**
 * Factory to build up a new RPC task.
 */
public class TaskBuilder {

  private static final String DEFAULT_KEY = "unknown";
  private static final double DEFAULT_WEIGHT = 1.0;
  String key;
  int priority;
  boolean started;
  boolean rejected;
  boolean finalized;
  long deadline;
  /**
   * The description defaults to "unknown" while the key defaults to null.
   */
  String description = DEFAULT_KEY;
  double weight;
  ExecutionPolicy context;
  boolean background;

  public TaskBuilder() {
    deadline = Task.NO_DEADLINE;
    weight = DEFAULT_WEIGHT;
  }

  /**
   * Sets the queue key.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Sets the priority; a non-zero priority must not be combined with a
   * rejected task.
   */
  public void setPriority(int priority) {
    // A rejected task must keep priority 0.
    assert (priority == 0) || !rejected;
    this.priority = priority;
    // Setting any priority, including 0, switches the context to bounded (deferred for background work).
    this.context = background ? ExecutionPolicy.deferred() : ExecutionPolicy.bounded();
  }

  /**
   * Marks the task as background work, which the scheduler runs behind client requests.
   */
  public void markBackgroundTask() {
    background = true;
    context = ExecutionPolicy.deferred();
  }

  /**
   * Marks the task as started; it must not be rejected.
   */
  public void markStarted() {
    assert (!rejected);
    started = true;
  }

  /**
   * Marks the task as rejected; it must not have any priority and must not be
   * final.
   */
  public void markRejected() {
    assert (priority == 0);
    assert !finalized;
    rejected = true;
    // Rejection overrides the context with immediate, replacing an earlier bounded setting.
    context = ExecutionPolicy.immediate();
  }

  /**
   * Marks the task as final; it must not be rejected.
   */
  public void markFinal() {
    assert !rejected;
    finalized = true;
  }

  /**
   * Short human-readable description.
   */
  public void setDescription(String description) {
    assert (description != null);
    this.description = description;
  }

  /**
   * Deadline of the task.
   */
  public void setDeadline(long deadline) {
    this.deadline = deadline;
  }

  /**
   * How many units of work this task is responsible for.
   */
  public void setWeight(double weight) {
    this.weight = weight;
  }

  /** Builds a task with the configured context. */
  public AbstractRpcTask build(Runnable runnable, Callback callback) {
    // The context is set only by setPriority or markRejected, so one of them must be called before
    // build.
    assert context != null;
    // The built task reads from this builder live, so changing the builder afterwards changes the
    // task.
    return new BuiltTask(this /* builder */, callback, runnable);
  }
}
