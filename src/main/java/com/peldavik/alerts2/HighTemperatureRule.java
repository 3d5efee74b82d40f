/*
 * Defines the device temperature rule directly as a SensorType rather than through
 * GenericAlertDefinition: it holds the metric registry, builds a HighTemperatureSensor for each
 * argument list and supplies the rule's identifier and texts. The three constants pair a setting
 * name with a Celsius value per hardware type (60, 70, 70).
 */
package com.peldavik.alerts2;

import com.peldavik.constants.LongConstant;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Alerts on devices whose SMART temperature is above the limit for their hardware type; the
 * limits (HDD, SSD, NVMe, in degrees Celsius) are the sensor's three arguments.
 */
public class HighTemperatureRule implements SensorType {

    public static final LongConstant MAX_HDD_TEMPERATURE_CELSIUS = new LongConstant(
            "device.maxHddTemperatureCelsius", 60L);
    public static final LongConstant MAX_SSD_TEMPERATURE_CELSIUS = new LongConstant(
            "device.maxSsdTemperatureCelsius", 70L);
    public static final LongConstant MAX_NVME_TEMPERATURE_CELSIUS = new LongConstant(
            "device.maxNvmeTemperatureCelsius", 70L);

    /** The identifier AlertReporter registers the device/high_temperature rule with. */
    public static final String IDENTIFIER = "device.high_temperature";

    private final MetricRegistry registry;

    public HighTemperatureRule(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        // Each call builds a new sensor over the shared registry; the arguments must be three
        // integers, the HDD, SSD and NVMe limits in that order, or the sensor constructor throws.
        return new HighTemperatureSensor(this, registry, arguments);
    }

    @Override
    public void dispose(SensorInstance sensor) {
        // Disposal is left entirely to the sensor itself.
        sensor.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        // %(0)s, %(1)s and %(2)s follow the argument order that HighTemperatureSensor parses: HDD,
        // SSD, NVMe.
        return "Alert on devices hotter than %(0)s degrees Celsius (HDD), %(1)s (SSD) or %(2)s (NVMe).";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the cooling of the server and the airflow around the device.";
    }

    @Override
    public String getMessage() {
        return "The device %(device-id)s on %(hostname)s reports a temperature above the limit for "
                + "its type. Running too hot shortens the life of a device and may lead to errors.";
    }
}
