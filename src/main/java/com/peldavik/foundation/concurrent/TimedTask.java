/*
 * Worker base class that timestamps its current run so TrackedExecutor can spot stalls: a start
 * time of zero means idle, and takeElapsedNanos resets the start to zero as it returns the run's
 * duration.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.Clock;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TimedTask implements Runnable {
  private final AtomicLong lastStartNanos = new AtomicLong();
  Thread thread;

  public boolean isStalled(long stalledAt) {
    long startNanos = lastStartNanos.get();
    return startNanos > 0 && startNanos < stalledAt;
  }

  public Thread getThread() {
    return thread;
  }

  final void markStarted() {
    lastStartNanos.set(Clock.nanoTime());
  }

  final long takeElapsedNanos() {
    return Clock.nanoTime() - lastStartNanos.getAndSet(0);
  }
}
