package com.peldavik.foundation.concurrent;

import com.google.common.annotations.VisibleForTesting;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import lombok.SneakyThrows;

/**
 * A semaphore-based mutex that counts the references held on it. Once the
 * reference count reaches 0, it can be removed.
 */
class RefCountedLock {

  /**
   * One permit makes this a mutex that any thread may release, not only the one that acquired it.
   */
  private final Semaphore semaphore;
  private static final AtomicIntegerFieldUpdater<RefCountedLock> refCountUpdater =
      AtomicIntegerFieldUpdater.newUpdater(RefCountedLock.class, "refCount");
  /**
   * Updated only through refCountUpdater; the volatile modifier is required by
   * AtomicIntegerFieldUpdater.
   */
  private volatile int refCount;

  RefCountedLock() {
    semaphore = new Semaphore(1);
  }

  /**
   * Increments the reference count.
   */
  void incrementRefCount() {
    refCountUpdater.incrementAndGet(this);
  }

  /**
   * Decrements the reference count.
   *
   * @return {@code true} if the mutex has no remaining references.
   */
  boolean decrementRefCount() {
    // Decrementing at zero would go negative; with assertions off the result is then never true
    // and the entry stays.
    assert (refCountUpdater.get(this) > 0) : "invalid reference count: "
        + refCountUpdater.get(this);
    return refCountUpdater.decrementAndGet(this) == 0;
  }

  /**
   * Try to acquire the mutex.
   *
   * @param waitTimeMillis the maximum wait time in milliseconds.
   *
   * @return {@code true} if acquired, {@code false} if the timeout was reached.
   *
   * @throws ErrorResponseException on interrupt.
   */
  boolean tryAcquire(long waitTimeMillis) throws ErrorResponseException {
    try {
      return semaphore.tryAcquire(waitTimeMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that InterruptedException cleared, so callers further up still
      // see it.
      Thread.currentThread().interrupt();
      // The interrupt is turned into an IO_ERROR response rather than propagated as
      // InterruptedException.
      throw new ErrorResponseException(ErrorType.IO_ERROR, e);
    }
  }

  @VisibleForTesting
  @SneakyThrows
  void acquire() {
    try {
      semaphore.acquire();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ErrorResponseException(ErrorType.IO_ERROR, e);
    }
  }

  void release() {
    semaphore.release();
  }

  @VisibleForTesting
  boolean isLocked() {
    // Zero permits means held; releasing an extra time would raise the count to 2 and this would
    // report unlocked while a holder remains.
    return semaphore.availablePermits() == 0;
  }
}
