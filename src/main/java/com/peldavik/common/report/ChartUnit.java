package com.peldavik.common.report;

/** The unit of a chart's values, which decides how axis labels and tooltips format them. */
public enum ChartUnit {
  COUNT,
  /**
   * Binary units step by 1024, decimal ones by 1000.
   */
  BYTES_BINARY,
  BYTES_DECIMAL,
  AGE_DAYS,
  FUTURE_DAYS
}
