package com.peldavik.ui.webconsole.client.utils;

/**
 * Helpers for values given in percent.
 */
public final class Percent {

  private Percent() {
  }

  /**
   * Clamps a percentage into 0..100, e.g. a utilization of 130 gives 100 and -5 gives 0.
   */
  public static double capPercentAt100And0(double percent) {
    // NaN passes through unchanged, because Math.min and Math.max return NaN.
    return Math.max(0, Math.min(100, percent));
  }
}
