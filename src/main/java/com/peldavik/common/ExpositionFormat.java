package com.peldavik.common;

/**
 * Output formats for exported metrics.
 */
public enum ExpositionFormat {
  /**
   * Length-delimited binary protobuffer metric families.
   */
  PROTOBUF,
  /**
   * Metric families encoded in the protobuffer textual format.
   */
  PROTOBUF_TEXT,
  /**
   * Prometheus text exposition format.
   */
  PROMETHEUS_TEXT;
}
