/*
 * Builds a sensor that takes no parameters and raises one alert for each device and database pair
 * whose reported state metric equals BAD_STATE, keyed by the device-id and db labels.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class BadDbStateSensor extends AbstractSensor {

  BadDbStateSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);

    // Any parameter at all fails here with IllegalArgumentException, before any expression is
    // registered.
    Preconditions.checkArgument(params.isEmpty());
    // Only the exact state string BAD_STATE matches; any other state passes.
    registerExpression(MetricFilter.anyOf(store.select("/db/state",
        DEVICE_AND_DB_PARAMS), new String[] {"BAD_STATE"}));
  }
}
