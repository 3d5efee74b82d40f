package com.peldavik.copy;

/** Successful result of copying one file. */
public class TaskUpdate extends TaskResult {
  private final UpdateType type;
  /** The placement state (placement.FileTaskState) after a replication factor update, else null. */
  private final Object result;

  public TaskUpdate(UpdateType type) {
    // No placement state: used for every update except a replication factor update.
    this(type, null);
  }

  public TaskUpdate(UpdateType type, Object result) {
    this.type = type;
    this.result = result;
  }

  public UpdateType getType() {
    return type;
  }

  public Object getResult() {
    return result;
  }

  @Override
  public String toString() {
    return "TaskUpdate(" + type + ")";
  }
}
