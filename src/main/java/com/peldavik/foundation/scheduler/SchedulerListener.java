package com.peldavik.foundation.scheduler;

import com.peldavik.metrics.MetricTimer;

/**
 * Told by the scheduler when a task is scheduled: the returned timer runs until the task starts
 * (the time it waited in its queue).
 */
public interface SchedulerListener {

  /**
   * @return a started timer for a task of the given priority.
   */
  MetricTimer startTimer(int priority);
}
