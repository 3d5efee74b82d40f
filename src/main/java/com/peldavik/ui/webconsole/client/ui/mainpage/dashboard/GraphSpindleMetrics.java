/*
 * Draws a one-hour disk activity chart as an SVG through the D3 wrapper. Two byte-rate lines sit
 * on a left axis, two operation-count lines on a right axis, and a busy-time area uses a fixed 0
 * to 1 scale. The constructor sizes the plot from CSS constants and shows a loading text. Each
 * setChartData call pads empty series and hands them to redrawChart, which clears the old drawing,
 * rebuilds scales and axes, writes the latest-value labels through formatChart and appends one
 * path per series. Scales, point count and current time live in fields because the D3 accessor
 * callbacks read them while paths are generated.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.arrays.Array;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.github.gwtd3.api.svg.Axis;
import com.github.gwtd3.api.svg.Line;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.utils.Margin;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Expects five series in order: bytes read, bytes written, read IOPS, write IOPS and busy time.
 * Each series holds one sample per 10 seconds, oldest first, and its last entry is shown as the
 * current value.
 */
public class GraphSpindleMetrics extends Composite {

  /**
   * Localizable strings used by this widget.
   */
  @SuppressWarnings("DefaultAnnotationParam")
  public interface WidgetMessages extends Messages {
    @DefaultMessage("loading Spindle Metrics...")
    @LocalizableResource.Description("Message appearing before data are loaded")
    String loading();

    @DefaultMessage("Spindle Metrics")
    @LocalizableResource.Description("Title for the graph")
    String title();

    /**
     * The argument is an already formatted string, so unit handling happens in redrawChart, not in
     * the message.
     */
    @DefaultMessage("read/s: {0}")
    @LocalizableResource.Description("Label for data read")
    String dataRead(String bytes);

    @DefaultMessage("write/s: {0}")
    @LocalizableResource.Description("Label for data write")
    String dataWrite(String bytes);

    @DefaultMessage("busy time: {0}")
    @LocalizableResource.Description("Label for transfered bytes")
    String busyTime(String time);

    @DefaultMessage("read IOPS: {0}")
    @LocalizableResource.Description("Label for read IOPS")
    String readIops(String iops);

    @DefaultMessage("write IOPS: {0}")
    @LocalizableResource.Description("Label for write IOPS")
    String writeIops(String iops);
  }

  /**
   * Resources containing css.
   */
  public interface Resources extends ClientBundle {
    @Source("css/GraphSpindleMetrics.css")
    Css css();

    interface Css extends CssResource {
      /**
       * Outer SVG size in pixels; the constructor subtracts the margins from these to get the
       * plotting area.
       */
      int svgWidth();

      int svgHeight();

      int marginTop();

      int marginLeft();

      int marginBottom();

      int marginRight();

      String axis();

      String x();

      String y();

      String informer();

      String inner();

      String title();

      String area();

      String line();

      String line1();

      String line2();

      String line3();

      String colorBusyTime();

      String colorDataRead();

      String colorDataWritten();

      String colorReadIops();

      String colorWriteIops();

    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  /**
   * Divisor for raw busy-time samples: 1000 maps to the top of the 0 to 1 busy scale, so a sample
   * of 250 plots at one quarter of the height. The error text in callArea reads the quotient as
   * seconds.
   */
  private static final long Y_AXIS_BUSY_TIME_SCALE = 1000;

  static {
    // inject global styles
    CSS.ensureInjected();
  }

  /**
   * Selects which pair of series calculateMaxValue compares; BUSY_TIME has no pair there and makes
   * it throw, since busy time uses the fixed y3 scale.
   */
  enum Group {
    READ_WRITE,
    IOPS,
    BUSY_TIME
  }

  /**
   * Inner plot size, plus the longest series length from the last redraw, which the x accessors
   * use to place each sample.
   */
  private int width, height, numberOfPoints;
  private long systemTimeSec;
  /**
   * Upper domain bounds for the left and right y scales, recomputed on each redraw from the
   * largest sample in each pair.
   */
  private Double readWriteScaleMaximum, iopsScaleMaximum;
  /**
   * Latest-value texts for the header labels, set in redrawChart before formatChart reads them.
   */
  private String bytesRead, bytesWritten, readIops, writeIops, busyTime;
  private final FlowPanel chartContainer;
  private Margin margin = new Margin(CSS.marginTop(), CSS.marginLeft(),
      CSS.marginBottom(), CSS.marginRight());
  private Selection svg;
  private Area area;
  private Line line, line1, line2, line3;
  /**
   * x maps seconds to pixels; y serves the byte lines, y1 the IOPS lines and y3 the busy-time
   * area.
   */
  private LinearScale x, y, y1, y3;
  private Axis xAxis, yAxis, y1Axis, y3Axis;

