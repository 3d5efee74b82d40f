/*
 * Base for sensors that evaluate a ValueFilter expression tree and report which metric samples
 * currently match it. A subclass constructor builds the tree and calls registerExpression, which
 * stores it and adds the sensor as a consumer of the registry. Each call to evaluate works only
 * after setActive(true): it stores the expression's result map, records whether the map is
 * non-empty and when, learns a qualifier from the first key once, and hands getViolations to the
 * monitor if one is set. evaluate, setActive, getValues, getViolations and the HTML writers
 * synchronize on the sensor, so readers see the map of one whole evaluation.
 */
package com.peldavik.alerts2;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.EvalConsumer;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring.MetricSample;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AbstractSensor is an implementation of alerting logic in the Sensor interface. It is
 * registered with a metric registry and evaluates a boolean expression.
 */
abstract class AbstractSensor extends SensorInstance implements EvalConsumer {

    /**
     * The registry the sensor joins in registerExpression and leaves in dispose.
     */
    protected final MetricRegistry registry;

    /**
     * True when the last enabled evaluation returned at least one matching entry.
     */
    private boolean conditionHolds = false;

    /**
     * Set only when the condition holds and left alone when it stops, so it marks the last
     * evaluation where the condition held, or 0 if it never did.
     */
    private long conditionSinceMillis = 0;

    /** Internal value based on which the condition was evaluated. */
    private Map values = null;

    /**
     * Starts false, so a new sensor produces nothing until setActive(true) is called.
     */
    private boolean enabled = false;

    /**
     * Starts empty and is filled from the first non-empty result; after that it stays fixed,
     * because evaluate calls extractQualifier only while it is empty.
     */
    private String qualifier;

