package com.peldavik.alerts2;

import com.peldavik.constants.LongConstant;
import com.peldavik.monitoring.MetricRegistry;
import java.util.List;

/**
 * Alerts on devices whose SMART data shows at least as many failure indicators as the sensor's
 * argument: nonzero counts of reallocated sectors (SMART 5), reported uncorrectable errors (187),
 * command timeouts (188), pending sectors (197) and offline uncorrectable errors (198).
 */
public class SmartFailureRule implements SensorType {

    /**
     * Default 1: a single nonzero indicator among the five is enough.
     */
    public static final LongConstant INDICATORS_THRESHOLD = new LongConstant(
            "device.smartFailureIndicatorsThreshold", 1L);

    /** The identifier AlertReporter registers the device/smart_disk_failure rule with. */
    public static final String IDENTIFIER = "device.smart_indicates_failure";

    private final MetricRegistry registry;

    public SmartFailureRule(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        return new SmartFailureSensor(this, registry, arguments);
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
        // %(0)s is the threshold argument, the value SmartFailureSensor parses as a long.
        return "Alert on devices with at least %(0)s SMART failure indicators.";
    }

    @Override
    public String getSuggestedAction() {
        return "Plan to replace the device; make sure the data it holds is redundant elsewhere.";
    }

    @Override
    public String getMessage() {
        return "The SMART data of device %(device-id)s on %(hostname)s indicates that it may fail "
                + "soon (reallocated, pending or uncorrectable sectors, or command timeouts).";
    }
}
