/*
 * Computes retry delays that grow by a constant factor from an initial value up to a cap. The
 * shared default instance takes its parameters from named constants (5 s initial, factor 1.5, 30 s
 * cap). A caller starts from getInitialDelay and passes each returned delay back into computeDelay
 * to get the next one.
 */
package com.peldavik.rpc;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;

import java.util.concurrent.TimeUnit;

/** Implements exponential backoff. */
public class ExponentialBackoff {
  private static final TimeConstant INITIAL_DELAY =
      new TimeConstant("rpc.exponentialBackoff.initialDelay", 5, TimeUnit.SECONDS);

  private static final TimeConstant MAX_DELAY =
      new TimeConstant("rpc.exponentialBackoff.maxDelay", 30, TimeUnit.SECONDS);

  // factor by which the delay is multiplied each time we fail.
  private static final DoubleConstant BACKOFF_FACTOR =
      new DoubleConstant("rpc.exponentialBackoff.backoffFactor", 1.5);

  private final long initialDelayMs;
  private final long maxDelayMs;
  private final double backoffFactor;
  /**
   * Declared after the three constants, so static initialization has already created them when
   * this instance reads them.
   */
  private static final ExponentialBackoff DEFAULT =
      new ExponentialBackoff(
          INITIAL_DELAY.getInMs(), BACKOFF_FACTOR.get(), MAX_DELAY.getInMs());

  /**
   * These checks run only when assertions are enabled; otherwise any values are accepted as given.
   */
  private ExponentialBackoff(long initialDelayMs, double backoffFactor, long maxDelayMs) {
    assert backoffFactor >= 1.0;
    assert initialDelayMs > 0;
    assert maxDelayMs >= initialDelayMs;
    this.initialDelayMs = initialDelayMs;
    this.maxDelayMs = maxDelayMs;
    this.backoffFactor = backoffFactor;
  }

  /**
   * The cast truncates toward zero. With the defaults: 5000 → 7500 → 11250 → 16875 → 25312 (from
   * 25312.5) → min(37968, 30000) = 30000, and it stays at 30000 from then on.
   */
  long computeDelay(long delay) {
    return (long) Math.min(delay * backoffFactor, maxDelayMs);
  }

  /**
   * The only way to get a non-default instance; the limit becomes the cap that computeDelay
   * applies.
   */
  public static ExponentialBackoff create(long initialDelayMs, double backoffFactor, long limitMs) {
    return new ExponentialBackoff(initialDelayMs, backoffFactor, limitMs);
  }

  /** Default back off: 5s of initial delay and at most 30s of waiting. **/
  public static ExponentialBackoff getDefault() {
    return DEFAULT;
  }

  public long getInitialDelay() {
    return initialDelayMs;
  }

  @Override
  public String toString() {
    return "initial " + initialDelayMs + ", factor " + backoffFactor + ", limit " + maxDelayMs;
  }
}
