/*
 * Alert type for kernel problems on a host. Instances are KernelProblemSensor objects, which take
 * no arguments, and the texts refer to the host only through the %(hostname)s placeholder.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class KernelProblemAlert implements SensorType {

    public static final String IDENTIFIER = "system.kernel_problem";
    /**
     * 5 * 60 = 300, the same length as the 300.0 window that KernelProblemSensor builds.
     */
    private static final double THRESHOLD = 5 * 60;

    private final MetricRegistry registry;

    public KernelProblemAlert(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        // A non-empty argument list makes the sensor's constructor throw IllegalArgumentException.
        return new KernelProblemSensor(this, registry, arguments);
    }

    @Override
    public void dispose(SensorInstance sensor) {
        sensor.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on kernel problems.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check kernel logs on the host %(hostname)s and consult your usual sources for Linux issues.";
    }

    @Override
    public String getMessage() {
        return "Kernel on host %(hostname)s has signaled problems that may lead to hanging IO or other problems.";
    }

}
