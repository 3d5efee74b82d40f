/*
 * Builds a per-client sensor that combines the global start-time metric with the current time
 * through REVERSE_MINUS. It compares the result, using SMALLER, against a start date taken from
 * the single parameter.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.MetricArithmetic;

import java.util.List;

class GlobalStartTimeAlert extends AbstractSensor {

    GlobalStartTimeAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        // Exactly one parameter is required.
        Preconditions.checkArgument(params.size() == 1);
        // The parameter is parsed as a long and scaled by 1000, so "90" becomes 90000; non-numeric
        // text throws NumberFormatException.
        long startDate = Long.parseLong(params.get(0)) * 1000L;
        registerExpression(new Comparison(
            new MetricArithmetic(metrics.select("/metrics/global_starttime_millis",
                    "client-uuid"),
                GlobalNowValue.NOW, ArithmeticOp.REVERSE_MINUS),
            new DoubleConstant2(startDate), ComparisonOp.SMALLER));
    }

}
