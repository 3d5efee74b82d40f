package com.peldavik.foundation.concurrent;

import static com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR;
import static com.peldavik.proto.RPC.ErrorType.IO_ERROR;
import static com.peldavik.proto.RPC.ErrorType.TIMEOUT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.Metrics.MetricDescription;

import java.util.concurrent.locks.StampedLock;

import lombok.SneakyThrows;

/**
 * A Lock instrumented with metrics.
 */
public class MonitoredLock {

  /**
   * Read once per lock at construction; changing it later does not affect existing locks.
   */
  private static final BooleanConstant metricsEnabled =
      new BooleanConstant("threading.monitoredLock.enableMetrics", false);

  /**
   * In-flight gauges are labelled per lock name; several locks sharing a name share one series.
   */
  private static final GaugeMetric sharedAccessesInFlight = new GaugeMetric(
      "/threading/shared_accesses_in_flight",
      MetricDescription.Unit.NO_UNIT,
      "Number of shared accesses that have been acquired and not yet released");

  private static final GaugeMetric exclusiveAccessesInFlight = new GaugeMetric(
      "/threading/exclusive_accesses_in_flight",
      MetricDescription.Unit.NO_UNIT,
      "Number of exclusive accesses that have been acquired and not yet released");

  /**
   * Timeout counters are always recorded, even when metricsEnabled is false.
   */
  private static final Counter2 timedOutSharedAccess = new Counter2(
      "/db/barrier/timed_out_shared_access",
      MetricDescription.Unit.NO_UNIT, "Count of timeouts while trying to get shared access");

  private static final Counter2 timedOutExclusiveAccess = new Counter2(
      "/db/barrier/timed_out_exclusive_access",
      MetricDescription.Unit.NO_UNIT, "Count of timeouts while trying to get exclusive access");
  /**
   * Timeout that does not wait.
   */
  public static final long NO_WAIT = 0;

  private final String name;
  private final StampedLock lock;
  private final Counter sharedAccessMetric;
  private final Counter exclusiveAccessMetric;

  /**
   * Constructs a new monitored lock.
   *
   * @param name name of this lock for counters.
   */
  public MonitoredLock(String name) {
    this(name, new StampedLock());
  }

  /**
   * Constructor allowing injection of underlying lock implementation.
   */
  MonitoredLock(String name, StampedLock lock) {
    this.name = name;
    this.lock = lock;
    // With metrics off both counters stay null, and every use below checks for null first.
    if (metricsEnabled.get()) {
      sharedAccessMetric = sharedAccessesInFlight.counter(name);
      exclusiveAccessMetric = exclusiveAccessesInFlight.counter(name);
    } else {
      sharedAccessMetric = null;
      exclusiveAccessMetric = null;
    }
  }

  /** Whether this lock is in locked state, either shared or exclusive. */
  public boolean isLocked() {
    // A read lock and a write lock on a StampedLock are never both held, so at most one side is
    // true.
    return lock.isReadLocked() || lock.isWriteLocked();
  }

  public boolean isExclusiveStampValid(long stamp) {
    // validate alone also passes for an old read stamp while no write is in between, so the
    // write-locked check is added.
    return lock.validate(stamp) && lock.isWriteLocked();
  }

  /**
   * Acquires shared lock and blocks until lock is granted.
   *
   * @return stamp for unlock.
   */
  public long lockShared() {
    long stamp = lock.readLock();
    if (sharedAccessMetric != null) {
      sharedAccessMetric.increment();
    }
    return stamp;
  }

  /**
   * Tries to acquire shared lock for {@code timeoutMs} milliseconds. Timeouts
   * are counted per lock name.
   *
   * @return stamp for unlock.
   */
  @SneakyThrows
  public long tryLockShared(long timeoutMs) {
    // SneakyThrows lets ErrorResponseException leave this method without being declared.
    try {
      // A timeoutMs of NO_WAIT (0) makes this a single try without waiting.
      long stamp = lock.tryReadLock(timeoutMs, MILLISECONDS);
      // StampedLock returns 0 on timeout; a granted stamp is never 0.
      if (stamp == 0) {
        timedOutSharedAccess.add(name, 1.0);
        throw new ErrorResponseException(TIMEOUT, "Could not acquire shared access for " + name
            + " within " + timeoutMs + "ms.");
      }
      if (sharedAccessMetric != null) {
        sharedAccessMetric.increment();
      }
      return stamp;
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interrupt into an IO_ERROR response.
      Thread.currentThread().interrupt();
      throw new ErrorResponseException(IO_ERROR,
          "Could not acquire shared access for " + name + " within " + timeoutMs
              + "ms due to an unexpected interruption.");
    }
  }