    protected AbstractSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, arguments);
        this.registry = registry;
        this.qualifier = "";
    }

    @Override
    public synchronized void setActive(boolean active) {
        // This only gates evaluate; the sensor stays registered with the registry either way.
        this.enabled = active;
    }

    @Override
    public void reset() {
        // Reset recomputes from the current metrics rather than clearing the stored map, and does
        // nothing while the sensor is disabled.
        evaluate();
    }

    @Override
    public void dispose() {
        // Unregistering first stops the registry from driving evaluate; once the expression is
        // cleared, appendDescription reports it as not registered.
        registry.removeConsumer(this);
        expression = null;
    }

    /**
     * Register this sensor with a registry
     * 
     * @param expression tree to evaluate
     */
    protected void registerExpression(ValueFilter expression) {
        // The expression is stored before the sensor is added as a consumer, so any evaluate that
        // arrives through the registry finds it set.
        this.expression = expression;
        registry.addConsumer(this);
    }

    @Override
    synchronized public void evaluate() {
        // While disabled, the stored map, the condition flag and its timestamp are kept, and the
        // monitor is not told anything.
        if (!enabled) {
            return;
        }

        // The result maps string keys to MetricSample values, which is the shape getValues and
        // getViolations read back.
        Map now = this.expression.asMap();
        long timestamp = Clock.currentTimeMillis();
        this.values = now;
        // Any non-empty map counts as a hit. For example, two matching devices give conditionHolds
        // true and move the timestamp to now; an empty map clears the flag but keeps the old
        // timestamp.
        if (now.size() > 0) {
            conditionHolds = true;
            conditionSinceMillis = timestamp;
        } else {
            conditionHolds = false;
        }
        // The qualifier stays empty for as long as every result has been empty, so it is learned
        // from the first non-empty one.
        if (qualifier.isEmpty()) {
            extractQualifier(now);
        }
        // The full current list is sent on every enabled evaluation, including an empty list when
        // nothing matches.
        if (monitor != null) {
            assert qualifier != null;
            monitor.onRulesChanged(qualifier, getViolations());
        }
    }

    /** Takes the qualifier from the label name of the first key and remembers it */
    String extractQualifier(Map values) {
        // An empty map leaves the field unchanged, so the next evaluation tries again.
        if (values.isEmpty()) {
            return "";
        } else {
            // Only the first key in the map's iteration order is inspected. "device-id=abc" splits
            // into two parts and gives "device-id"; a key without "=", or one like "a=b=c" or
            // "a=", does not split into exactly two parts and is kept whole.
            String exampleKey = (String) values.keySet().iterator().next();
            String[] split = exampleKey.split("=");
            if (split.length != 2) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Value without parsable qualifier: %s %s",
                        type.getIdentifier(), exampleKey.toString());
                qualifier = exampleKey;
            } else {
                qualifier = split[0];
            }
            return qualifier;
        }
    }

    @Override
    synchronized public Map getValues() {
        // Builds a fresh map of each key to its sample's toString, so callers cannot change the
        // sensor's state. It is empty before the first enabled evaluation.
        Map result = Maps.newHashMap();
        if (this.values != null) {
            Set<Map.Entry<String, MetricSample>> set = this.values.entrySet();
            for (Map.Entry<String, MetricSample> entry : set) {
                result.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return result;
    }

    /**
     * @return list of maps of attributes responsible for firing this alert
     */
    @Override
    synchronized public ImmutableList getViolations() {
        // Builds one attribute map per matching sample from its "name=value" labels. For example,
        // the labels ["device-id=7", "hostname=h1"] become {device-id=7, hostname=h1}.
        ImmutableList.Builder builder = ImmutableList.builder();
        if (this.values != null) {
            Set<Map.Entry<String, MetricSample>> set = this.values.entrySet();
            for (Map.Entry<String, MetricSample> e : set) {
                Map<String, String> attributes = Maps.newHashMap();
                for (String label : e.getValue().getLabels()) {
                    assert label.contains("=") : this.type.getIdentifier() + " " + this.values;
                    String[] split = label.split("=");
                    // "flag=" splits into one part because Java drops trailing empty strings, and
                    // "a=b=c" splits into three parts; both store their first part with an empty
                    // value.
                    if (split.length != 2) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                "Value without parsable qualifier: %s %s", this.type.getIdentifier(),
                                e.toString());
                        attributes.put(split[0], "");
                    } else {
                        // If a label name repeats, the later value overwrites the earlier one.
                        attributes.put(split[0], split[1]);
                    }
                }
                builder.add(ImmutableMap.copyOf(attributes));
            }
        }
        return builder.build();
    }

    @Override
    public String getIdentifier() {
        return "Sensor[" + this.type.getIdentifier() + "]";
    }

    @Override
    public String getHumanReadableSummary() {
        return getIdentifier();
    }

    @Override
    public String toString() {
        // Seconds since the condition last held; if it never held, the timestamp is 0 and this
        // counts seconds from the epoch.
        long since = (Clock.currentTimeMillis() - conditionSinceMillis) / 1000L;
        return MoreObjects.toStringHelper(this).add("conditionHolds", conditionHolds)
                .add("sinceToForSec", since).add("expession", expression).toString();
    }

    /** Render the abstract syntax tree of the boolean expression of the sensor as HTML */
    @Override
    synchronized public void appendHtml(StringBuilder sb) {
        expression.appendHtml(sb);
    }

    @Override
    synchronized public void appendDescription(StringBuilder sb) {
        // The time is printed as raw epoch milliseconds, not as an age.
        sb.append("Condition: " + conditionHolds + " since " + conditionSinceMillis + "ms");
        sb.append("<ul>");
        // The expression is null before registerExpression runs and after dispose.
        if (expression != null) {
            sb.append("<li>");
            expression.appendHtml(sb);
            sb.append("</li>");
        } else {
            sb.append("<li>");
            sb.append("(Expression not registered)");
            sb.append("</li>");
        }
        sb.append("</ul>");
    }

    /**
     * Replaces the stored map directly, without changing conditionHolds, its timestamp or the
     * monitor.
     */
    void setValues(Map values) {
        this.values = values;
    }

    /**
     * Root of the evaluated tree: set by registerExpression and cleared by dispose.
     */
    private ValueFilter expression;
}
