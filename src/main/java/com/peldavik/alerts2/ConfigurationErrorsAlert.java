/*
 * Builds a sensor per configuration name that takes the missing-base-configuration count through
 * MetricWindow and compares it against zero with GREATER; the parameter list must be empty.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricWindow;

import java.util.List;

class ConfigurationErrorsAlert extends AbstractSensor {
    /**
     * 60 * 60 gives 3600.0, the window length handed to MetricWindow.
     */
    private final static double MISSING_BASE_THRESHOLD = 60 * 60;

    ConfigurationErrorsAlert(SensorType alertDef, MetricRegistry metrics,
            List<String> params) {
        super(alertDef, metrics, params);
        // An empty list is required; anything else throws IllegalArgumentException.
        Preconditions.checkArgument(params.isEmpty());

        registerExpression(new Comparison(
                new MetricWindow(
                        metrics.select(
                                "/volume/configuration/missing_base_configuration_count",
                                "config-name"),
                        MISSING_BASE_THRESHOLD),
                DoubleConstant2.ZERO, ComparisonOp.GREATER));
    }

}
