/*
 * Builds one expression over registry metrics keyed by service-uuid and registers it; the single
 * parameter is a threshold in seconds. Services whose type is CLIENT are taken out of the
 * last_seen_ms selection with AND_NOT. That result is joined by AND_NOT to a comparison: the
 * global_now_millis metric, combined with GlobalNowValue.NOW by REVERSE_MINUS, is tested SMALLER
 * than the threshold in milliseconds. UptimeGreaterThan wraps the whole, using the
 * UPTIME_HYSTERESIS milliseconds from ServiceNotSeenDefinition.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.UptimeGreaterThan;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ServiceNotSeen extends AbstractSensor {

    ServiceNotSeen(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        Preconditions.checkArgument(parameters.size() == 1);

        final long thresholdInS = Long.parseLong(parameters.get(0));
        // Seconds become milliseconds, so a parameter of 3600 becomes 3600000.
        final long thresholdInMs = thresholdInS * 1000;

        // Hysteresis from UPTIME_HYSTERESIS, in milliseconds.
        final long uptime = ServiceNotSeenDefinition.UPTIME_HYSTERESIS.getInMs();

        final AttributeSelection lastSeenMs =
                metrics.select("/registry/service/last_seen_ms", "service-uuid");

        // Matches services whose registry type is CLIENT; it is the right-hand side of the AND_NOT
        // below.
        final MetricFilter hasOperationalServiceType =
                MetricFilter.anyOf(metrics.select("/registry/service/type", "service-uuid"),
                        "CLIENT");

        final CompositeCondition thisOperationalNode =
                new CompositeCondition(lastSeenMs, hasOperationalServiceType, "service-uuid",
                        ConditionOperator.AND_NOT);

        metrics.select("/registry/service/last_seen_ms", "service-uuid");

        final Comparison operationalNodeLastSeenTooLong =
                new Comparison(new MetricArithmetic(metrics.select(
                        "/metrics/global_now_millis", "service-uuid"), GlobalNowValue.NOW,
                        ArithmeticOp.REVERSE_MINUS), new DoubleConstant2(thresholdInMs),
                        ComparisonOp.SMALLER);

        final CompositeCondition staleOperationalNodes = new CompositeCondition(thisOperationalNode,
                operationalNodeLastSeenTooLong, "service-uuid", ConditionOperator.AND_NOT);

        // With the default UPTIME_HYSTERESIS of five minutes, the value passed here is 300000.
        final UptimeGreaterThan thisOperationalNodeRecentlyStarted =
                new UptimeGreaterThan(staleOperationalNodes, uptime);
        registerExpression(thisOperationalNodeRecentlyStarted);
    }

}
