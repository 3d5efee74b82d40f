/*
 * Wraps a callback so that whichever of handle or onError arrives first is forwarded. Every later
 * call of either kind is dropped.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards only the first result or error to the delegate.
 */
public class SingleShotObserver extends Callback {

  private final Callback delegate;
  private final AtomicBoolean notified;

  public SingleShotObserver(Callback delegate) {
    this.delegate = delegate;
    this.notified = new AtomicBoolean();
  }

  @Override
  public void handle(Object value) {
    // compareAndSet lets exactly one caller win, even when a result and an error race on different
    // threads.
    if (notified.compareAndSet(false, true)) {
      delegate.handle(value);
    }
  }

  @Override
  public void onError(Object error) {
    if (notified.compareAndSet(false, true)) {
      delegate.onError(error);
    }
  }
}
