/*
 * Renders one metric as a title, a formatted value with its unit, and a horizontal bar whose
 * filled width shows the value as a fraction of a maximum. The constructor builds the nested
 * tables, keeps the two labels and the filler panel for later updates, then shows a zero reading.
 * The PlotData overload reduces a series to its last and largest points and hands them to the long
 * overload, which rewrites the labels for the chosen unit and resizes the filler.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Simple widget that shows bar with value in relation to some max value and displays
 * absolute number of the value.
 */
public class MetricDisplayWidget extends Composite {

  /**
   * Selects how setData formats the value: BYTE and BYTE_PER_SEC both use the decimal bytes short
   * format, the latter with "/s" added to its unit, while COUNT_PER_SEC prints a plain integer
   * with a fixed "/s" unit.
   */
  public enum ValueUnit {
    BYTE,
    COUNT_PER_SEC,
    BYTE_PER_SEC
  }

  public interface Resources extends ClientBundle {
    @Source("css/MetricDisplayWidget.css")
    Css css();

    interface Css extends CssResource {
      String indicatorBar();

      String valueBox();

      String valueLabel();

      String unitLabel();

      /**
       * Element that becomes bigger with increasing metric value
       */
      String filler();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once when the class loads, so the class names taken from CSS are
    // styled before any instance is shown.
    CSS.ensureInjected();
  }

  /**
   * Full bar width in pixels; it sets the track's width and caps the filler through maxWidth, so a
   * value above its maximum still draws no wider than 90px.
   */
  private static final double MAX_WIDTH = 90;

  private Label valueLabel;
  private Label unitLabel;
  private SimplePanel filler;
  private ValueUnit unit;

  public MetricDisplayWidget(String chartName, ValueUnit unit, String fillerColor) {
    // Must be non-null: setData switches on it, and a switch over a null enum throws
    // NullPointerException.
    this.unit = unit;
    final FlexTableExtended headElement = new FlexTableExtended(0);
      final Label chartTitleLabel = new Label(chartName);
      chartTitleLabel.addStyleName(APPStyle.getCss().label10_16_M());
      headElement.setWidget(0, 0, chartTitleLabel);
    // chart and details table
    final FlexTableExtended chartTable = new FlexTableExtended(0);
    // Row 0 of the outer table holds the title and row 1 this table, whose cell (0,0) carries the
    // number box and cell (0,1) the bar.
    headElement.setWidget(1, 0, chartTable);
      // display number
      FlexTableExtended numberPanel = new FlexTableExtended(0);
      numberPanel.addStyleName(CSS.valueBox());
      chartTable.setWidget(0, 0, numberPanel);
      valueLabel = new Label();
        valueLabel.setStyleName(CSS.valueLabel());
        valueLabel.addStyleName(APPStyle.getCss().label14_17_M());
      numberPanel.setWidget(0, 0, valueLabel);
      numberPanel.getElement().getStyle().setBackgroundColor(APPStyle.getCss().blue2());
      unitLabel = new Label();
        unitLabel.setStyleName(CSS.unitLabel());
        unitLabel.addStyleName(APPStyle.getCss().label11_16_R());
        unitLabel.getElement().getStyle().setColor(APPStyle.getCss().gray2());
      numberPanel.setWidget(0, 1, unitLabel);

      // indicator bar
      HorizontalPanel horizontalBar = new HorizontalPanel();
      chartTable.setWidget(0, 1, horizontalBar);
      FlowPanel verticalBar = new FlowPanel();
      verticalBar.addStyleName(CSS.indicatorBar());
      verticalBar.getElement().getStyle().setWidth(MAX_WIDTH, Style.Unit.PX);
      horizontalBar.add(verticalBar);
      filler = new SimplePanel();
      filler.addStyleName(CSS.filler());
      filler.getElement().getStyle().setBackgroundColor(fillerColor);
      filler.getElement().getStyle().setOpacity(0.6);
      filler.getElement().getStyle().setProperty("maxWidth", MAX_WIDTH, Style.Unit.PX);
      verticalBar.add(filler);

    // Runs before initWidget so the labels show a formatted zero and the filler starts at its 1px
    // minimum.
    setData(0L, 0L);
    initWidget(headElement);
  }



  public void setData(long currentValue, long maximumValue) {
    // refresh label
    switch (unit) {
      case BYTE:
        NumberUnitFormatter.FormatEntity decimalBytesEntity =
            NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentValue);
        valueLabel.setText(decimalBytesEntity.getFormattedNumber());
        unitLabel.setText(decimalBytesEntity.getFormattedUnit());
        break;
      case BYTE_PER_SEC:
        NumberUnitFormatter.FormatEntity decimalBytesPerSecEntity =
            NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentValue);
        valueLabel.setText(decimalBytesPerSecEntity.getFormattedNumber());
        unitLabel.setText(decimalBytesPerSecEntity.getFormattedUnit() + "/s");
        break;
      case COUNT_PER_SEC:
        valueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat("#").format(currentValue));
        unitLabel.setText("/s");
        break;
      default:
        break;
    }

    // refresh bar
    double quotient = 0;
    // A zero maximum leaves the quotient at 0 instead of dividing by zero. Example: currentValue
    // 45 and maximumValue 180 give 0.25 and a width of 22.5px.
    if(maximumValue != 0) {
      quotient = (double)currentValue / maximumValue;
    }
    double barHeight = MAX_WIDTH * quotient;
    //do not set value lower than 1
    barHeight = barHeight <= 1 ? 1 : barHeight;
    filler.getElement().getStyle().setWidth(barHeight, Style.Unit.PX);
  }

  public void setData(@Nullable PlotData plotData) {
    if (plotData == null) {
      setData(0, 0);
      return;
    }
    // Runs before the Ys are read, so the maximum and current value are taken from the converted
    // values.
    plotData.convertNegativeYsToZero();
    List<Double> values = plotData.getYs();
    if(values == null || values.isEmpty()) {
      setData(0, 0);
      return;
    }
    // Example: Ys of [3.0, 10.0, 7.9] give a maximum of 10 and, after longValue truncates 7.9, a
    // current value of 7, which draws a 63px bar.
    final double maximum = Collections.max(values);
    // a graph's last point is the metric's current value
    long currentValue = values.get(values.size() - 1).longValue();
    setData(currentValue, (long) maximum);
  }
}
