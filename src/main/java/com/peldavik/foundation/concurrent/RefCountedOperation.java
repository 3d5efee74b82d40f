/*
 * Keeps a count of current holders, raised on each acquire and lowered on each release, and that
 * count decides when the operation is idle. Release reports true when the count falls to zero, and
 * the operation accepts work only while the count is positive. A drain subtracts a whole batch of
 * permits at once, and shutdown asks the owning registry to remove the operation if it is idle.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Generic operation which tracks and ref counts all ongoing activity which
 * happens within critical sections.
 */
public class RefCountedOperation extends ShardExecutor {

  /**
   * The field updater gives atomic increments on the volatile int without a separate atomic object
   * per instance.
   */
  private static final AtomicIntegerFieldUpdater referenceCountUpdater =
      AtomicIntegerFieldUpdater.newUpdater(RefCountedOperation.class,
          "referenceCount");
  private volatile int referenceCount;
  private ShardRegistry releaser;

  RefCountedOperation(Object key, int permits, boolean fair,
                      ShardRegistry releaser, String name) {
    super(key, permits, fair, name, null);
    this.releaser = releaser;
  }

  @Override
  protected void onAcquire() {
    int old = referenceCountUpdater.getAndIncrement(this);
    assert old >= 0;
  }

  @Override
  protected boolean onRelease() {
    int newVal = referenceCountUpdater.decrementAndGet(this);
    assert newVal >= 0 : this;
    // A locked operation must still have at least one holder after a release.
    assert !isLocked() || newVal > 0 : this;
    return newVal == 0;
  }

  @Override
  protected boolean isAccepting() {
    int refCount = referenceCountUpdater.get(this);
    assert refCount >= 0;
    return refCount > 0;
  }

  @Override
  protected int refCount() {
    return referenceCountUpdater.get(this);
  }

  @Override
  protected int onDrained(int permits) {
    return referenceCountUpdater.addAndGet(this, -permits);
  }

  @Override
  public void onShutdown() {
    releaser.removeIfIdle(this);
  }
}
