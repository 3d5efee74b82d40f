/*
 * Sensor type for data services that hit the per-file lock limit. It gives each new
 * FileLockLimitSensor the stored registry and supplies the identifier and alert texts.
 * DEFAULT_WINDOW_SECONDS is public and LOCK_LIMIT_PATH is package-private, so other classes can
 * share them.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class FileLockLimitDefinition implements SensorType {
    /**
     * Ten minutes expressed in seconds, which is 600.
     */
    public static final long DEFAULT_WINDOW_SECONDS = 10 * 60;

    public static final String IDENTIFIER = "service.file_lock_limit";
    /**
     * Package-private metric path naming the lock-limit-reached metric.
     */
    static final String LOCK_LIMIT_PATH = "/data/file_lock_manager/lock_limit_reached";

    private final MetricRegistry metrics;

    public FileLockLimitDefinition(MetricRegistry metrics) {
        this.metrics = metrics;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new FileLockLimitSensor(this, metrics, parameters);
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
        return "Alert on data services that have reached the maximum number of locks on a file.";
    }

    @Override
    public String getSuggestedAction() {
        return "Your application needs to modified to request fewer (range) locks on a single file.";
    }

    @Override
    public String getMessage() {
        return "Data service %(service-uuid)s detected too many locks for a single file.";
    }
}
