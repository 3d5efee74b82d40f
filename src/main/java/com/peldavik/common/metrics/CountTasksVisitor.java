package com.peldavik.common.metrics;

/** Gathers the task counts of a scheduler's queues; reset() starts a new count. */
public interface CountTasksVisitor {
  /**
   * Drops the counts gathered so far, before the queues are visited again.
   */
  void reset();
}
