/*
 * Flags network interfaces with packet errors. The per-interval error metric, keyed by hostname
 * and interface-name, is wrapped in a MetricWindow ten update intervals long and compared GREATER
 * than the single parameter.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.IfconfigMetricsUpdater;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class EthernetPacketErrors extends AbstractSensor {

    EthernetPacketErrors(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        // Exactly one parameter is accepted; any other count throws IllegalArgumentException.
        Preconditions.checkArgument(parameters.size() == 1);

        // The parameter counts errors per ten intervals; with 5 min sampling the window is 50 min.
        final long thresholdErrorsPer10 = Long.parseLong(parameters.get(0));
        final AttributeSelection newErrorsPerInterval = metrics.select("/device/ifconfig/packet_errors",
                "hostname", "interface-name");
        // The window length is ten times IfconfigMetricsUpdater.UPDATE_INTERVAL in seconds, so it
        // follows any change to that interval.
        final Comparison condition = new Comparison(new MetricWindow(newErrorsPerInterval,
                (10 * IfconfigMetricsUpdater.UPDATE_INTERVAL.getInS())), new DoubleConstant2(thresholdErrorsPer10),
                ComparisonOp.GREATER);
        registerExpression(condition);
    }

}
