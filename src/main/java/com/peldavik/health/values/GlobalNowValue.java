/*
 * Supplies the global clock's current time in milliseconds as a selection that answers every key.
 * Each get or evaluate reads the clock afresh and uses that one reading as both the sample value
 * and its timestamp. asMap returns the instance itself.
 */
package com.peldavik.health.values;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class GlobalNowValue extends HashMap<String, MetricSample> implements AttributeSelection {

    public static final GlobalNowValue NOW = new GlobalNowValue();

    private final String[] labels;

    public GlobalNowValue(String ... labels) {
        this.labels = labels;
    }

    public MetricSample evaluate(Object obj) {
        long now = Clock.globalNowMillis();
        return MetricSample.createSample(labels, Double.valueOf(now), now);
    }

    @Override
    public Map<String, MetricSample> asMap() {
        return this;
    }

    @Override
    public boolean containsKey(Object key) {
        return true;
    }

    @Override
    public String describe() {
        // Reads the clock again, so the text may differ from a sample taken moments before.
        return "GlobalNow(" + Clock.globalNowMillis() + ")";
    }

    @Override
    public String getSummary() {
        return describe();
    }

    @Override
    public void appendHtml(StringBuilder sb) {
        // The description is HTML-escaped before it is wrapped in strong tags.
        sb.append("<strong>")
                .append(HtmlEscapers.htmlEscaper().escape(describe()))
                .append("</strong>");
    }

    @Override
    public MetricSample get(Object obj) {
        return evaluate(obj);
    }
}
