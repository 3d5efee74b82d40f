/*
 * Draws a one-hour capacity and usage chart as an SVG through the D3 wrapper: capacity is filled
 * against a left axis, usage against a right axis, and both axes share one domain. The constructor
 * sizes the plot from CSS constants and shows a loading text. setChartData keeps the raw series
 * and trims each to at most one sample per pixel; redrawChart then clears the old drawing,
 * rebuilds scales, axes and labels, and appends the two areas. Scales, current time and point
 * count live in fields because the area accessors read them while generating paths.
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
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.utils.Margin;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Graph for capacity/usage in the dashboard of the webconsole.
 */
public class GraphUsageCapacity extends Composite {

  /**
   * Localizable strings used by this class.
   */
  @SuppressWarnings("DefaultAnnotationParam")
  public interface WidgetMessages extends Messages {
    @DefaultMessage("loading Capacity Usage...")
    @LocalizableResource.Description("Message appearing before data are loaded")
    String loading();

    @DefaultMessage("Capacity Usage")
    @LocalizableResource.Description("Title for the graph")
    String title();

    @DefaultMessage("current capacity")
    @LocalizableResource.Description("Label for current capacity")
    String capacity();

    @DefaultMessage("current usage")
    @LocalizableResource.Description("Label for current usage")
    String usage();
  }

  /**
   * Resources containing css.
   */
  public interface Resources extends ClientBundle {
    @Source("css/GraphUsageCapacity.css")
    Css css();

    interface Css extends CssResource {
      int svgWidth();

      int svgHeight();

      int marginTop();

      int marginLeft();

      int marginBottom();

      int marginRight();

      String axis();

      String x();

      String y();

      String inner();

      String area();

      String area1();

      String informer();

      String title();

      String colorCapacity();

      String colorUsage();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // inject global styles
    CSS.ensureInjected();
  }

  /**
   * numberOfPoints and systemTimeSec are read by the area x accessors during generate, so
   * redrawChart sets them before drawing the paths.
   */
  private int width, height, numberOfPoints;
  private long systemTimeSec;
  private String bytesCapacity, bytesUsage;
  private final FlowPanel chartContainer;
  /**
   * Untrimmed input from the last setChartData call; only its capacity series is read, for the
   * scale maximum.
   */
  private List<List<Double>> dataArray;
  private Margin margin = new Margin(CSS.marginTop(), CSS.marginLeft(),
      CSS.marginBottom(), CSS.marginRight());
  private Selection svg;
  private Area area, area1;
  private LinearScale x, y, y1;
  private Axis xAxis, yAxis, y1Axis;

  /**
   * Creates an empty chart.
   */
  @Inject
  public GraphUsageCapacity() {
    // Plot size excludes the margins; svg points at the translated g, so drawing starts at 0,0
    // inside them.
    width = CSS.svgWidth() - margin.left - margin.right;
    height = CSS.svgHeight() - margin.top - margin.bottom;

    chartContainer = new FlowPanel();
    createInitialChart();

    initWidget(chartContainer);
  }

  /**
   * Expects capacity at index 0 and usage at index 1. The original list is kept for the scale
   * maximum, while the trimmed copy sets the point count, the current-value labels and the drawn
   * areas. Null or empty input throws here.
   */
  public void setChartData(List<List<Double>> dataArray) {
    this.dataArray = dataArray;
    redrawChart(shiftData(dataArray));
  }

  /**
   * Shows only the loading text until the first setChartData call replaces it.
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
        .attr("transform",
            "translate(" + (width - 110) / 2 + "," + height / 2 + ")")
        .text(MESSAGES.loading());
  }

  /**
   * Appends both axes with their labels, so it needs xAxis, yAxis, y1Axis, bytesCapacity and
   * bytesUsage from redrawChart. Each side has a bold name row at y -16 with the current byte
   * value above it at y -27.
   */
  private void formatChart() {
    // draw the x axis
    svg.append("g")
        .attr("class", CSS.x() + " " + CSS.axis())
        .attr("transform", "translate(0," + height + ")")
        .call(xAxis);

    // draw the y axis
    Selection yAxisGroup = svg.append("g")
        .attr("class", CSS.y() + " " + CSS.axis())
        .call(yAxis);
    yAxisGroup.selectAll("text").attr("fill", CSS.colorCapacity());
    yAxisGroup
        .append("text")
        .attr("transform", "rotate(0)")
        .attr("y", -16).attr("dy", ".71em").style("text-anchor", "begin")
        .style("fill", CSS.colorCapacity()).style("font-weight", "bold")
        .text(MESSAGES.capacity());
    yAxisGroup
        .append("text")
        .attr("y", -27)
        .attr("dy", ".71em").style("text-anchor", "begin")
        .text(bytesCapacity);
    yAxisGroup
        .append("text")
        .attr("class", CSS.title())
        .attr("x", 240)
        .attr("y", 10)
        .attr("dy", ".71em")
        .style("text-anchor", "end").text(MESSAGES.title());

    // draw the y1 axis
    Selection y1AxisGroup = svg.append("g")
        .attr("class", CSS.y() + " " + CSS.axis())
        .attr("transform",
            "translate(" + (width - 1) + ",0)").call(y1Axis);
    y1AxisGroup.selectAll("text").attr("fill", CSS.colorUsage());
    y1AxisGroup
        .append("text")
        .attr("transform", "rotate(0)")
        .attr("y", -16)
        .attr("dy", ".71em")
        .style("text-anchor", "end")
        .style("fill", CSS.colorUsage())
        .style("font-weight", "bold")
        .text(MESSAGES.usage());
    y1AxisGroup
        .append("text")
        .attr("y", -27)
        .attr("dy", ".71em")
        .style("text-anchor", "end")
        .text(bytesUsage);
  }