  /**
   * Acquires exclusive lock and blocks until lock is granted.
   *
   * @return stamp for unlock.
   */
  private long lockExclusiveBlocking() {
    long stamp = lock.writeLock();
    if (exclusiveAccessMetric != null) {
      exclusiveAccessMetric.increment();
    }
    return stamp;
  }

  /**
   * The lease carries the stamp needed to unlock this exclusive hold.
   */
  public Lease lockExclusive() {
    return new Lease(this, lockExclusiveBlocking());
  }

  /**
   * Tries to acquire exclusive lock for {@code timeoutMs} milliseconds. Timeouts
   * are counted per lock name.
   *
   * @return stamp for unlock.
   */
  public long tryLockExclusive(long timeoutMs) throws ErrorResponseException {
    try {
      long stamp = lock.tryWriteLock(timeoutMs, MILLISECONDS);
      if (stamp == 0) {
        timedOutExclusiveAccess.add(name, 1.0);
        throw new ErrorResponseException(TIMEOUT, "Could not acquire exclusive access for " + name
            + " within " + timeoutMs + "ms.");
      }
      if (exclusiveAccessMetric != null) {
        exclusiveAccessMetric.increment();
      }
      return stamp;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ErrorResponseException(IO_ERROR,
          "Could not acquire exclusive access for " + name + " within " + timeoutMs
              + "ms due to an unexpected interruption.");
    }
  }

  /** Unlocks the given shared access stamp. */
  public void unlockShared(long stamp) throws ErrorResponseException {
    try {
      // Throws IllegalMonitorStateException for a stamp that does not match a held read lock,
      // translated below.
      lock.unlockRead(stamp);
    } catch (IllegalMonitorStateException e) {
      throw new ErrorResponseException(INTERNAL_SERVER_ERROR,
          "Shared access stamp has not been acquired before: " + stamp + ": " + this);
    }
    // The gauge is decremented only after a successful unlock, so failed unlocks leave it
    // unchanged.
    if (sharedAccessMetric != null) {
      sharedAccessMetric.decrement();
    }
  }

  /**
   * Unlocks the given exclusive access stamp. This call will fail, if the lock
   * has not been held for the given stamp. Throws an
   * ErrorResponseException.
   */
  public void unlockExclusive(long stamp) throws ErrorResponseException {
    try {
      // A mismatched stamp leaves the lock held and the metric unchanged.
      lock.unlockWrite(stamp);
    } catch (IllegalMonitorStateException e) {
      throw new ErrorResponseException(INTERNAL_SERVER_ERROR,
          "Exclusive access stamp has not been acquired before: " + stamp + ": " + this);
    }
    if (exclusiveAccessMetric != null) {
      exclusiveAccessMetric.decrement();
    }
  }

  /**
   * Checks whether the given stamp is still valid and the lock is still held.
   *
   * @param stamp stamp to check.
   * @return true if the lock is still acquired (not explicitly released) and the
   *         stamp is valid, false otherwise.
   */
  public boolean isStampValid(long stamp) {
    // isLocked is checked first because validate returns true for a released read stamp when no
    // write happened since.
    return isLocked() && lock.validate(stamp);
  }

  @Override
  public String toString() {
    // Reports both the lock state and the gauge value, so a gap between them shows in error
    // messages.
    return "shared accesses: " + lock.isReadLocked() + " (actual: " + lock.getReadLockCount()
        + ", metric: " + (sharedAccessMetric != null ? sharedAccessMetric.getSum() : "disabled")
        + "), exclusive accesses: " + lock.isWriteLocked() + " (metric: "
        + (exclusiveAccessMetric != null ? exclusiveAccessMetric.getSum() : "disabled") + ")";
  }

  /** Clears all metrics. */
  public void clearMetrics() {
    if (sharedAccessMetric != null) {
      sharedAccessMetric.clear();
    }
    if (exclusiveAccessMetric != null) {
      exclusiveAccessMetric.clear();
    }
    // Timeout counters are reset by name, which also clears them for other locks with the same
    // name.
    timedOutExclusiveAccess.remove(name);
    timedOutSharedAccess.remove(name);
  }
}
