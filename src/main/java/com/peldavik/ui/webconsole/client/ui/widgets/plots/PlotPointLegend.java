package com.peldavik.ui.webconsole.client.ui.widgets.plots;

/**
 * The legend of one point of a plot: its x label, its formatted y value and the color of its
 * series.
 */
public class PlotPointLegend {

  /**
   * All three stay null until set; nothing here checks, parses or formats them.
   */
  private String valueX;
  private String valueY;
  private String color;

  public String getValueX() {
    return valueX;
  }

  public void setValueX(String valueX) {
    this.valueX = valueX;
  }

  public String getValueY() {
    return valueY;
  }

  public void setValueY(String valueY) {
    this.valueY = valueY;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }
}
