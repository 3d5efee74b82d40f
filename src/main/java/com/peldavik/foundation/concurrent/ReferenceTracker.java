package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorResponseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

// Permits acquisition and release of locks based on an identifier. A sequence number is increased on
// every registration; acquiring a lock is checked against a required sequence number.
public class ReferenceTracker {
  private final BiFunction<Object, RefCountedLock, RefCountedLock> acquireFn;
  private final BiFunction<Object, RefCountedLock, RefCountedLock> releaseFn;
  private final Map<Object, RefCountedLock> counts = new ConcurrentHashMap<>();
  // Increased by one every time a reference is registered.
  private final AtomicLong sequence = new AtomicLong();

  public ReferenceTracker() {
    acquireFn = new ReferenceAcquirer(this);
    releaseFn = new ReferenceReleaser(this);
  }

  /**
   * Acquire a shared lock for an id.
   * 
   * @return the new sequence number.
   */
  public long register(Object id) {
    counts.compute(id, acquireFn).acquire();
    // Incremented after the lock is taken, so concurrent registrations each get a distinct,
    // increasing number.
    return sequence.incrementAndGet();
  }

  /**
   * Try to acquire a lock for an id, given the required sequence number.
   * 
   * @return true if a lock was acquired.
   */
  public boolean acquire(Object id, long requiredSequence)
      throws ErrorResponseException {
    // compute creates an entry if none exists, so acquiring an unknown id adds it to the map.
    return counts.compute(id, acquireFn).tryAcquire(requiredSequence);
  }

  /**
   * Release a lock for an id.
   */
  public void release(Object id) {
    // Runs the release function inside compute, so the release is atomic per id.
    counts.compute(id, releaseFn);
  }

  /**
   * Check if a lock is held for this id.
   */
  public boolean isHeld(Object id) {
    RefCountedLock refCountedLock = counts.get(id);
    return refCountedLock != null && refCountedLock.isLocked();
  }

  long getSequence() {
    return sequence.get();
  }

  /**
   * @return the number of ids currently tracked.
   */
  int size() {
    return counts.size();
  }

  /**
   * Reset the sequence number.
   */
  public void resetSequence() {
    // Sequence numbers handed out earlier may be issued again after a reset.
    sequence.set(0);
  }
}
