/*
 * Keeps one set of metric counters per priority for a named scheduler and moves a runnable's count
 * between gauges as its state changes. The constructor creates one counter per metric and priority
 * queue index, tagged with the scheduler name and the priority value. The on* methods raise the
 * running totals (scheduled, upgraded, finished, expired, cancelled), which never go down, and
 * move a unit between the current_scheduled, current_ready and current_running gauges. Priorities
 * map to array slots through PriorityConfig.toQueueIndex. The package-visible *_NAME constants let
 * SchedulerStats read the same metrics by name.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.proto.Metrics;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

public class PriorityCounters {
  private static final LatencyMetric QUEUE_TIME = new LatencyMetric("/scheduler/queue_time",
      "Time runnables waited until they started", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
  /**
   * Each call starts a queue-time measurement tagged only with the priority, with no scheduler
   * name, so every scheduler using this listener shares the same per-priority series.
   */
  static final SchedulerListener DEFAULT_LISTENER =
      priority -> QUEUE_TIME.instanceFor("priority=" + priority).start();

  static final String FINISHED_COUNT_NAME = "/scheduler/finished_count";
  static final String EXPIRED_COUNT_NAME = "/scheduler/expired_count";
  static final String CANCELLED_COUNT_NAME = "/scheduler/cancelled_count";

  static final String CURRENT_SCHEDULED_NAME = "/scheduler/current_scheduled";
  static final String CURRENT_READY_NAME = "/scheduler/current_ready";
  static final String CURRENT_RUNNING_NAME = "/scheduler/current_running";

  private static final Metric SCHEDULED_COUNT = new CounterMetric("/scheduler/scheduled_count",
      Metrics.MetricDescription.Unit.NO_UNIT, "Total number of runnables scheduled");
  /**
   * Indexed by queue index, not by priority value; all nine arrays have the same length, so one
   * index addresses the same priority in each.
   */
  private final Counter[] scheduledCounters;

  private static final Metric UPGRADED_FROM_COUNT = new CounterMetric("/scheduler/upgraded_from_count",
      Metrics.MetricDescription.Unit.NO_UNIT, "Total number of ready runnables upgraded from old priority");
  private final Counter[] upgradedFromCounters;

  private static final Metric UPGRADED_TO_COUNT = new CounterMetric("/scheduler/upgraded_to_count",
      Metrics.MetricDescription.Unit.NO_UNIT, "Total number of ready runnables upgraded to new priority");
  private final Counter[] upgradedToCounters;

  private static final Metric FINISHED_COUNT = new CounterMetric(FINISHED_COUNT_NAME,
      Metrics.MetricDescription.Unit.NO_UNIT, "Total number of runnables finished");
  private final Counter[] finishedCounters;

  private static final Metric EXPIRED_COUNT = new CounterMetric(EXPIRED_COUNT_NAME,
      Metrics.MetricDescription.Unit.NO_UNIT, "Total number of runnables expired");
  private final Counter[] expiredCounters;

  private static final Metric CANCELLED_COUNT = new CounterMetric(CANCELLED_COUNT_NAME,
      Metrics.MetricDescription.Unit.NO_UNIT, "Total number of runnables cancelled");
  private final Counter[] cancelledCounters;

  private static final GaugeMetric CURRENT_SCHEDULED = new GaugeMetric(CURRENT_SCHEDULED_NAME,
      Metrics.MetricDescription.Unit.NO_UNIT, "Current number of runnables scheduled");
  private final Counter[] currentScheduledGauges;

  private static final GaugeMetric CURRENT_READY = new GaugeMetric(CURRENT_READY_NAME,
      Metrics.MetricDescription.Unit.NO_UNIT, "Current number of runnables in ready queues");
  private final Counter[] currentReadyGauges;

  private static final GaugeMetric CURRENT_RUNNING = new GaugeMetric(CURRENT_RUNNING_NAME,
      Metrics.MetricDescription.Unit.NO_UNIT, "Number of runnables currently being executed");
  private final Counter[] currentRunningGauges;

  private final PriorityConfig policy;
  private final SchedulerListener listener;

  /**
   * The listener is only stored here and returned by getListener; this class never calls it.
   */
  public PriorityCounters(String name, PriorityConfig policy, SchedulerListener listener) {
    this.policy = policy;
    this.listener = listener;

    final int count = policy.getPriorityCount();
    scheduledCounters = new Counter[count];
    currentScheduledGauges = new Counter[count];
    currentReadyGauges = new Counter[count];
    upgradedFromCounters = new Counter[count];
    upgradedToCounters = new Counter[count];
    currentRunningGauges = new Counter[count];
    finishedCounters = new Counter[count];
    expiredCounters = new Counter[count];
    cancelledCounters = new Counter[count];

    for (int i = 0; i < count; i++) {
      // The tag holds the priority value rather than the index. For example, name "io" with index
      // 0 mapping to priority -1 gives "scheduler=io,priority=-1". SchedulerStats builds its
      // "priority=" strings the same way.
      final String tag = "scheduler=" + name + "," + "priority=" + policy.fromQueueIndex(i);
      scheduledCounters[i] = SCHEDULED_COUNT.counter(tag);
      currentScheduledGauges[i] = CURRENT_SCHEDULED.counter(tag);
      currentReadyGauges[i] = CURRENT_READY.counter(tag);
      upgradedFromCounters[i] = UPGRADED_FROM_COUNT.counter(tag);
      upgradedToCounters[i] = UPGRADED_TO_COUNT.counter(tag);
      currentRunningGauges[i] = CURRENT_RUNNING.counter(tag);
      finishedCounters[i] = FINISHED_COUNT.counter(tag);
      expiredCounters[i] = EXPIRED_COUNT.counter(tag);
      cancelledCounters[i] = CANCELLED_COUNT.counter(tag);
    }
  }

  /**
   * Removes every tagged counter of the nine counter metrics by name, one queue index at a time.
   * QUEUE_TIME entries are not touched. The arrays keep their Counter objects afterwards.
   */
  public void flush() {
    for (int i = 0; i < scheduledCounters.length; i++) {
      SCHEDULED_COUNT.remove(scheduledCounters[i].getName());
      CURRENT_SCHEDULED.remove(currentScheduledGauges[i].getName());
      CURRENT_READY.remove(currentReadyGauges[i].getName());
      UPGRADED_FROM_COUNT.remove(upgradedFromCounters[i].getName());
      UPGRADED_TO_COUNT.remove(upgradedToCounters[i].getName());
      CURRENT_RUNNING.remove(currentRunningGauges[i].getName());
      FINISHED_COUNT.remove(finishedCounters[i].getName());
      EXPIRED_COUNT.remove(expiredCounters[i].getName());
      CANCELLED_COUNT.remove(cancelledCounters[i].getName());
    }
  }

  SchedulerListener getListener() {
    return listener;
  }

  /**
   * A newly scheduled runnable counts as blocked in current_scheduled until onMadeReady moves it
   * to current_ready.
   */
  void onScheduled(int priority) {
    int idx = priorityIndex(priority);
    scheduledCounters[priorityIndex(priority)].increment();
    currentScheduledGauges[idx].increment();
  }

  void onMadeReady(int priority) {
    int idx = priorityIndex(priority);
    currentScheduledGauges[idx].decrement();
    currentReadyGauges[idx].increment();
  }

  /**
   * The blocked flag tells which gauge the runnable is leaving: current_scheduled if it was still
   * blocked, current_ready otherwise. The caller must pass the state that matches where the
   * runnable was counted, or both gauges drift.
   */
  void onStarted(int priority, boolean blocked) {
    int idx = priorityIndex(priority);
    if (blocked) {
      currentScheduledGauges[idx].decrement();
    } else {
      currentReadyGauges[idx].decrement();
    }
    currentRunningGauges[idx].increment();
  }

  /**
   * Same gauge choice as onStarted, but the runnable leaves the pending gauges without entering
   * current_running.
   */
  void onExpired(int priority, boolean blocked) {
    int idx = priorityIndex(priority);
    if (blocked) {
      currentScheduledGauges[idx].decrement();
    } else {
      currentReadyGauges[idx].decrement();
    }
    expiredCounters[idx].increment();
  }

  /**
   * Same gauge choice as onExpired, counted as cancelled instead.
   */
  void onCancelled(int priority, boolean blocked) {
    int idx = priorityIndex(priority);
    if (blocked) {
      currentScheduledGauges[idx].decrement();
    } else {
      currentReadyGauges[idx].decrement();
    }
    cancelledCounters[idx].increment();
  }

  /**
   * Only a runnable counted by onStarted should reach here, since this decrements current_running.
   */
  void onFinished(int priority) {
    int idx = priorityIndex(priority);
    currentRunningGauges[idx].decrement();
    finishedCounters[idx].increment();
  }

  /**
   * Moves one unit between the same kind of gauge at two priorities and bumps both upgrade totals.
   * For a ready runnable going from priority 1 to 3: current_ready[idx(1)]--,
   * upgraded_from[idx(1)]++, current_ready[idx(3)]++, upgraded_to[idx(3)]++. The sum of the
   * pending gauges is unchanged.
   */
  void onUpgraded(int fromLevel, int toLevel, boolean blocked) {
    int fromIdx = priorityIndex(fromLevel);
    int toIdx = priorityIndex(toLevel);
    if (blocked) {
      currentScheduledGauges[fromIdx].decrement();
    } else {
      currentReadyGauges[fromIdx].decrement();
    }
    upgradedFromCounters[fromIdx].increment();
    if (blocked) {
      currentScheduledGauges[toIdx].increment();
    } else {
      currentReadyGauges[toIdx].increment();
    }
    upgradedToCounters[toIdx].increment();
  }

  /**
   * A queue index outside the priority count makes the array accesses throw
   * ArrayIndexOutOfBoundsException.
   */
  private int priorityIndex(int priority) {
    return this.policy.toQueueIndex(priority);
  }
}
