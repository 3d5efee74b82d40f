/*
 * Keeps the left samples whose String value is an older dotted version than the right side's value
 * under the same key. Keys missing on the right are dropped. Versions are compared part by part as
 * numbers, and the kept samples are copies.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

public class VersionOlderThan extends BinaryOperator {
  private final VersionOrder mode;

  public VersionOlderThan(AttributeSelection left, AttributeSelection right,
                          VersionOrder mode) {
    super(left, right, null);
    this.mode = mode;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map evaluate() {
    latestData.clear();
    final Map leftData = left.evaluate();
    final Map rightData = right.evaluate();
    latestData.clear();
    for (Object o : leftData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      final String leftValue = (String) entry.getValue().getValue();
      if (rightData.containsKey(entry.getKey())) {
        final String rightValue = (String) ((MetricSample) rightData.get(
            entry.getKey())).getValue();
        final MetricSample sample = entry.getValue().copy();
        boolean isOlder = isOlderVersion(leftValue, rightValue);
        if (isOlder) {
          latestData.put(entry.getKey(), sample);
        }
      }
    }
    return latestData;
  }

  private boolean isOlderVersion(String leftValue,
                                 String rightValue) {
    // Only OLDER exists, so this assert holds for every instance.
    assert mode == VersionOrder.OLDER;

    if (leftValue.equals(rightValue)) {
      return false;
    }
    // The dot is escaped because split takes a regex, so 1.2 becomes [1, 2].
    return isLessVersion(leftValue.split("\\."), rightValue.split("\\."));
  }

  private boolean isLessVersion(String[] version1, String[] version2) {
    try {
      // Only the common prefix is compared, so 1.2 against 1.2.1 counts as not older. Equal
      // strings were already rejected above.
      int minVersionLength = Math.min(version1.length, version2.length);
      for (int i = 0; i < minVersionLength; ++i) {
        // Parts are parsed as doubles, so 1.10 is newer than 1.9 and 01 equals 1. Example: 1.9.3
        // against 1.10 stops at 9 < 10 and returns true.
        if (Double.parseDouble(version1[i]) < Double.parseDouble(version2[i])) {
          return true;
        } else if (Double.parseDouble(version1[i]) >
                   Double.parseDouble(version2[i])) {
          return false;
        }
      }
      return false;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  @Override
  public String describe() {
    return mode.name();
  }

}
