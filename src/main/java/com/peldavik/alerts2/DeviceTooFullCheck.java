/*
 * Flags storage devices whose remaining space falls below a byte count given as the only
 * parameter. The constructor builds one expression tree over metrics keyed by device-id and passes
 * it to registerExpression; this class keeps no state of its own. A device matches only when three
 * tests hold together, joined by AND per device-id: the space test, a content type of D, and a
 * status of ONLINE, DRAIN or REGENERATE.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

class DeviceTooFullCheck extends AbstractSensor {

    DeviceTooFullCheck(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        // Any parameter count other than one throws IllegalArgumentException.
        Preconditions.checkArgument(parameters.size() == 1);

        final long threshold = Long.parseLong(parameters.get(0));

        final MetricFilter onlineVolume = MetricFilter.anyOf(
                metrics.select("/registry/device/status", "device-id"),
                DIRDATAMODEL.StorageDevice.Status.ONLINE.name(),
                DIRDATAMODEL.StorageDevice.Status.DRAIN.name(),
                DIRDATAMODEL.StorageDevice.Status.REGENERATE.name());
        final MetricFilter files = MetricFilter.anyOf(
                metrics.select("/registry/device/content_type", "device-id"), "D");
        // The value is capacity MINUS (usage PLUS object-loader bytes). For example, capacity
        // 1000, usage 700 and 250 loader bytes leave 50, which is SMALLER than a threshold of 100,
        // so the test holds.
        final Comparison freeSpaceSmallerThreshold = new Comparison(new MetricArithmetic(
                metrics.select("/device/capacity", "device-id"),
                new MetricArithmetic(
                        metrics.select("/device/usage", "device-id"),
                        metrics.select("/device/object_loader_bytes", "device-id"),
                        ArithmeticOp.PLUS),
                ArithmeticOp.MINUS), new DoubleConstant2(threshold), ComparisonOp.SMALLER);
        registerExpression(new CompositeCondition(new CompositeCondition(freeSpaceSmallerThreshold, files,
                "device-id", ConditionOperator.AND),
                onlineVolume, "device-id", ConditionOperator.AND));
    }

}