  /**
   * Clears the previous axes, labels and paths before rebuilding; without this, each call would
   * stack another copy of every element.
   */
  private void redrawChart(List<List<Double>> shiftedData) {
    // clean paths and texts
    svg.selectAll("text").remove();
    svg.selectAll("axis").remove();
    svg.selectAll("g").remove();
    svg.selectAll("path").remove();

    // time format
    final DateTimeFormat formatTime = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);

    // calculate scale maximum from array data
    Double scaleMaximum = Collections.max(dataArray.get(0));
    // A single timestamp per redraw keeps the x domain and point positions aligned on the hour
    // ending now.
    systemTimeSec = System.currentTimeMillis() / 1000;
    // The point count comes from the trimmed capacity series, and the areas are generated from the
    // trimmed series as well, so their indices map into the one-hour window.
    numberOfPoints = shiftedData.get(0).size();
    // An empty usage series throws at its last-element lookup; an empty capacity series has
    // already thrown at Collections.max.
    bytesCapacity = NumberUnitFormatter.getDecimalBytesFormat()
        .format(shiftedData.get(0).get(shiftedData.get(0).size() - 1).longValue());
    bytesUsage = NumberUnitFormatter.getDecimalBytesFormat()
        .format(shiftedData.get(1).get(shiftedData.get(1).size() - 1).longValue());

    // define domain and range for x and y axes
    x = D3.scale.linear().domain(systemTimeSec - 60 * 60, systemTimeSec)
        .range(Array.fromInts(0, width));
    // Both y scales use the maximum of the untrimmed capacity series, so capacity and usage
    // heights are comparable; usage samples are not considered for it.
    y = D3.scale.linear().domain(0, scaleMaximum)
        .range(Array.fromDoubles(height, 0));
    y1 = D3.scale.linear().domain(0, scaleMaximum)
        .range(Array.fromDoubles(height, 0));

    // define x and y axes
    xAxis = D3.svg().axis().scale(x).orient(Axis.Orientation.BOTTOM)
        .ticks(4).tickSize(3)
        .tickFormat(new DatumFunction<String>() {
          @Override
          public String apply(Element element, Value value, int i) {
            return formatTime.format(new Date((value.asLong()) * 1000));
          }
        });
    // Ticks are byte counts in decimal units, matching the current-value labels.
    yAxis = D3.svg().axis().scale(y).orient(Axis.Orientation.LEFT)
        .ticks(3).tickSize(3)
        .tickFormat(new DatumFunction<String>() {
          @Override
          public String apply(Element element, Value value, int i) {
            return NumberUnitFormatter.getDecimalBytesFormat().format(value.asLong());
          }
        });
    y1Axis = D3.svg().axis().scale(y1).orient(Axis.Orientation.RIGHT)
        .ticks(3).tickSize(3)
        .tickFormat(new DatumFunction<String>() {
          @Override
          public String apply(Element element, Value value, int i) {
            return NumberUnitFormatter.getDecimalBytesFormat().format(value.asLong());
          }
        });

    // area functions
    area = callArea(height, y);
    // Both areas fill down to height, the bottom edge of the plot.
    area1 = callArea(height, y1);

    // Runs after the scales and axes exist, since formatChart draws those axes.
    formatChart();

    // draw all areas
    svg.append("path").attr("class", CSS.area())
        .attr("d", area.generate(shiftedData.get(0)));
    // Usage is appended after capacity, so it paints over the capacity fill where they overlap.
    svg.append("path").attr("class", CSS.area1())
        .attr("d", area1.generate(shiftedData.get(1)));
  }

  /**
   * Keeps at most the last width samples of each series, one per pixel column: with width 300, a
   * 500-sample series keeps indices 200 to 499. Shorter series pass through as the same list
   * objects, longer ones are copied into new lists, and the input is not changed.
   */
  private List<List<Double>> shiftData(List<List<Double>> dataArray) {
    List<List<Double>> shiftedData = Lists.newArrayList();
    for (List<Double> array : dataArray) {
      if (array.size() > width) {
        List<Double> shiftedArray = Lists.newArrayList();
        for (int i = array.size() - width; i < array.size(); i++) {
          shiftedArray.add(array.get(i));
        }
        shiftedData.add(shiftedArray);
      }
      else {
        shiftedData.add(array);
      }
    }
    return shiftedData;
  }

  /**
   * Builds a basis-smoothed area filled from baseline up to the value through yScale; x depends
   * only on the sample index.
   */
  private Area callArea(final int baseline, final LinearScale yScale) {
    return D3.svg()
        .area()
        .interpolate(Area.InterpolationMode.BASIS)
        .x(new DatumFunction<Double>() {
          @Override
          public Double apply(Element element, Value value, int i) {
            // Sample i sits (numberOfPoints - i) * 10 seconds before now. With 300 points, i = 0
            // is at now - 3000 and i = 299 at now - 10, so fewer than 360 points leave the left
            // part of the hour empty.
            return x.apply(systemTimeSec - ((numberOfPoints - i) * 10)).asDouble();
          }
        }).y0(baseline)
        .y1(new DatumFunction<Double>() {
          @Override
          public Double apply(Element element, Value value, int i) {
            return yScale.apply(value.asDouble()).asDouble();
          }
        });
  }
}
