/*
 * Returns at most limit parent entries with the largest Double values, in descending order. It
 * copies the parent's entries into a list and sorts them with the descending comparator. It then
 * inserts the first entries into a linked map, so iteration keeps that order.
 */
package com.peldavik.health.values;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Filter's 'top' values only.
 *
 */
public class WindowExpression extends ValueFilter {
  private final int limit;
  private final List sortedEntries = Lists.newLinkedList(); 
  private static final Comparator VALUE_DESC = new DescendingValueComparator();

  public WindowExpression(AttributeSelection parent, int limit) {
    super(parent);
    this.limit = limit;
    this.latestData = Maps.newLinkedHashMap();
  }

  @Override
  public Map evaluate() {
    sortedEntries.clear();
    latestData.clear();
    for (Object o : parent.evaluate().entrySet()) {
      sortedEntries.add((Map.Entry<?, ?>) o);
    }
    Collections.sort(sortedEntries, VALUE_DESC);

    int n = 0;
    for (Object o : sortedEntries) {
      Map.Entry<String, MetricSample> value = (Map.Entry<String, MetricSample>) o;
      latestData.put(value.getKey(), value.getValue());

      // The check comes after the insert, so a limit of zero or below still keeps one entry.
      if (++n >= limit) {
        break;
      }
    }

    return latestData;
  }

  @Override
  public String describe() {
    return "Top[" + limit + "]";
  }

}
