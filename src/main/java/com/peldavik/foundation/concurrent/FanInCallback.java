/*
 * Gathers the outcomes of a fixed number of parallel sub-operations and reports once to a delegate
 * callback. Each result or error decrements a shared atomic counter. The call that brings the
 * counter to zero completes the fan-in: the delegate gets combine of the results on success, or
 * the recorded error on failure if any sub-operation failed.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC.RPCHeader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collection callback for performing operations in parallel on batches and
 * accumulating the results.
 */
public class FanInCallback extends Callback {
  private final Callback delegate;
  private final AtomicInteger remaining;
  private final AtomicInteger nextIndex;
  private final Object[] results;
  private volatile RPCHeader.ErrorResponse error;

  public FanInCallback(int count, Callback delegate) {
    assert count > 0;
    this.delegate = delegate;
    remaining = new AtomicInteger(count);
    nextIndex = new AtomicInteger();
    results = new Object[count];
  }

  @Override
  public void cancel() {
    super.cancel();
    delegate.cancel();
  }

  @Override
  public final void handle(Object r) {
    // Slots fill in arrival order, not sub-operation order. Errors take no slot, so with 3 parts
    // and one error, slot 2 stays null.
    results[nextIndex.getAndIncrement()] = r;
    if (remaining.decrementAndGet() == 0) {
      complete();
    }
  }

  public final void recordError(RPCHeader.ErrorResponse e) {
    // Only the last recorded error is kept, but the counter still drops so the fan-in completes.
    error = e;
    if (remaining.decrementAndGet() == 0) {
      complete();
    }
  }

  /**
   * By default this ignores the results and reports null; subclasses override it to merge them.
   */
  protected Object combine(Object[] results) {
    return null;
  }

  private void complete() {
    if (error == null) {
      delegate.onSuccess(combine(results));
    } else {
      delegate.onFailure(error);
    }
  }

  @Override
  public void onError(Object err) {
    recordError((RPCHeader.ErrorResponse) err);
  }
}
