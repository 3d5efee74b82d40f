/*
 * Alerts on services whose reported free space is above zero but below a byte threshold given as
 * the single parameter. Two comparisons on the same per-service metric are joined with AND by
 * service uuid.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class FreeSpaceSensor extends AbstractSensor {

  FreeSpaceSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    // A non-numeric parameter throws NumberFormatException from parseLong.
    long freeSpaceThresholdInBytes = Long.parseLong(params.get(0));
    Preconditions.checkArgument(params.size() == 1);

    // Excluding 0 keeps a reading of zero from alerting. With a threshold of 1000, a reading of
    // 500 matches, while 0 and 1000 do not.
    ValueFilter isAboveZero =
        new Comparison(
            store.select("/service/freespace", SERVICE_UUID_PARAM),
            DoubleConstant2.ZERO,
            ComparisonOp.GREATER);
    ValueFilter isBelowLimit =
        new Comparison(
            store.select("/service/freespace", SERVICE_UUID_PARAM),
            new DoubleConstant2(freeSpaceThresholdInBytes),
            ComparisonOp.SMALLER);
    registerExpression(
        new CompositeCondition(isAboveZero, isBelowLimit, SERVICE_UUID_PARAM, ConditionOperator.AND));
  }
}
