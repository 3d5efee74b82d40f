/*
 * Draws device throughput for the last hour: read and write as filled areas and read-scrub as a
 * line, over the base class's time axis. The base class's redrawChart clears the old drawing,
 * builds the x scale, calls generateYAxis here to scale from 0 to the largest value in all series,
 * draws the axes and inner rectangle, and then calls generatePlots. The data list needs at least
 * three series in read, write, read-scrub order, because generatePlots reads indexes 0 to 2
 * directly.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.arrays.Array;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.github.gwtd3.api.svg.Axis;
import com.github.gwtd3.api.svg.Line;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.List;

import javax.inject.Inject;

/**
 * Graph displaying throughput metrics of the last hour
 */
public class GraphThroughput extends GraphForDevice {

  public static interface WidgetMessages
      extends GraphForDevice.WidgetMessages {
    @Override
    @DefaultMessage("device throughput")
    @Description("Title for the graph")
    String graphTitle();

    @DefaultMessage("read/s: {0} (blue area)\nwrite/s: {1} (green area)\nread_scrub/s: {2} (pink line)")
    @Description("Tooltip for the graph")
    String graphTooltip(String readSub,
                        String writeSub,
                        String readScrubSub);
  }

  /**
   * Uses this graph's own stylesheet, which must also define the two area classes and the line
   * class declared below.
   */
  public static interface Resources extends GraphForDevice.Resources {

    @Override
    @Source("css/GraphThroughput.css")
    Css css();

    public interface Css extends GraphForDevice.Resources.Css {

      String areaRead();

      String areaWrite();

      String lineReadScrub();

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
  public GraphThroughput() {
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

    // The maximum covers the scrub series as well, so the scrub line's highest point reaches the
    // top of the plot and does not go above it.
    scaleMaximum = calculateMaxValue(referenceData);

    y = (LinearScale) D3.scale.linear()
        .domain(0, scaleMaximum)
        .range(Array.fromDoubles(height, 0));

    // Three ticks with SI prefixes, so a value of 2000000 is labelled 2M.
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
    String maxReadValue = NumberUnitFormatter.getDecimalBytesJoinedShortFormat().format(data.get(0).get(data.get(0).size() - 1).longValue());
    // Each tooltip value is the series' last element, cut to a whole number by longValue before it
    // is formatted as bytes.
    String maxWriteValue = NumberUnitFormatter.getDecimalBytesJoinedShortFormat().format(data.get(1).get(data.get(1).size() - 1).longValue());
    String maxReadScrubValue = NumberUnitFormatter.getDecimalBytesJoinedShortFormat().format(data.get(2).get(data.get(2).size() - 1).longValue());

    chartContainer.setTitle(MESSAGES.graphTooltip(maxReadValue, maxWriteValue, maxReadScrubValue));

    // Graph is plotting itself ...
    svg.append("path")
        .attr("class", CSS.areaRead())
        // passing data to the area
        .attr("d", callArea(height, y, data.get(0).size()).generate(data.get(0)));

    // Appended after the read area, so write is painted on top of read where they overlap.
    svg.append("path")
        .attr("class", CSS.areaWrite())
        .attr("d", callArea(height, y, data.get(1).size()).generate(data.get(1)));

    // The line is appended last, so it stays visible above both filled areas.
    svg.append("path")
        .attr("class", CSS.lineReadScrub())
        // passing data to the line
        .attr("d", callLine(y, 1, data.get(2).size()).generate(data.get(2)));
  }

  /**
   * The area is filled from the fixed baseline (the plot height, which is the x-axis) up to each
   * scaled value; BASIS interpolation smooths the edge, so the curve need not pass exactly through
   * each sample.
   */
  private Area callArea(final int baseline, final LinearScale yScale, final int numberOfPoints) {
    return D3
        .svg()
        .area()
        .interpolate(Area.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element context, Value d, int index) {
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

  private Line callLine(final LinearScale yScale, final double scaleFactor, final int numberOfPoints) {
    return D3
        .svg()
        .line()
        .interpolate(Line.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element context, Value d, int index) {
            // The newest sample sits at systemTimeSec and each earlier one 10 seconds before it;
            // with 362 points, index 0 lands 3610 seconds back, which is the left edge of the time
            // window.
            return x.apply(systemTimeSec - (numberOfPoints - (index + 1)) * 10).asDouble();
          }
        })
        .y(new DatumFunction<Double>() {
          @Override
          public Double apply(Element context, Value d, int index) {
            // The value is multiplied by scaleFactor before scaling; generatePlots passes 1, so
            // the values are drawn unchanged.
            return yScale.apply(d.asDouble() * scaleFactor).asDouble();
          }
        });
  }

}
