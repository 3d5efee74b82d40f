/*
 * Builds a per-client condition on NFS gateway virtual IP activation errors and takes no
 * arguments. The error count over a 300-second window must exceed zero. That comparison is then
 * wrapped in a MetricAge bounded by the client offline timeout before it is registered.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricsRegistrar;

import java.util.List;

class NfsVipActivationFailedCheck extends AbstractSensor {

  NfsVipActivationFailedCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.isEmpty());

    AttributeSelection nfsGatewayVipActivationFailureSelection = lookup.select("/vip_manager/ip_activation_error_count", "client-uuid");
    // Activation failures within the last 5 minutes (300 seconds)
    MetricWindow countOfActivationFailuresLast5Minutes = new MetricWindow(nfsGatewayVipActivationFailureSelection, 300.0);
    // Zero is the limit, so a single counted error inside the window is enough to match.
    Comparison possibleNetworkConfigurationError =
        new Comparison(countOfActivationFailuresLast5Minutes, DoubleConstant2.ZERO, ComparisonOp.GREATER);

    // The age bound is read from MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT in milliseconds, so
    // changing that timeout also changes this bound.
    registerExpression(new MetricAge(possibleNetworkConfigurationError, MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs()));
  }

}
