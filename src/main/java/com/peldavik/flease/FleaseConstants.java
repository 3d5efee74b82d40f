/*
 * Re-exports FleaseThread's settings and metrics under package-private names. Each field holds the
 * same instance as FleaseThread's, so reading a setting or recording a metric here acts on the
 * very object FleaseThread uses.
 */
package com.peldavik.flease;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.LatencyHistogramMetric;

/** The settings and metrics of the flease threads, as FleaseThread defines them. */
final class FleaseConstants
  {
  static final IntegerConstant ACCEPTOR_CLEANUP_INTERVAL = FleaseThread.ACCEPTOR_CLEANUP_INTERVAL;
  static final IntegerConstant RT_PRIORITY = FleaseThread.RT_PRIORITY;
  static final IntegerConstant OTHER_PRIORITY = FleaseThread.OTHER_PRIORITY;
  static final BooleanConstant PIN_THREAD = FleaseThread.PIN_THREAD;
  static final LatencyHistogramMetric POLL_WAIT_DELAY = FleaseThread.POLL_WAIT_DELAY;
  static final LatencyHistogramMetric TIMER_WHEEL_DURATION = FleaseThread.TIMER_WHEEL_DURATION;
  static final LatencyHistogramMetric BATCH_PROCESSING_DURATION = FleaseThread.BATCH_PROCESSING_DURATION;
  static final Counter3 TIMER_LATE = FleaseThread.TIMER_LATE;

  /**
   * The private constructor keeps the class a holder of static fields only.
   */
  private FleaseConstants() {
    }
  }
