/*
 * Sensor type for full JVM heaps. It passes its registry to each new ServiceFullJvmHeap and owns
 * JVM_HEAP_THRESHOLD, which both the sensor's comparison and this type's message read.
 */
package com.peldavik.alerts2;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class ServiceFullJvmHeapDefinition implements SensorType {
    /**
     * A fraction of the maximum heap, not a percentage; the default under the given key is 0.99.
     */
    static final DoubleConstant JVM_HEAP_THRESHOLD =
            new DoubleConstant("monitoring.serviceFullJvmHeapSensor.threshold", 0.99);

    public static final String IDENTIFIER = "service.full_jvm_heap";

    private final MetricRegistry metrics;

    public ServiceFullJvmHeapDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new ServiceFullJvmHeap(this, metrics, parameters);
    }

    @Override
    public void dispose(SensorInstance instance) {
        instance.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on a service's heap becoming full.";
    }

    @Override
    public String getSuggestedAction() {
        return "If you suspect too-low memory settings, increase the "
                + "service's maximum heap size in /etc/default/fabrikam in 2GB steps.";
    }

    @Override
    public String getMessage() {
        return "Service %(service-uuid"
                + ")s reported a JVM heap using more than "
                + (int) (JVM_HEAP_THRESHOLD.get() * 100) + "% of its configured MAX_MEM_"
                + "... memory.";
    }

}
