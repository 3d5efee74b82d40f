/*
 * Draws operations per second for the last hour as two filled areas, read and write, over the base
 * class's time axis. The base class's redrawChart clears the old drawing, builds the x scale,
 * calls generateYAxis here, draws the axes and inner rectangle, and then calls generatePlots. The
 * data list needs at least two series, read at index 0 and write at index 1, because generatePlots
 * reads them by index.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.arrays.Array;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.github.gwtd3.api.svg.Axis;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.List;

import javax.inject.Inject;

/**
 * Graph representing operation metrics of the last hour
 */
public class GraphOperations extends GraphForDevice {

  public static interface WidgetMessages
      extends GraphForDevice.WidgetMessages {
    @Override
    @DefaultMessage("IOPS")
    @Description("Title for the graph")
    String graphTitle();

    @DefaultMessage("read operations/s: {0} (purple area)\nwrite operations/s:  {1} (red area)")
    @Description("Tooltip for the graph")
    String graphTooltip(String readIopsShort, String writeIopsShort);
  }

  /**
   * Points the shared CSS interface at this graph's own stylesheet and adds the class names for
   * the two areas.
   */
  public static interface Resources extends GraphForDevice.Resources {

    @Override
    @Source("css/GraphOperations.css")
    Css css();

    public interface Css extends GraphForDevice.Resources.Css {

      String areaReadIops();

      String areaWriteIops();

    }

  }

  private static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * Y-axis maximum
   */
  private double scaleMaximum;

  @Inject
  public GraphOperations() {
    super();
  }

  @Override
  protected String addGraphTitle() {
    return MESSAGES.graphTitle();
  }

  /**
   * Give the graph simplified yAxis instance, where values displayed
   * are numbers with appropriate SI prefixes
   *
   * @param referenceData - reference series of data, that shows values of used y-axes. This is used to set y-axes and calculate plots
   */
  @Override
  protected void generateYAxis(List<List<Double>> referenceData) {

    // One maximum over every series, so read and write share a scale; if the read maximum is 120
    // and the write maximum is 900, the domain is 0 to 900 and the write area reaches the top.
    scaleMaximum = calculateMaxValue(referenceData);

    y = (LinearScale) D3.scale.linear()
        .domain(0, scaleMaximum)
        .range(Array.fromDoubles(height, 0));

    // The "s" format writes ticks with SI prefixes, so 1500 shows as 1.5k.
    yAxis = D3
        .svg()
        .axis()
        .scale(y)
        .orient(Axis.Orientation.LEFT)
        .ticks(3)
        .tickSize(1)
        .tickFormat(D3.format("s"));
  }

  @Override
  protected void generatePlots(List<List<Double>> data) {

    // Get latest values: used to generate the tooltip
    String maxReadValue = NumberUnitFormatter.getNumberJoinedFormat().format(data.get(0).get(data.get(0).size() - 1).longValue());
    // The tooltip uses each series' last value, and longValue drops the fraction first, so 12.7
    // shows as 12.
    String maxWriteValue = NumberUnitFormatter.getNumberJoinedFormat().format(data.get(1).get(data.get(1).size() - 1).longValue());

    chartContainer.setTitle(MESSAGES.graphTooltip(maxReadValue, maxWriteValue));

    // Graph plots itself
    svg.append("path")
        .attr("class", CSS.areaReadIops())
        .attr("d", callArea(height, y, data.get(0).size()).generate(data.get(0)));

    // Write is appended after read, so it is painted over read where they overlap, and both sit
    // above the inner rectangle that formatChart added earlier.
    svg.append("path")
        .attr("class", CSS.areaWriteIops())
        .attr("d", callArea(height, y, data.get(1).size()).generate(data.get(1)));
  }

  private Area callArea(final int baseline, final LinearScale yScale, final int numberOfPoints) {
    return D3
        .svg()
        .area()
        .interpolate(Area.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element context, Value d, int index) {
            // Puts the newest point at systemTimeSec and each earlier point 10 seconds before it;
            // with 4 points, index 0 lands at systemTimeSec minus 30. It reads x, so generateXAxis
            // must run first.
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
