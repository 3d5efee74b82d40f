/*
 * Detects a flease loop iteration that runs too long. The monitored thread stamps each cycle
 * start, and a sampling thread calls check, which captures a stack trace once half the maximum
 * delay has passed. A later check past the full delay logs that trace and increments the counter.
 * A stamp of Long.MAX_VALUE marks a thread that has ended.
 */
package com.peldavik.flease;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.proto.Metrics;
import com.peldavik.util.Codec;
import com.peldavik.util.UnitFormatter;

import java.util.concurrent.TimeUnit;

/**
 * Provides details for stalled flease threads.
 */
public class StallWatchdog
  {
  static final BooleanConstant STALL_DETECTION_ENABLED =
      new BooleanConstant("flease.enableStalledThreadDetection", false);

  static final CounterMetric THREAD_STALL =
      new CounterMetric(
          "/flease/thread_stall",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of times a flease thread cycle delay was detected by the watchdog.");

  /**
   * With the default of 1 s, a trace is captured after 500 ms and reported after 1000 ms.
   */
  private static final TimeConstant MAX_CYCLE_DELAY =
      new TimeConstant("flease.watchdog.maxCycleDelay", 1L, TimeUnit.SECONDS);

  private final long reportAfterMs;
  private final long captureAfterMs;
  private final Counter stallCounter;
  
  private Thread thread;
  /**
   * 0 before the first cycle and Long.MAX_VALUE after endCycle; volatile because the monitored
   * thread writes it and the checker reads it.
   */
  private volatile long lastCycleStart;
  /**
   * Read and written only by the thread that calls check.
   */
  private StackTraceElement[] stackTrace;
  
  StallWatchdog(Counter stallCounter) {
    this.stallCounter = stallCounter;
    reportAfterMs = MAX_CYCLE_DELAY.getInMs();
    captureAfterMs = reportAfterMs / 2L;
    }
  
  /** Attaches the thread to monitor. */
  void attach(Thread thread) {
    assert this.thread == null;
    assert thread != null;
    this.thread = thread;
    }

  /** Checks the monitored thread for progress and logs its stack trace
    * if its current cycle takes too long.
    * We don't synchronize with the monitored thread in any way. */
  void check() {
    if (thread == null) return;
    long start = lastCycleStart;
    // Skips threads that have not started a cycle or have ended.
    if (start <= 0L || start >= Long.MAX_VALUE) return;
    
  	long timeSinceStart = Clock.currentTimeMillis();
  	// Example: a start of 10000 ms; a check at 10600 captures the trace, and a check at 11100 logs
  	// a stall of 1100 ms. The report therefore always needs a second check after the capture.
  	if (start + captureAfterMs < timeSinceStart) {
  	  if (stackTrace == null) {
        stackTrace = thread.getStackTrace();
        }
  		else if (start + reportAfterMs < timeSinceStart) {
        StringBuilder message =
            new StringBuilder("Flease stage stalled for the last ");
  	    message.append(UnitFormatter.formatShortDuration(timeSinceStart - start));
  	    message.append(":\n");
  	    Codec.appendStackTrace(stackTrace, message);
        Logging.logMessage(Logging.LEVEL_WARN, thread, message.toString());
        stallCounter.increment();
        // Cleared so that a stall which continues is captured again and reported again on later
        // checks.
        stackTrace = null;
        }
      }
  	// Start has advanced, just clear monitor state.
  	else stackTrace = null;
    }
  
  /**
   * The registry uses this to drop watchdogs of threads that have ended.
   */
  boolean isTerminated() {
    return lastCycleStart == Long.MAX_VALUE;
    }

  void beginCycle() {
    assert lastCycleStart < Long.MAX_VALUE;
    lastCycleStart = Clock.currentTimeMillis();
    }

  void endCycle() {
    assert lastCycleStart < Long.MAX_VALUE;
    lastCycleStart = Long.MAX_VALUE;
    }
  }
