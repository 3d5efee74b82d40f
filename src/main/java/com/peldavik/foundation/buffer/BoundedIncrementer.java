package com.peldavik.foundation.buffer;

import java.util.function.IntUnaryOperator;

/**
 * Used with AtomicInteger.getAndUpdate to count up to a ceiling without exceeding it; the function
 * may run several times under contention.
 */
class BoundedIncrementer implements IntUnaryOperator {
  /** Value at which no more increments are allowed. */
  private final int limit;

  BoundedIncrementer(int limit) {
    this.limit = limit;
  }

  @Override
  public int applyAsInt(int x) {
    // At or above the limit the value is returned unchanged, which the caller reads as "pool
    // full".
    if (x < limit)
      return x + 1;
    else
      return x;
  }
}
