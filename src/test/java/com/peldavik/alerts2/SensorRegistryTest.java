package com.peldavik.alerts2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.monitoring.EvalEngine;
import com.peldavik.monitoring.metrics.MetricsBuffer;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class SensorRegistryTest {

    @Test
    void initializedRegistryAnswersForTheSensorsOfTheFirstRegistrations() {
        SensorRegistry registry = new SensorRegistry(new EvalEngine(new MetricsBuffer()));
        registry.initialize();
        // registered as OutOfLicenseQuotaSensorType, DiskLatencySensorType and InterfaceDownSensorType
        for (String id : new String[] {"quota.out_of_license_quota", "device.stalled_io", "system.interface_down"}) {
            // Each identifier must come back as the identifier of the created instance's type, and
            // an empty parameter list is enough to create it.
            assertEquals(id, registry.createInstance(id, Collections.emptyList()).getType().getIdentifier());
        }
    }
}
