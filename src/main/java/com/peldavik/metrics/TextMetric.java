package com.peldavik.metrics;

import com.google.common.collect.Lists;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.List;

/**
 * Text value object, which can mutate its output value dynamically.
 */
public class TextMetric {

  private final List qualifiers;

  private volatile String value;

  TextMetric(String qualifier) {
      // A comma-separated qualifier becomes one entry per part, like the counter names.
      if (qualifier.contains(",")) {
          qualifiers = Lists.newArrayList(qualifier.split(","));
      } else {
          qualifiers = Lists.newArrayList(new String[] { qualifier });
      }
      value = "";
  }

  public void setValue(String value) {
      this.value = value;
  }

  public void clear() {
      // null, not the empty string, is the cleared marker that makes toSample() return null.
      value = null;
  }

  /**
   * Create a snapshot of the current value, or null after a clear.
   *
   * @param timestampMillis
   *            Timestamp to set.
   */
  ValueSample toSample(long timestampMillis) {
      // Read the volatile field once so a concurrent clear() cannot null it between check and use.
      String valueLocal = value;
      if (valueLocal == null) {
          return null;
      }
      return ValueSample.newBuilder().addAllQualifier(qualifiers)
              .setTextValue(String.valueOf(valueLocal)).setTimestampMillis(timestampMillis)
              .build();
  }
}
