package com.peldavik.copy;

import com.peldavik.placement.FileTaskState;

/** Successful result of copying one file. */
public class TaskUpdate extends TaskResult {
  private final UpdateType type;
  /** Placement state after a replication factor update, else null. */
  private final FileTaskState replicationFactor;

  public TaskUpdate(UpdateType type) {
    this(type, null);
  }

  public TaskUpdate(UpdateType type, FileTaskState replicationFactor) {
    this.type = type;
    this.replicationFactor = replicationFactor;
  }

  public UpdateType getType() {
    return type;
  }

  public FileTaskState getReplicationFactor() {
    return replicationFactor;
  }

  @Override
  public String toString() {
    return "TaskUpdate(" + type + ")";
  }
}
