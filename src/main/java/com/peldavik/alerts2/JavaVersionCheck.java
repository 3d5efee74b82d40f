/*
 * Builds a sensor that compares each service's reported Java version with a fixed recommended
 * version, registering one VersionOlderThan expression over the /server/java_version selection.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ConstantSource;
import com.peldavik.health.values.VersionOlderThan;
import com.peldavik.health.values.VersionOrder;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Fires per service whose JRE version is older than the recommended one.
 */
class JavaVersionCheck extends AbstractSensor {
  JavaVersionCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    // Takes no condition arguments; any argument makes Guava's checkArgument throw
    // IllegalArgumentException.
    Preconditions.checkArgument(conditionArgs.isEmpty());
    // The left side is the per-host, per-service selection, the right side the constant
    // OldJavaVersionRule.JAVA_RECOMMENDED_VERSION, compared with VersionOrder.OLDER.
    registerExpression(new VersionOlderThan(
        lookup.select("/server/java_version", HOSTNAME_AND_SERVICE_PARAMS),
        new ConstantSource(OldJavaVersionRule.JAVA_RECOMMENDED_VERSION), VersionOrder.OLDER));
  }
}
