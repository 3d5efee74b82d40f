package com.peldavik.common.report;

/** The bar layout of a chart: one or two value series, split by storage tier or not. */
public enum ChartType {
  ONE_BAR_ONE_Y_UNIT,
  /**
   * Each _TIERING kind is the form of the layout before it with bars split by tier.
   */
  ONE_BAR_ONE_Y_UNIT_TIERING,
  TWO_BARS_TWO_Y_UNITS,
  TWO_BARS_TWO_Y_UNITS_TIERING
}
