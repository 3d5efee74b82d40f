/*
 * Alerts per hostname when the registry replication metric for differing from host.cfg is above
 * zero. That single comparison is the sensor's only expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ReplicaSetDiffersSensor extends AbstractSensor {
  /**
   * Checks if host's registry replica set is the same as the replicaset in host.cfg.
   */
  ReplicaSetDiffersSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());
    // The value is keyed by hostname rather than service uuid; any reading above 0 matches.
    final ValueFilter differsFromHostCfg = new Comparison(
            store.select("/registry/replication/differs_from_hostcfg", HOSTNAME_PARAM),
            DoubleConstant2.ZERO, ComparisonOp.GREATER);
    registerExpression(differsFromHostCfg);
  }
}
