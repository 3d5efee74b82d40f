package com.peldavik.metrics;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.Clock;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A busy-time accumulator which is shared by multiple actors. The tracker
 * starts accumulating time as soon as {@link #enter()} is called by a first
 * actor and the busy time is increased when the last actor calls
 * {@link #exit()}.
 * <p>
 * The intended usage is to track the aggregate busy time of actors executing in
 * parallel.
 * <p>
 * <b>Caution:</b> The tracker supports at most 32767 concurrent enter
 * invocations.
 * <p>
 * Thread-safe.
 */
public class BusyTimeTracker {

  /**
   * Low 16 bits: Counter of actors. High 48 bits: First time tracking started.
   */
  private volatile long busyTimeStartTimestampMsAndReferenceCounter;
  private static final AtomicLongFieldUpdater<BusyTimeTracker> BUSY_START_UPDATER = AtomicLongFieldUpdater
      .newUpdater(BusyTimeTracker.class, "busyTimeStartTimestampMsAndReferenceCounter");

  /**
   * Accumulated busy time in milliseconds of finished busy periods.
   */
  private volatile long timeBusyMs;
  private static final AtomicLongFieldUpdater<BusyTimeTracker> BUSY_TIME_UPDATER = AtomicLongFieldUpdater
      .newUpdater(BusyTimeTracker.class, "timeBusyMs");

  final String name;

  /**
   * True if this metric was updated since last reset. Need to be volatile since
   * a clear might happen concurrently.
   */
  volatile boolean exists;

  BusyTimeTracker(String name) {
    this.name = name;
    exists = true;
  }

  /**
   * Returns the current busy time of this tracker in milliseconds.
   *
   * @return the current busy time in milliseconds
   */
  long getBusyTimeMs() {
    // gather consistent:
    // 1. time
    // 2. busy start
    long timeBusyMsOld = BUSY_TIME_UPDATER.get(this);
    // A zero timestamp means no actor is inside, so only finished periods count.
    long startTimeMs = unpackTimestamp(BUSY_START_UPDATER.get(this));

    if (startTimeMs <= 0) {
      return BUSY_TIME_UPDATER.get(this);
    }

    // If timeBusyMs changed after the first read, an exit closed the period in between, and the
    // stored total already covers it.
    if (BUSY_TIME_UPDATER.get(this) == timeBusyMsOld) {
      return timeBusyMsOld + (Clock.currentTimeMillis() - startTimeMs);
    }
    return BUSY_TIME_UPDATER.get(this);
  }

  public void enter() {
    exists = true;

    long oldCounterAndBusyStart;
    long newCounterAndBusyStart;
    do {
      oldCounterAndBusyStart = BUSY_START_UPDATER.get(this);
      int count = unpackCount(oldCounterAndBusyStart);
      long busyStartTime = unpackTimestamp(oldCounterAndBusyStart);

      // First actor in starts the busy period; later actors keep the original start time.
      if (busyStartTime == 0) {
        assert count == 0;
        busyStartTime = Clock.currentTimeMillis();
      }

      // pack rejects a count above Short.MAX_VALUE, hence the limit of 32767 concurrent actors.
      newCounterAndBusyStart = pack(busyStartTime, count + 1);
    } while (!BUSY_START_UPDATER.compareAndSet(this, oldCounterAndBusyStart,
        newCounterAndBusyStart));
  }

  public void exit() {
    exists = true;

    long oldCounterAndBusyStart;
    long newCounterAndBusyStart;
    long timeToAdd;

    do {
      oldCounterAndBusyStart = BUSY_START_UPDATER.get(this);
      int count = unpackCount(oldCounterAndBusyStart) - 1;
      long startTime = unpackTimestamp(oldCounterAndBusyStart);
      // Only the last actor to leave closes the period and clears the start time.
      if (count == 0) {
        // disable busy counter
        assert startTime > 0;
        timeToAdd = Clock.currentTimeMillis() - startTime;
        startTime = 0;
      } else {
        timeToAdd = 0;
      }
      newCounterAndBusyStart = pack(startTime, count);

    } while (!BUSY_START_UPDATER.compareAndSet(this, oldCounterAndBusyStart,
        newCounterAndBusyStart));
    // Added after the CAS succeeds so a retried loop never counts the time twice; a period under 1
    // ms adds nothing.
    if (timeToAdd > 0) {
      BUSY_TIME_UPDATER.addAndGet(this, timeToAdd);
    }
  }

  static long pack(long timestamp, int count) {
    Preconditions.checkArgument(count <= Short.MAX_VALUE);
    // Timestamp in the high 48 bits, count in the low 16, e.g. pack(5, 2) = 5 * 65536 + 2 =
    // 327682.
    return (timestamp << 16) + count;
  }

  static int unpackCount(long timestampAndCount) {
    // Cast to short keeps the low 16 bits only.
    return (short) timestampAndCount;
  }

  static long unpackTimestamp(long timestampAndCount) {
    // Arithmetic shift drops the count bits.
    return timestampAndCount >> 16;
  }

  public void clear() {
    exists = false;
  }
}
