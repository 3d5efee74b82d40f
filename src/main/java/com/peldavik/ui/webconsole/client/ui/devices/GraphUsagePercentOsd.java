/*
 * Draws device capacity usage for the last hour as one filled area. No generateYAxis override is
 * given, so it keeps the base class's 0 to 1 scale with percent ticks, and values are expected as
 * fractions. Only the first series is read and plotted, so the data list must contain at least one
 * series.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.List;

import javax.inject.Inject;

/**
 * Graph displaying current and past OSD usage in percent: the y-axis always goes up to 1 (or 100%).
 */
public class GraphUsagePercentOsd extends GraphForDevice {

  public static interface WidgetMessages
      extends GraphForDevice.WidgetMessages {
    @Override
    @DefaultMessage("capacity usage")
    @Description("Title for the graph")
    String graphTitle();

    @DefaultMessage("device capacity usage: {0} (sky-blue area)")
    @Description("Tooltip for the graph")
    String graphTooltip(String deviceUsage);

    @DefaultMessage("100%")
    @Description("Label for current usage in %")
    String currentUsage();
  }

  public static interface Resources extends GraphForDevice.Resources {

    @Override
    @Source("css/GraphUsagePercentOsd.css")
    Css css();

    public interface Css extends GraphForDevice.Resources.Css {

      String area();

    }

  }

  private static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  @Inject
  public GraphUsagePercentOsd() {
    super();
  }

  @Override
  protected String addGraphTitle() {
    return MESSAGES.graphTitle();
  }

  @Override
  protected void generatePlots(List<List<Double>> data) {

    // Get last value, which is the most recent: used to generate the tooltip
    String maxReadValue = NumberFormat.getPercentFormat().format(data.get(0).get(data.get(0).size() - 1));
    // getPercentFormat scales by 100, so a newest value of 0.42 appears in the tooltip as 42%.
    chartContainer.setTitle(MESSAGES.graphTooltip(maxReadValue));

    // Graph is plotting itself ...
    svg.append("path")
        .attr("class", CSS.area())
        // passing data to the area
        .attr("d", callArea(height, y, data.get(0).size()).generate(data.get(0)));

  }

  /**
   * Set up area parameters: x & y values
   */
  private Area callArea(final int baseline, final LinearScale yScale, final int numberOfPoints) {
    // Fills from the baseline (the plot height, which is the x-axis) up to each value; on the 0 to
    // 1 scale, a value of 0.5 reaches half the height.
    return D3
        .svg()
        .area()
        .interpolate(Area.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element context, Value d, int index) {
            // Same time layout as the other graphs: the newest sample is at systemTimeSec and
            // earlier samples fall every 10 seconds before it.
            return x.apply(systemTimeSec - (numberOfPoints - (index + 1)) * 10).asDouble();
          }
        })
        .y0(baseline)
        .y1(new DatumFunction<Double>() {
          @Override
          public Double apply(Element context, Value d, int index) {
            return yScale.apply(d.asDouble()).asDouble();
          }
        });
  }

}
