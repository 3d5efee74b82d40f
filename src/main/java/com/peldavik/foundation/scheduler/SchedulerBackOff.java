package com.peldavik.foundation.scheduler;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Back-off of the scheduler to tasks of negative priority (and final tasks) once the normal queues
 * are empty. A task run by a back-off is marked expired, so it is counted off again by
 * {@link #recordExpired()} when it finishes; at most {@code threshold} such tasks run at once.
 */
class SchedulerBackOff {

  private final int threshold;
  /** Backed-off tasks started and not yet finished. */
  private final AtomicInteger inFlight = new AtomicInteger();
  /** Yields since the last backed-off task finished; bounded by the threshold. */
  private final AtomicInteger yields = new AtomicInteger();
  private final AtomicLong successes = new AtomicLong();
  private final AtomicLong failures = new AtomicLong();

  SchedulerBackOff(int threshold) {
    this.threshold = threshold;
  }

  /** Whether the scan may go on to the negative-priority queues and the final tasks. */
  boolean shouldBackOff() {
    // One more backed-off task may start only below the threshold; e.g. threshold 2 with 2 in
    // flight refuses.
    return inFlight.get() < threshold;
  }

  /**
   * Whether a thread that found nothing (back-off refused at the limit) should yield and scan
   * again rather than go idle.
   */
  boolean shouldYield() {
    // Yields are counted only at the limit. With threshold 3, yields 1 to 3 return true and the
    // 4th returns false, until recordExpired resets the count.
    return inFlight.get() >= threshold && yields.incrementAndGet() <= threshold;
  }

  void recordBackOffSuccess() {
    successes.incrementAndGet();
    inFlight.incrementAndGet();
  }

  void recordBackOffFailure() {
    failures.incrementAndGet();
  }

  /** A backed-off (expired-marked) task finished. */
  void recordExpired() {
    // Kept at zero or above, so a finish without a counted start does not make room for extra
    // back-offs.
    if (inFlight.decrementAndGet() < 0) {
      inFlight.incrementAndGet();
    }
    yields.set(0);
  }

  @Override
  public String toString() {
    return "backoff(inFlight=" + inFlight + ", successes=" + successes + ", failures=" + failures
        + ")";
  }
}
