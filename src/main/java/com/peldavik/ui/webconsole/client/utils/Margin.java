package com.peldavik.ui.webconsole.client.utils;

/**
 * Margins in pixels between a chart's SVG border and its drawing area.
 */
public class Margin {

  public final int top;
  public final int left;
  public final int bottom;
  public final int right;

  /**
   * The argument order is top, left, bottom, right, not the clockwise order CSS uses.
   */
  public Margin(int top, int left, int bottom, int right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }
}
