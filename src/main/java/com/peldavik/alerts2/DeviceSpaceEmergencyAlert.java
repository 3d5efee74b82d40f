/*
 * Builds a sensor with no parameters that compares the definition's device-space metric, selected
 * by DEVICE_AND_DB_PARAMS, against zero with GREATER.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;

import java.util.List;

class DeviceSpaceEmergencyAlert extends AbstractSensor {

    DeviceSpaceEmergencyAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        Preconditions.checkArgument(params.isEmpty());
        // The metric name is read from DeviceSpaceEmergencyAlertDefinition, so this sensor and
        // that class refer to the same metric object.
        registerExpression(new Comparison(
                metrics.select(DeviceSpaceEmergencyAlertDefinition.deviceSpaceMetric.getName(), DEVICE_AND_DB_PARAMS),
                DoubleConstant2.ZERO, ComparisonOp.GREATER));
    }
}
