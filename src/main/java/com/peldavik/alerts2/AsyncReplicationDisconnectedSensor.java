/*
 * Builds an alert that fires for any volume whose async replication connected metric equals zero.
 * The metric is selected per volume and wrapped in a MetricAge bounded by the client offline
 * timeout before the comparison is applied.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.health.values.MetricAge;
import com.peldavik.monitoring2.MetricsRegistrar;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class AsyncReplicationDisconnectedSensor extends AbstractSensor {
  /** Checks if the async replication of a volume reports no connection. */
  AsyncReplicationDisconnectedSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    // The sensor takes no parameters, so a non-empty list makes Guava throw
    // IllegalArgumentException.
    Preconditions.checkArgument(params.isEmpty());
    ValueFilter connectedCount = new MetricAge(
        store.select("/async_replication/volume/connected", VOLUME_UUID_PARAM),
        MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs());
    // A volume matches only when its connected value compares equal to 0.
    registerExpression(new Comparison(connectedCount, DoubleConstant2.ZERO, ComparisonOp.EQUAL));
  }
}
