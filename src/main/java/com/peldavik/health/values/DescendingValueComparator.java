/*
 * Orders map entries by their samples' Double values, largest first, by passing the two arguments
 * to Double.compare in swapped order. Values that are not Double fail the cast.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.MetricSample;

import java.util.Comparator;
import java.util.Map;

class DescendingValueComparator implements Comparator {
  public int compareDescending(Map.Entry first, Map.Entry second) {
    Double leftValue = (Double) ((MetricSample) second.getValue()).getValue();
    Double rightValue = (Double) ((MetricSample) first.getValue()).getValue();
    return Double.compare(leftValue, rightValue);
  }

  @Override
  public int compare(Object key, Object key1) {
    return compareDescending((Map.Entry) key, (Map.Entry) key1);
  }
}
