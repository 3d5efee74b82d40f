/*
 * Publishes per-executor metrics and detects stalled worker threads. Each worker thread first
 * calls register with its TimedTask, then brackets each unit of work with beginTask and endTask.
 * These update the busy gauge, stamp or clear the task's start time and record processing time.
 * snapshot counts threads whose current run started more than assumeStallNanos ago and packs the
 * counts into a RequestStats for StalledThreadDetector.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;
import com.peldavik.util.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrackedExecutor {
  // number of threads available in the executor
  private static final Metric TOTAL_THREADS = new GaugeMetric("/executor/total_threads",
      Metrics.MetricDescription.Unit.NO_UNIT, "Executor threads count");
  private final Counter totalThreads;
  // number of threads that have a task executing
  private static final Metric BUSY_THREADS = new GaugeMetric("/executor/busy_threads",
      Metrics.MetricDescription.Unit.NO_UNIT, "Executor busy threads");
  private final Counter busyThreads;

  private static final Metric STALLED_THREADS = new GaugeMetric("/executor/stalled_threads",
      Metrics.MetricDescription.Unit.NO_UNIT, "Executor stalled threads");
  private final Counter stalledThreads;

  private static final Histogram QUEUING_DELAY = new Histogram(
      "/executor/queuing_delay", "The time a request spent in queue",
      LatencyHistogramMetric.COMPACT_BOUNDS_MICROS, Metrics.MetricDescription.Unit.MICROSECONDS);
  private final ByteBufferChannel queuingDelay;

  private static final Histogram PROCESSING_TIME = new Histogram(
      "/executor/processing_time", "The time a request was being processed",
      LatencyHistogramMetric.COMPACT_BOUNDS_MICROS, Metrics.MetricDescription.Unit.MICROSECONDS);
  private final ByteBufferChannel processingTime;

  private static final TimeConstant ASSUME_STALL_AFTER = new TimeConstant(
      "executor.assumeStallAfter", 30L, TimeUnit.SECONDS);
  /**
   * Lets beginTask and endTask find the calling worker's own TimedTask; threads that never
   * registered see null and skip the timing.
   */
  private static final ThreadLocal<TimedTask> currentTask = new ThreadLocal<>();
  private final List<TimedTask> threads;
  private final String name;
  private final long assumeStallNanos;

  public TrackedExecutor(String name, int numThreads) {
    this(name, numThreads, ASSUME_STALL_AFTER.getInNanos());
  }

  public TrackedExecutor(String name, int numThreads, long assumeStallNanos) {
    this.name = name;
    this.assumeStallNanos = assumeStallNanos;
    totalThreads = TOTAL_THREADS.counter("executor=" + name);
    totalThreads.add(numThreads);

    busyThreads = BUSY_THREADS.counter("executor=" + name);

    queuingDelay = QUEUING_DELAY.forLabels("executor=" + name);

    stalledThreads = STALLED_THREADS.counter("executor=" + name);

    processingTime = PROCESSING_TIME.forLabels("executor=" + name);
    threads = new ArrayList<>();
  }

  public String getName() {
    return name;
  }

  /**
   * Must run on the worker thread itself, since both the thread-local and task.thread capture the
   * calling thread. It is synchronized with snapshot, which iterates the same list.
   */
  public synchronized void register(TimedTask task) {
    currentTask.set(task);
    threads.add(task);
    task.thread = Thread.currentThread();
  }

  public void beginTask() {
    busyThreads.increment();
    TimedTask task = currentTask.get();
    if (task != null) {
      task.markStarted();
    }
    ExecutionContext.logTraced("Executor:start (%s)", name);
  }

  public void endTask() {
    busyThreads.decrement();
    TimedTask task = currentTask.get();
    if (task != null) {
      long elapsedNanos = task.takeElapsedNanos();
      // Integer division turns nanoseconds into the histogram's microseconds: 2,500,400 ns is
      // recorded as 2500.
      processingTime.record(elapsedNanos / 1000);
    }
    ExecutionContext.logTraced("Executor:end (%s)", name);
  }

  public void recordQueuingDelay(long queuingDelayNanos) {
    // Uses the same truncating conversion, so any delay under 1000 ns is recorded as 0.
    long queuingDelayMicros = queuingDelayNanos / 1000;
    queuingDelay.record(queuingDelayMicros);
  }

  public synchronized RequestStats snapshot() {
    RequestStats stats = new RequestStats();
    stats.statsName = name;
    // The RequestStats fields are reused: errors holds busy threads, requests holds total threads,
    // bytes holds the stalled count, label holds stack traces, and closed holds whether all
    // threads are stalled.
    stats.errors = busyThreads.getSum();
    stats.requests = totalThreads.getSum();
    // A non-positive assumeStallNanos turns stall detection off and leaves bytes, label and closed
    // untouched.
    if (assumeStallNanos > 0) {
      stats.bytes = 0;
      // Any run that started before this cutoff counts as stalled. With the clock at 100 s and a
      // 30 s threshold, a run that began at 60 s counts and one at 80 s does not. Idle tasks have
      // a start of 0 and never count.
      long stalledAt = Clock.nanoTime() - assumeStallNanos;
      StringBuilder sb = new StringBuilder();
      for (TimedTask task : threads) {
        if (task.isStalled(stalledAt)) {
          stats.bytes++;
          sb.append(name + "; thread id: " + task.getThread().getId() + "\n");
          // Append the stack trace of the stalled thread.
          Codec.appendStackTrace(task.thread.getStackTrace(), sb);
        }
      }
      stats.label = sb.toString();
      stalledThreads.set(stats.bytes);
      // With 4 total threads and 4 stalled, closed becomes true; with 3 stalled, it stays false.
      if (stats.bytes == stats.requests) {
        stats.closed = true;
      }
    }
    return stats;
  }

  public void removeMetrics() {
    TOTAL_THREADS.remove(name);
    BUSY_THREADS.remove(name);
    STALLED_THREADS.remove(name);
  }
}