  /**
   * Creates an empty chart.
   */
  @Inject
  public GraphSpindleMetrics() {
    // The outer g is translated by the left and top margins, so drawing coordinates inside it
    // start at 0 and run to these sizes.
    width = CSS.svgWidth() - margin.left - margin.right;
    height = CSS.svgHeight() - margin.top - margin.bottom;

    chartContainer = new FlowPanel();
    // Shows the empty SVG with the loading text until the first setChartData call replaces it.
    createInitialChart();

    initWidget(chartContainer);
  }

  /**
   * Null or empty outer lists are ignored, leaving the previous drawing in place. The input is
   * modified in place by avoidEmptyData, and it must hold at least five series or redrawChart
   * fails on get(4).
   */
  public void setChartData(List<List<Double>> dataArray) {
    if (dataArray != null && !dataArray.isEmpty()) {
      List<List<Double>> cleanedData = avoidEmptyData(dataArray);
      redrawChart(cleanedData);
    }
  }

  /**
   * The svg field keeps the translated inner g rather than the svg element, so every later append
   * works in plot coordinates.
   */
  private void createInitialChart() {
    svg = D3.select(chartContainer.getElement())
        .append("svg")
        .attr("width", width + margin.left + margin.right)
        .attr("height", height + margin.top + margin.bottom)
        .append("g")
        .attr("transform", "translate(" + margin.left + "," + margin.top + ")");

    svg.append("text")
        .attr("class", CSS.informer())
        .attr("transform", "translate(" + (width - 110) / 2 + "," + height / 2 + ")")
        .text(MESSAGES.loading());
  }

  /**
   * Appends the axes and their header labels from xAxis, yAxis, y1Axis and the label strings, so
   * redrawChart must set all of them first. Labels sit above the plot in two rows, at y -27 and
   * -16.
   */
  private void formatChart() {
    // draw the x axis
    svg.append("g")
        .attr("class", CSS.x() + " " + CSS.axis())
        .attr("transform", "translate(0," + height + ")")
        .call(xAxis);

    // draw the y axis - read/write
    Selection yAxisGroup = svg.append("g")
        .attr("class", CSS.y() + " " + CSS.axis())
        .call(yAxis);
    // Colours the left tick labels with the read colour, tying the axis to the byte series.
    yAxisGroup.selectAll("text").style("fill", CSS.colorDataRead());
    yAxisGroup
        .append("text")
        .attr("transform", "rotate(0)")
        .attr("y", -27).attr("dy", ".71em")
        .style("text-anchor", "begin").style("fill", CSS.colorDataRead())
        .style("font-weight", "bold")
        .text(MESSAGES.dataRead(bytesRead));
    yAxisGroup
        .append("text")
        .attr("y", -16)
        .attr("dy", ".71em")
        .style("text-anchor", "begin").style("fill", CSS.colorDataWritten())
        .style("font-weight", "bold")
        .text(MESSAGES.dataWrite(bytesWritten));
    // Busy time shares the first label row, offset 155 pixels right of the read label.
    yAxisGroup
        .append("text")
        .attr("x", 155)
        .attr("y", -27)
        .attr("dy", ".71em")
        .style("text-anchor", "begin")
        .style("fill", CSS.colorBusyTime())
        .style("font-weight", "bold")
        .text(MESSAGES.busyTime(busyTime));
    yAxisGroup
        .append("text")
        .attr("class", CSS.title())
        .attr("x", 245).attr("y", 10).attr("dy", ".71em")
        .style("text-anchor", "end")
        .text(MESSAGES.title());

    // draw the y1 axis - iops
    Selection y1AxisGroup = svg.append("g")
        .attr("class", CSS.y() + " " + CSS.axis())
        .attr("transform", "translate(" + (width - 1) + ",0)")
        .call(y1Axis);
    y1AxisGroup.selectAll("text").style("fill", CSS.colorReadIops());
    // The right axis group is translated to width - 1, so end-anchored labels line up with the
    // right edge.
    y1AxisGroup
        .append("text").attr("transform", "rotate(0)")
        .attr("y", -27).attr("dy", ".71em")
        .style("text-anchor", "end")
        .style("fill", CSS.colorReadIops())
        .style("font-weight", "bold")
        .text(MESSAGES.readIops(readIops));
    y1AxisGroup
        .append("text")
        .attr("transform", "rotate(0)")
        .attr("y", -16)
        .attr("dy", ".71em")
        .style("text-anchor", "end").style("fill", CSS.colorWriteIops())
        .style("font-weight", "bold")
        .text(MESSAGES.writeIops(writeIops));
  }

