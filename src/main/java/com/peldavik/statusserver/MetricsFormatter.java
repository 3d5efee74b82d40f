/*
 * Turns metric samples into HTML fragments for a status page. formatSamples sorts a copy of the
 * samples by qualifier text, then picks a formatter by the metric's value type. Counter, gauge and
 * string metrics become either one bare value or a table keyed by comma-joined qualifiers, and
 * counter maps become small bar charts drawn with sized div elements. Numbers pass through
 * formatDoubleValue and formatLongValue, which choose unit-aware text and add a readable date to
 * large time values.
 */
package com.peldavik.statusserver;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.html.HtmlEscapers;
import com.peldavik.proto.Metrics.CounterMap;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.ValueSample;
import com.peldavik.proto.RPC;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MetricsFormatter {
  /**
   * One raw comparator is shared by every call; it casts both arguments to ValueSample, so it may
   * only sort sample lists.
   */
  private static Comparator sampleComparator = new SampleQualifierComparator();

  /**
   * Returns HTML formatted sample description
   */
  static String formatSamples(MetricDescription metric,
      List<ValueSample> samplesList) {
    // Returning early here means the private formatters below, reached only through this method,
    // always get at least one sample.
    if (samplesList.isEmpty()) {
      return "<i>not set</i>";
    }
    // Sorting a copy leaves the caller's list in its order; samples are ordered by the string form
    // of their qualifier lists, so table rows come out in a repeatable order.
    List<ValueSample> samples = new ArrayList<ValueSample>(samplesList);
    samples.sort(sampleComparator);
    switch (metric.getValueType()) {
    case COUNTER:
      return formatCounter(metric, samples);
    case GAUGE:
      return formatGauge(metric, samples);
    case STRING:
      return formatString(metric, samples);
    case COUNTER_MAP:
      return formatCounterMap(metric, samples);
    }
    // Reached for any value type that has no case above.
    return "unknown metric type";
  }

  /**
   * With several samples, each qualifier list is joined with commas to form the row key, e.g.
   * qualifiers [a, b] give key "a,b".
   */
  private static String formatCounter(MetricDescription metric,
      List<ValueSample> samplesList) {
    if (samplesList.size() == 1 && samplesList.get(0).getQualifierCount() == 0) {
     // Show only single value if there is no other data dimension
      return formatDoubleValue(metric.getUnit(),
          samplesList.get(0).getDoubleValue());
    }
    Multimap<String, String> table = ArrayListMultimap.create();
    for (ValueSample sample : samplesList) {
      String qualifier = String.join(",", sample.getQualifierList());
      // ArrayListMultimap keeps every value put under a key, so two samples whose qualifiers join
      // to the same string share one row.
      table.put(qualifier, formatDoubleValue(metric.getUnit(), sample.getDoubleValue()));
    }
    return HtmlTable.formatMultimap(table, true);
  }

  /**
   * Formats gauges exactly as formatCounter formats counters.
   */
  private static String formatGauge(MetricDescription metric,
      List<ValueSample> samplesList) {
    if (samplesList.size() == 1 && samplesList.get(0).getQualifierCount() == 0) {
      // Show only single value if there is no other data dimension
      return formatDoubleValue(metric.getUnit(),
          samplesList.get(0).getDoubleValue());
    }
    Multimap<String, String> table = ArrayListMultimap.create();
    for (ValueSample sample : samplesList) {
      String qualifier = String.join(",", sample.getQualifierList());
      table.put(qualifier, formatDoubleValue(metric.getUnit(), sample.getDoubleValue()));
    }
    return HtmlTable.formatMultimap(table, true);
  }

  /**
   * Same layout as the numeric formatters, but text is HTML-escaped instead of unit-formatted, so
   * characters such as < and & show as text.
   */
  private static String formatString(MetricDescription metric,
      List<ValueSample> samplesList) {
    if (samplesList.size() == 1 && samplesList.get(0).getQualifierCount() == 0) {
      // Show only single value if there is no other data dimension
      return HtmlEscapers.htmlEscaper().escape(samplesList.get(0).getTextValue());
    }
    Multimap<String, String> table = ArrayListMultimap.create();
    for (ValueSample sample : samplesList) {
      String qualifier = String.join(",", sample.getQualifierList());
      table.put(qualifier, HtmlEscapers.htmlEscaper().escape(sample.getTextValue()));
    }
    return HtmlTable.formatMultimap(table, true);
  }

  /**
   * Builds one three-row table per sample: labels, a bar per label scaled to the largest count,
   * and raw counts. Tables are stored in a HashMap under the joined qualifiers, so a later sample
   * with the same key replaces an earlier one.
   */
  private static String formatCounterMap(MetricDescription metric,
                                         List<ValueSample> samplesList) {
    Map<String, String> table = Maps.newHashMap();
    for (ValueSample sample : samplesList) {
      CounterMap counterMap = sample.getCounterMap();
      StringBuffer sb = new StringBuffer("<table border=\"0\">");

      sb.append("<tr>");
      for (long index : counterMap.getEntryLabelDefinitionList()) {
        String label = "";
        try {
          // For the metric named "/rpc", label numbers are read as RPC error type numbers, with 0
          // shown as success.
          if (metric.getName().equals("/rpc")) {
            if (index == 0) {
              // success
              label = "Ok";
            } else {
              label = RPC.ErrorType.forNumber((int) index).toString();
            }
          } else if (metric.getUnit() == Unit.BYTES) {
            // Unit labels are the formatted label number followed by an ellipsis; units not listed
            // here leave the label empty.
            label = UnitFormatter.formatBinaryBytes(index) + "\u2026";
          } else if (metric.getUnit() == Unit.MILLISECONDS) {
            label = UnitFormatter.formatShortDuration(index) + "\u2026";
          } else if (metric.getUnit() == Unit.MICROSECONDS) {
            label = UnitFormatter.formatMicrosDuration(index) + "\u2026";
          } else if (metric.getUnit() == Unit.SECONDS) {
            label = UnitFormatter.formatShortDuration(index * 1000) + "\u2026";
          } else if (metric.getUnit() == Unit.NO_UNIT) {
            label = String.valueOf(index);
          }
        } catch(NumberFormatException ignore) {
        }
        sb.append("<td>");
        sb.append(label);
        sb.append("</td>");
      }
      sb.append("</tr>");

      // move data to a HashMap
      Map<Long, Long> dataMap = Maps.newHashMap();
      // A defined label with no entry counts as 0, and entries whose label is not in the
      // definition list are never drawn.
      for (CounterMap.Entry entry : counterMap.getEntryList()) {
        dataMap.put(entry.getLabel(), entry.getCount());
      }

      // Starting at 1 keeps the division below from dividing by zero when every count is 0.
      long max = 1;
      for (long index : counterMap.getEntryLabelDefinitionList()) {
        max = Math.max(max, dataMap.getOrDefault(index, 0L));
      }

      long maxHeight = 20;
      // Counts 0, 3, 6 give max 6 and heights 0, 50, 100 with top margins 100, 50, 0, so bars line
      // up at the bottom; if no count exceeds 1, a count of 1 draws a 20 px bar.
      if (max != 1) {
        maxHeight = 100;
      }
      sb.append("<tr>");
      for (long index : counterMap.getEntryLabelDefinitionList()) {
        long value = dataMap.getOrDefault(index, 0L);
        long height = value * maxHeight / max;
        long marginTop = maxHeight - height;
        sb.append("<td>");
        sb.append("<div style='background:blue;"
            + "height:" + height + "px;"
            + "margin-top:" + marginTop + "px;"
            + "width:20px;'></div>");
        sb.append("</td>");
      }
      sb.append("</tr>");
      sb.append("<tr>");
      for (long index : counterMap.getEntryLabelDefinitionList()) {
        long value = dataMap.getOrDefault(index, 0L);
        sb.append("<td style=\"text-align:left;\">");
        sb.append(value);
        sb.append("</td>");
      }
      sb.append("</tr>");
      sb.append("</table>");
      String qualifier = String.join(",", sample.getQualifierList());
      table.put(qualifier, sb.toString());
    }
    return HtmlTable.formatMap(table, false);
  }

  /**
   * Time units show the raw number, a readable duration where one is formatted, then a date when
   * the value is large enough, e.g. 1500 ms gives "1500ms / " plus formatShortDuration(1500) and
   * no date.
   */
  static String formatLongValue(Unit unit, long value) {
    switch(unit) {
    case BYTES:
      return UnitFormatter.formatBinaryBytes(value);
    case SECONDS:
      // Seconds are multiplied by 1000 and microseconds divided by 1000 so formatTimestamp always
      // gets epoch milliseconds.
      return Long.toString(value) + 's' + formatTimestamp(value * 1000);
    case MILLISECONDS:
      return Long.toString(value) + "ms / " +
          UnitFormatter.formatShortDuration(value) +
          formatTimestamp(value);
    case MICROSECONDS:
      return Long.toString(value) + "\u00b5s / " +
          UnitFormatter.formatMicrosDuration(value) +
          formatTimestamp(value / 1000);
    default:
      return Long.toString(value);
    }
  }

  private static String formatTimestamp(long timestamp) {
    // only values after early 2010 are shown as a date
    if (timestamp > 1262351580000L)  {
      // Date.toString renders in the JVM's default time zone.
      return " / " + new Date(timestamp).toString();
    } else {
      return "";
    }
  }

  private static String formatDoubleValue(Unit unit, double value) {
    switch(unit) {
      case BYTES:
      case SECONDS:
      case MICROSECONDS:
      case MILLISECONDS:
        // The cast drops the fraction toward zero, e.g. 2.9 seconds shows as 2s; other units keep
        // full double text such as "3.0".
        return formatLongValue(unit, (long) value);
      default:
        return Double.toString(value);
    }
  }
}
