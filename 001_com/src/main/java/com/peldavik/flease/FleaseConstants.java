package com.peldavik.flease;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.Metrics;

/** Settings and metrics shared by the flease threads. */
final class FleaseConstants
  {
  static final IntegerConstant ACCEPTOR_CLEANUP_INTERVAL =
      new IntegerConstant("flease.stage.acceptorCleanupInterval", 3);
  
  static final IntegerConstant RT_PRIORITY =
      new IntegerConstant("flease.stage.threadRealtimePriority", -1);

  static final IntegerConstant OTHER_PRIORITY =
      new IntegerConstant("flease.stage.threadOtherPriority", 4);

  static final BooleanConstant PIN_THREAD =
      new BooleanConstant("flease.stage.pinThread", true);

    static final LatencyHistogramMetric POLL_WAIT_DELAY =
        new LatencyHistogramMetric(
            "/flease/poll_wait_delay",
            "Duration of poll wait return, if the expected maximal duration is exceeded",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static final LatencyHistogramMetric TIMER_WHEEL_DURATION =
        new LatencyHistogramMetric(
            "/flease/timer_wheel_processing_duration",
            "Duration of processing current batch of flease messages",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static final LatencyHistogramMetric BATCH_PROCESSING_DURATION =
        new LatencyHistogramMetric(
            "/flease/message_batch_processing_duration",
            "Duration of processing current batch of flease messages",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static final Counter3 TIMER_LATE =
        new Counter3(
            "/flease/timer_late",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Slow processing events");

  private FleaseConstants() {
    }
  }
