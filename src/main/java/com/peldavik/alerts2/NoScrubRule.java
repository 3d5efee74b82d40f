/*
 * Registers one condition per volume-uuid that holds when NOW minus last_scrub, formed with
 * REVERSE_MINUS, exceeds the single parameter multiplied by 1000.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class NoScrubRule extends AbstractSensor {

  NoScrubRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry, List params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.size() == 1);
    // The entry must be a String holding a decimal long, otherwise a ClassCastException or
    // NumberFormatException is thrown; for example, "86400" becomes 86400000.
    long maxTime = Long.parseLong((String) params.get(0)) * 1000;
    com.peldavik.health.values.MetricArithmetic lastScrubAge = new com.peldavik.health.values.MetricArithmetic(
        registry.select(
        "/registry/volume/last_scrub", "volume-uuid"),
        com.peldavik.health.values.GlobalNowValue.NOW, com.peldavik.health.values.ArithmeticOp.REVERSE_MINUS);
    registerExpression(new com.peldavik.health.values.Comparison(lastScrubAge,
        new com.peldavik.health.values.DoubleConstant2(maxTime),
        com.peldavik.health.values.ComparisonOp.GREATER));
  }
}