  /**
   * Without the clearing step, each call would stack another set of axes and paths on top of the
   * old ones.
   */
  private void redrawChart(List<List<Double>> dataArray) {
    // clean paths and texts
    svg.selectAll("text").remove();
    svg.selectAll("axis").remove();
    // Removing every g drops the old axis groups together with their tick labels.
    svg.selectAll("g").remove();
    svg.selectAll("path").remove();

    // time format
    final DateTimeFormat formatTime = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);

    // calculate scale maximum from array data
    readWriteScaleMaximum = calculateMaxValue(dataArray, Group.READ_WRITE);
    iopsScaleMaximum = calculateMaxValue(dataArray, Group.IOPS);
    // Captured once per redraw so the x domain and every point position use the same now; with now
    // = 7200 the window runs from 3600 to 7200.
    systemTimeSec = System.currentTimeMillis() / 1000;
    // The longest series sets the count, and shorter series are indexed from it as well, so they
    // end before now. With 360 and 300 points, the shorter one ends at now - 610.
    numberOfPoints = calculateMaxNumberOfPoints(dataArray);
    // Shows only the latest busy-time sample, turned into a fraction and formatted as a
    // percentage.
    busyTime = NumberFormat.getPercentFormat().format(calculateBusyTime(dataArray.get(4)));
    // Each label takes the last sample of its series; avoidEmptyData guarantees at least one
    // entry.
    bytesRead = NumberUnitFormatter.getDecimalBytesFormat()
        .format(dataArray.get(0).get(dataArray.get(0).size() - 1).longValue());
    bytesWritten = NumberUnitFormatter.getDecimalBytesFormat()
        .format(dataArray.get(1).get(dataArray.get(1).size() - 1).longValue());
    readIops = NumberUnitFormatter.getNumberJoinedFormat()
        .format(dataArray.get(2).get(dataArray.get(2).size() - 1).longValue());
    writeIops = NumberUnitFormatter.getNumberJoinedFormat()
        .format(dataArray.get(3).get(dataArray.get(3).size() - 1).longValue());

    // define domain and range for x and y axes
    x = D3.scale.linear()
        .domain(systemTimeSec - 60 * 60, systemTimeSec)
        .range(Array.fromInts(0, width));
    // Ranges run from height to 0 because SVG y grows downward, so a value of 0 lands on the
    // bottom edge.
    y = D3.scale.linear().domain(0, readWriteScaleMaximum)
        .range(Array.fromDoubles(height, 0));
    y1 = D3.scale.linear().domain(0, iopsScaleMaximum)
        .range(Array.fromDoubles(height, 0));
    // Fixed 0 to 1 domain, so the busy-time area does not rescale with the data.
    y3 = D3.scale.linear().domain(0, 1)
        .range(Array.fromDoubles(height, 0));

    // define x and y axes
    xAxis = D3.svg().axis().scale(x).orient(Axis.Orientation.BOTTOM)
        .ticks(4)
        .tickSize(3)
        .tickFormat(new DatumFunction<String>() {
          @Override
          public String apply(Element element, Value value, int i) {
            return formatTime.format(new Date((value.asLong()) * 1000));
          }
        });
    yAxis = D3.svg().axis().scale(y).orient(Axis.Orientation.LEFT)
        .ticks(3)
        .tickSize(3)
        .tickFormat(new DatumFunction<String>() {
          @Override
          public String apply(Element element, Value value, int i) {
            return NumberUnitFormatter.getDecimalBytesFormat().format(value.asLong());
          }
        });
    // D3's SI-prefix format prints 1500 as 1.5k.
    y1Axis = D3.svg().axis().scale(y1).orient(Axis.Orientation.RIGHT)
        .ticks(3)
        .tickSize(3)
        .tickFormat(D3.format("s"));
    y3Axis = D3.svg().axis().scale(y3).orient(Axis.Orientation.RIGHT)
        .ticks(3)
        .tickSize(3)
        .tickFormat(D3.format(".0%"));

    // line functions
    line = callLine(y, 1.0);
    // Series 0 and 1 share y, and series 2 and 3 share y1; a factor of 1.0 plots raw values.
    line1 = callLine(y, 1.0);
    line2 = callLine(y1, 1.0);
    line3 = callLine(y1, 1.0);
    // Each busy-time sample is divided by 1000 before y3 is applied, so a sample of 1000 reaches
    // the top.
    area = callArea(height, y3, 1.0 / Y_AXIS_BUSY_TIME_SCALE);

    // Must follow the scale and axis setup above, since formatChart draws those axes.
    formatChart();

