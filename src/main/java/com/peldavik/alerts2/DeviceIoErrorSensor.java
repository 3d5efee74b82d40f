/*
 * Builds a per-device expression that fires when a device recorded I/O errors or corrupted on-disk
 * data within a window of THRESHOLD, and its registry status is ONLINE, DRAIN or REGENERATE. The
 * two windowed counters are added per device and compared with zero. The result is then joined
 * with the status filter on the device-id label using AND. No instance arguments are accepted.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

/** Alert on online, draining or regenerating devices that reported I/O errors or corrupted on-disk data */
class DeviceIoErrorSensor extends AbstractSensor {

    /**
     * Window length given to both MetricWindows; it is 1800 against the 300.0 used for five-minute
     * windows in GenericAlertSensor.
     */
    private final static double THRESHOLD = 1800;

    DeviceIoErrorSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        Preconditions.checkArgument(arguments.isEmpty());

        // Sum per device: 2 I/O errors plus 1 corruption in the window gives 3, which is greater
        // than zero and fires; zero for both does not fire.
        MetricArithmetic corrupted = new MetricArithmetic(
            new MetricWindow(registry.select("/osd/storage/io_error", "device-id"), THRESHOLD),
            new MetricWindow(registry.select("/osd/storage/corrupted_on_disk_data", "device-id"), THRESHOLD),
            ArithmeticOp.PLUS);

        Comparison errors = new Comparison(corrupted, DoubleConstant2.ZERO, ComparisonOp.GREATER);
        // Devices in any other status are dropped even if they have errors.
        MetricFilter statusFilter = MetricFilter.anyOf(registry.select("/registry/device/status", "device-id"),
            DIRDATAMODEL.StorageDevice.Status.ONLINE.name(), DIRDATAMODEL.StorageDevice.Status.DRAIN.name(),
            DIRDATAMODEL.StorageDevice.Status.REGENERATE.name());
        // The AND join on "device-id" keeps only devices that appear on both sides.
        registerExpression(
            new CompositeCondition(errors, statusFilter, "device-id", ConditionOperator.AND));
    }

}
