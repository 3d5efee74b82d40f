/*
 * Builds one condition per volume-uuid that holds when copy tasks are pending but nothing was
 * copied within a ten-minute window. The queued and dispatched copy task counts are each wrapped
 * in MetricAge with the timeout, filtered by volume-uuid and added together. The copied bytes and
 * the copied files deltas over the same window must both equal zero. All three comparisons are
 * joined with AND on volume-uuid, and the result is the only registered expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class AsyncReplicationStalledRule extends AbstractSensor {
  /**
   * 10 * 60 * 1000 = 600000 ms; the int product fits easily before it is widened to long.
   */
  private static final long STALL_TIMEOUT_MS = 10 * 60 * 1000;
  /**
   * The same span as a double in seconds (600000 / 1000.0 = 600.0), since ValueDelta is given
   * seconds here while MetricAge is given milliseconds.
   */
  private static final double STALL_WINDOW_SECONDS = STALL_TIMEOUT_MS / 1000.0;

  AsyncReplicationStalledRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry,
      List params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());

    // For each volume, queued plus dispatched tasks is positive if either queue holds work, so
    // tasks that were dispatched but not yet finished still count as pending.
    com.peldavik.health.values.MetricArithmetic copyTaskQueuedCount = new com.peldavik.health.values.MetricArithmetic(
        new com.peldavik.health.values.AttributeFilter(new com.peldavik.health.values.MetricAge(
            registry.select(
            "/async_replication/volume/queued_copytasks", "volume-uuid"),
            STALL_TIMEOUT_MS), "volume-uuid"),
        new com.peldavik.health.values.AttributeFilter(new com.peldavik.health.values.MetricAge(
            registry.select(
            "/async_replication/volume/dispatched_copytasks", "volume-uuid"),
          STALL_TIMEOUT_MS), "volume-uuid"),
        com.peldavik.health.values.ArithmeticOp.PLUS);

    com.peldavik.health.values.ValueDelta bytesCopied = new com.peldavik.health.values.ValueDelta(
        registry.select("/async_replication/volume/copied_bytes",
            "volume-uuid"), STALL_WINDOW_SECONDS);
    com.peldavik.health.values.ValueDelta filesCopied = new com.peldavik.health.values.ValueDelta(
        registry.select("/async_replication/volume/copied_files",
            "volume-uuid"), STALL_WINDOW_SECONDS);

    // The outer AND requires pending tasks, and the inner AND requires that neither bytes nor
    // files moved. A volume that copied only bytes, or only files, in the window therefore does
    // not match.
    registerExpression(new com.peldavik.health.values.CompositeCondition(
        new com.peldavik.health.values.Comparison(copyTaskQueuedCount, com.peldavik.health.values.DoubleConstant2.ZERO,
            com.peldavik.health.values.ComparisonOp.GREATER),
        new com.peldavik.health.values.CompositeCondition(
            new com.peldavik.health.values.Comparison(bytesCopied, com.peldavik.health.values.DoubleConstant2.ZERO,
                com.peldavik.health.values.ComparisonOp.EQUAL),
            new com.peldavik.health.values.Comparison(filesCopied, com.peldavik.health.values.DoubleConstant2.ZERO,
                com.peldavik.health.values.ComparisonOp.EQUAL),
            "volume-uuid", com.peldavik.health.values.ConditionOperator.AND),
        "volume-uuid", com.peldavik.health.values.ConditionOperator.AND));
  }
}
