/*
 * Fires for each service, keyed by service-uuid, whose lock_limit_reached counter has a windowed
 * value above zero over a 600-length window. It accepts no instance arguments and registers the
 * comparison directly.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class FileLockLimitSensor extends AbstractSensor {

    FileLockLimitSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        Preconditions.checkArgument(arguments.isEmpty());
        // 10 * 60 = 600, twice the 300.0 window that GenericAlertSensor uses for five minutes.
        MetricWindow window = new MetricWindow(
            registry.select("/data/file_lock_manager/lock_limit_reached", "service-uuid"), 10 * 60);
        Comparison comparison = new Comparison(window, DoubleConstant2.ZERO, ComparisonOp.GREATER);
        registerExpression(comparison);
    }
}
