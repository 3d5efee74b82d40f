package com.peldavik.metrics;

/**
 * A running time measurement that records the elapsed microseconds into its metric when stopped.
 */
public interface MetricTimer {

  /**
   * Begins a measurement; stop measures from the latest start.
   */
  void start();

  /**
   * Stops the timer, records and returns the elapsed microseconds.
   */
  long stop();

  /**
   * Stops the timer and records the elapsed microseconds under the given qualifier.
   */
  long stopQualified(String qualifier);

  /**
   * Drops the running measurement: nothing is recorded.
   */
  default void cancel() {
  }
}
