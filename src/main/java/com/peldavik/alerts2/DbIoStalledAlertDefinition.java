/*
 * Specializes StalledIoAlert for database storage and gives it its own identifier.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class DbIoStalledAlertDefinition extends StalledIoAlert {
    public final static String IDENTIFIER = "db.io_stalled";

    public DbIoStalledAlertDefinition(MetricRegistry metrics) {
        super(metrics);
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public SensorInstance createInstance(List params) {
        // Reuses DeviceStaleStatusCheck with the inherited registry and points it at the database
        // stalled-threads metric path.
        return new DeviceStaleStatusCheck(this, registry, params,
                "/db/storage/stalled_threads");
    }
}
