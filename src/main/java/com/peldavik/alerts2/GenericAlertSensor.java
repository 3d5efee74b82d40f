/*
 * Turns the AlertType of a GenericAlertDefinition into a ValueFilter tree over the definition's
 * metric and registers it for AbstractSensor to evaluate. Each case first checks the argument
 * count: types with a threshold need exactly one argument, the others none, and a mismatch throws
 * before anything is registered. Counter types compare a 300.0 MetricWindow, gauge types compare
 * the selected value directly, CLIENT types wrap the comparison in MetricAge with the client
 * offline timeout, and GLOBAL types wrap it in LastWriterWins.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DaysRemaining;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.LastWriterWins;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricsRegistrar;

import java.util.Arrays;
import java.util.List;

/**
 * GenericAlertSensor implements common alerting patterns.
 * 
 */
class GenericAlertSensor extends AbstractSensor {

    /**
     * Kept so the instance can reach the metric name, arguments and type it was built from.
     */
    final GenericAlertDefinition definition;

    GenericAlertSensor(GenericAlertDefinition definition, SensorType type,
            MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        this.definition = definition;
        ValueFilter expression;
        switch (definition.type) {
        case ANY_COUNTER_RATE_GREATER_ZERO_ALERT:
            Preconditions.checkArgument(arguments.isEmpty());
            expression = new Comparison(new MetricWindow(
                registry.select(definition.metricName, definition.metricArgs), 300.0),
                DoubleConstant2.ZERO, ComparisonOp.GREATER);
            break;
        case ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF:
            Preconditions.checkArgument(arguments.isEmpty());
            // For metricArgs {"hostname", "device-id"}, the selection uses ["device-id"] and the
            // target label is "hostname". An empty array makes copyOfRange throw, because its from
            // index 1 is greater than its to index 0.
            String[] suffix = Arrays.copyOfRange(definition.metricArgs, 1,
                    definition.metricArgs.length);
            String target = definition.metricArgs[0];
            // The windowed counter goes through DaysRemaining with the target label before it is
            // compared with zero.
            expression = new Comparison(new DaysRemaining(
                new MetricWindow(registry.select(definition.metricName, suffix), 300.0),
                target), DoubleConstant2.ZERO, ComparisonOp.GREATER);
            break;
        case ANY_COUNTER_RATE_GREATER_VALUE_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            MetricWindow window = new MetricWindow(
                registry.select(definition.metricName, definition.metricArgs), 300.0);
            // This threshold is parsed as a double, so "0.5" is accepted; text that does not parse
            // throws NumberFormatException.
            expression = new Comparison(window,
                    new DoubleConstant2(Double.parseDouble(arguments.get(0))), ComparisonOp.GREATER);
            break;
        case ANY_GAUGE_VALUE_GREATER_ZERO_ALERT:
            Preconditions.checkArgument(arguments.isEmpty());
            expression = new Comparison(
                registry.select(definition.metricName, definition.metricArgs), DoubleConstant2.ZERO,
                ComparisonOp.GREATER);
            break;
        case ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT:
            Preconditions.checkArgument(arguments.isEmpty());
            expression = new Comparison(
                registry.select(definition.metricName, definition.metricArgs), DoubleConstant2.ZERO,
                ComparisonOp.SMALLER);
            break;
        case ANY_GAUGE_VALUE_EQUALS_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            // Gauge thresholds use Integer.parseInt, so "1.5" throws NumberFormatException here
            // even though the counter threshold above accepts it.
            expression = new Comparison(
                registry.select(definition.metricName, definition.metricArgs),
                new DoubleConstant2(Integer.parseInt(arguments.get(0))), ComparisonOp.EQUAL);
            break;
        case ANY_GAUGE_VALUE_GREATER_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            expression = new Comparison(
                registry.select(definition.metricName, definition.metricArgs),
                new DoubleConstant2(Integer.parseInt(arguments.get(0))), ComparisonOp.GREATER);
            break;
        case ANY_GAUGE_VALUE_SMALLER_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            expression = new Comparison(
                registry.select(definition.metricName, definition.metricArgs),
                new DoubleConstant2(Integer.parseInt(arguments.get(0))), ComparisonOp.SMALLER);
            break;
        case ANY_TIMESTAMP_MILLIS_AGE_GREATER_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            AttributeSelection sel = registry.select(definition.metricName, definition.metricArgs);
            // The timestamp is combined with the current time through REVERSE_MINUS to give an
            // age, which is then compared with the integer argument.
            MetricArithmetic age = new MetricArithmetic(sel, GlobalNowValue.NOW,
                    ArithmeticOp.REVERSE_MINUS);
            expression = new Comparison(age,
                    new DoubleConstant2(Integer.parseInt(arguments.get(0))), ComparisonOp.GREATER);
            break;
        case ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT:
            Preconditions.checkArgument(arguments.isEmpty());
            Comparison condition = new Comparison(new MetricWindow(
                registry.select(definition.metricName, definition.metricArgs), 300.0),
                DoubleConstant2.ZERO, ComparisonOp.GREATER);
            // The rate comparison is wrapped in MetricAge, with the client offline timeout given
            // in milliseconds.
            expression = new MetricAge(condition, MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs());
            break;
        case ANY_CLIENT_GAUGE_VALUE_GREATER_ZERO_ALERT:
            Preconditions.checkArgument(arguments.isEmpty());
            Comparison cond = new Comparison(
                registry.select(definition.metricName, definition.metricArgs), DoubleConstant2.ZERO,
                ComparisonOp.GREATER);
            expression = new MetricAge(cond, MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs());
            break;
        case GLOBAL_GAUGE_VALUE_EQUALS_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            // The equality comparison is wrapped in LastWriterWins before it is registered.
            expression = new LastWriterWins(
                new Comparison(registry.select(definition.metricName, definition.metricArgs),
                        new DoubleConstant2(Integer.parseInt(arguments.get(0))), ComparisonOp.EQUAL));
            break;
        case GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT:
            Preconditions.checkArgument(arguments.isEmpty());
            expression = new LastWriterWins(
                new Comparison(registry.select(definition.metricName, definition.metricArgs),
                        DoubleConstant2.ZERO, ComparisonOp.GREATER));
            break;
        case GLOBAL_GAUGE_VALUE_GREATER_VALUE_ALERT:
            Preconditions.checkArgument(arguments.size() == 1);
            expression = new LastWriterWins(
                new Comparison(registry.select(definition.metricName, definition.metricArgs),
                        new DoubleConstant2(Integer.parseInt(arguments.get(0))), ComparisonOp.GREATER));
            break;
        default:
            // checkArgument(false) always throws IllegalArgumentException, so the null assignment
            // below never runs; it exists only so the variable is definitely assigned.
            Preconditions.checkArgument(false);
            // make javac happy
            expression = null;
            break;
        }
        // Every path that reaches this line has assigned a non-null expression.
        registerExpression(expression);
    }


}