    // draw all lines
    svg.append("path").attr("class", CSS.line()).attr("d", line.generate(dataArray.get(0)));
    svg.append("path").attr("class", CSS.line1()).attr("d", line1.generate(dataArray.get(1)));
    svg.append("path").attr("class", CSS.line2()).attr("d", line2.generate(dataArray.get(2)));
    svg.append("path").attr("class", CSS.line3()).attr("d", line3.generate(dataArray.get(3)));
    // Appended last, the busy-time area paints over the lines where they overlap.
    svg.append("path").attr("class", CSS.area()).attr("d", area.generate(dataArray.get(4)));
  }

  /**
   * Builds a basis-smoothed line whose x comes from the sample index rather than the value, and
   * whose y is the value times scaleFactor through yScale.
   */
  private Line callLine(final LinearScale yScale, final double scaleFactor) {
    return D3.svg().line()
        .interpolate(Line.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element element, Value value, int i) {
            // Sample i sits (numberOfPoints - i) * 10 seconds before now: with 360 points, i = 0
            // maps to now - 3600 at pixel 0 and i = 359 to now - 10.
            return x.apply(systemTimeSec - ((numberOfPoints - i) * 10)).asDouble();
          }
        })
        .y(new DatumFunction<Double>() {
          @Override
          public Double apply(Element element, Value value, int i) {
            return yScale.apply(value.asDouble() * scaleFactor).asDouble();
          }
        });
  }

  /**
   * Like callLine, but fills down to baseline, which redrawChart passes as the plot height, the
   * bottom edge.
   */
  private Area callArea(final int baseline, final LinearScale yScale, final double scaleFactor) {
    return D3.svg().area()
        .interpolate(Area.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element element, Value value, int i) {
            return x.apply(systemTimeSec - ((numberOfPoints - i) * 10)).asDouble();
          }
        })
        .y0(baseline)
        .y1(new DatumFunction<Double>() {
          @Override
          public Double apply(Element element, Value value, int i) {
            // Samples up to 1000 scale normally; larger ones are logged to standard output and
            // drawn at the top of the scale.
            if (value.asDouble() <= Y_AXIS_BUSY_TIME_SCALE) {
              return yScale.apply(value.asDouble() * scaleFactor).asDouble();
            } else {
              System.out.println("GraphSpindleMetrics Error: got busy time value of " +
                  NumberFormat.getFormat("#.0").format(value.asDouble() / Y_AXIS_BUSY_TIME_SCALE) +
                  "s, which is larger than maximally possible 1s.");
              return yScale.apply(1.0).asDouble();
            }
          }
        });
  }

  /**
   * Returns the larger of the two series maxima: READ_WRITE compares series 0 and 1, IOPS series 2
   * and 3. Collections.max throws on an empty list, which is why input is padded first; on a tie
   * the first series' value is returned.
   */
  private static Double calculateMaxValue(List<List<Double>> data, Group group) {
    int index1, index2;
    Double value1, value2;
    switch (group) {
      case READ_WRITE:
        index1 = 0;
        index2 = 1;
        break;
      case IOPS:
        index1 = 2;
        index2 = 3;
        break;
      default:
        throw new IllegalStateException("Unknown group: " + group);
    }

    value1 = Collections.max(data.get(index1));
    value2 = Collections.max(data.get(index2));

    return (value1 >= value2) ? value1 : value2;
  }

  /**
   * Mutates the given list: null series become new lists and empty ones get a single 0.0, so later
   * max and last-element lookups always find a value. A series that was empty plots as one point
   * at zero.
   */
  private static List<List<Double>> avoidEmptyData(List<List<Double>> dataArray) {
    if (dataArray != null && !dataArray.isEmpty()) {
      for (int i = 0; i < dataArray.size(); i++) {
        if (dataArray.get(i) == null) {
          dataArray.set(i, new ArrayList<Double>());
        }
        if (dataArray.get(i).isEmpty()) {
          dataArray.get(i).add(0.0);
        }
      }
    }
    return dataArray;
  }

  /**
   * Length of the longest series, or 0 for a null or empty outer list.
   */
  private static int calculateMaxNumberOfPoints(List<List<Double>> dataArray) {
    int maxNumber = 0;
    if (dataArray != null && !dataArray.isEmpty()) {
      for (List<Double> list : dataArray) {
        if (list.size() > maxNumber) {
          maxNumber = list.size();
        }
      }
    }
    return maxNumber;
  }

  /**
   * Takes the last busy-time sample divided by 1000; a sample of 500 gives 0.5, shown as 50% by
   * the percent format.
   */
  private static double calculateBusyTime(List<Double> dataArray) {
    double busyTime = dataArray.get(dataArray.size() - 1) / Y_AXIS_BUSY_TIME_SCALE;
    return busyTime > Y_AXIS_BUSY_TIME_SCALE ? Y_AXIS_BUSY_TIME_SCALE : busyTime;
  }
}
