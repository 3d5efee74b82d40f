/*
 * Draws the last hour of one or more series as lines or filled areas against wall-clock time,
 * filling in the axis, frame and path hooks of Plot. generateXAxis reads the current time into
 * endTimeSec and builds xLinearScale. generateYAxis scans the series for the largest value to
 * build yLinearScale. generateGraphs reuses both fields, so the two axis methods must run before
 * it. Points carry no timestamps: each is placed by how many sampling intervals it sits before the
 * last point.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.github.gwtd3.api.svg.Axis;
import com.google.gwt.core.client.JsDate;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LinePlotTimeseries extends Plot {

  /**
   * The x domain and the tick search both span this one-hour window of 3600 seconds.
   */
  protected static final long TIME_WINDOW_SEC = TimeUnit.HOURS.toSeconds(1);
  protected static final long ONE_SEC_IN_MS = TimeUnit.SECONDS.toMillis(1);
  /**
   * These defaults suit the small widget; createLargePlot passes the 5-minute and 10-tick values
   * instead.
   */
  private static final int DEFAULT_XAXIS_INTERVAL_IN_MIN = 15;
  private static final int LARGE_PLOT_XAXIS_INTERVAL_IN_MIN = 5;
  private static final int DEFAULT_YAXIS_TICK_COUNT = 4;
  private static final int LARGE_PLOT_YAXIS_TICK_COUNT = 10;

  private String xAxisUnit;
  private String yAxisUnit;
  private LinearScale xLinearScale;
  private LinearScale yLinearScale;
  private int xAxisIntervalMin;
  private int yAxisTickCount;
  private long numberOfYPoints;
  /**
   * Set by generateXAxis and read by generateGraphs, so every series is anchored to the same
   * moment.
   */
  private long endTimeSec;
  /**
   * Top of the y domain; it is also handed to the storage formatter so that all tick labels share
   * the unit picked for the top value.
   */
  private double scaleMaxY;

  public LinePlotTimeseries(PlotSetup plotSetup, int xAxisIntervalMin, int yAxisTickCount) {
    super(plotSetup);
    this.xAxisIntervalMin = xAxisIntervalMin;
    this.yAxisTickCount = yAxisTickCount;
  }

  public LinePlotTimeseries(PlotSetup plotSetup) {
    this(plotSetup, DEFAULT_XAXIS_INTERVAL_IN_MIN, DEFAULT_YAXIS_TICK_COUNT);
  }

  @Override
  protected void generateFocusingDataFeature(
          final LinkedHashMap<String, PlotData> plotDatas, Selection chart) {
  }

  @Override
  protected void cleanPlot(Selection chart) {
    // Removes every element of these kinds under the chart so the next draw starts empty; the
    // background rect from formatPlot goes too.
    chart.selectAll("text").remove();
    chart.selectAll("axis").remove();
    chart.selectAll("line").remove();
    chart.selectAll("g").remove();
    chart.selectAll("path").remove();
    chart.selectAll("rect").remove();
  }

  @Override
  protected Plot createLargePlot() {
    // Copies unit, graph count, title, the three line styles and background from this plot, but
    // fixes an 800x400 size with legends on and zoom off.
    PlotSetup plotSetup = new PlotSetup.Builder(super.getPlotSetup().getUnit(),
            super.getPlotSetup().getNumGraphs())
            .title(super.getPlotSetup().getChartTitle())
            .styleLine1(super.getPlotSetup().getStyleGraph1())
            .styleLine2(super.getPlotSetup().getStyleGraph2())
            .styleLine3(super.getPlotSetup().getStyleGraph3())
            .zoomEnabled(false)
            .legendsEnabled(true)
            .chartWidthPx(800)
            .chartHeightPx(400)
            .chartMarginTopPx(20)
            .chartMarginBottomPx(35)
            .backgroundColor(super.getPlotSetup().getBackgroundColor())
            .build();
    return new LinePlotTimeseries(plotSetup,
            LARGE_PLOT_XAXIS_INTERVAL_IN_MIN,
            LARGE_PLOT_YAXIS_TICK_COUNT);
  }

  @Override
  protected Axis generateXAxis(final LinkedHashMap<String, PlotData> plotDatas) {
    final DateTimeFormat formatTime = DateTimeFormat.getFormat(
            DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);
    //get the current time
    endTimeSec = System.currentTimeMillis() / ONE_SEC_IN_MS;
    // The whole x axis is measured in seconds, and the window starts one hour before now.
    long startTimeSec = endTimeSec - TIME_WINDOW_SEC;
    long fixTimelineOffset = 5;
    // With end time E the domain runs from E-3585 to E+5 seconds, so the oldest 15 seconds fall
    // off the left edge and 5 seconds stay free to the right of now.
    long fixTimelineStartOffset = 15;
    //time range on x domain should be (end time - TO + offset to the right)
    //- (start time + offset to the left)
    xLinearScale = D3.scale.linear()
            .domain(startTimeSec + fixTimelineStartOffset, endTimeSec + fixTimelineOffset)
            .range(0D, getSvgWidth());
    // Ticks sit at the fixed clock positions from generateTickValues rather than D3's own spacing;
    // the negative tick size stretches them across the plot as grid lines, and labels turn seconds
    // back into local HH:mm.
    return D3.svg().axis().scale(xLinearScale).orient(Axis.Orientation.BOTTOM)
            .tickValues(generateTickValues(startTimeSec, endTimeSec, xAxisIntervalMin))
            .tickSize(-getSvgHeight())
            .tickPadding(7)
            .tickFormat(new DatumFunction<String>() {
              @Override public String apply(
                      com.google.gwt.dom.client.Element element, Value value, int i) {
                return formatTime.format(new Date(value.asLong() * ONE_SEC_IN_MS));
              }
            });
  }

  @Override
  protected Axis generateYAxis(LinkedHashMap<String, PlotData> plotDatas) {
    // Because max starts at 0, empty or all-negative data fall back to the default top of 10
    // below.
    double max = 0;
    long numberOfDataPoints = 0;
    for (PlotData plotData : plotDatas.values()) {
      // Null series and empty lists are skipped; numberOfYPoints ends up as the length of the
      // longest series.
      if (plotData == null) continue;
      List<Double> datapoints = plotData.getYs();
      if (datapoints != null && !datapoints.isEmpty()) {
        double localMax = Collections.max(datapoints);
        if (localMax > max ) {
          max = localMax;
        }
        if (datapoints.size() > numberOfDataPoints) {
          numberOfDataPoints = datapoints.size();
        }
      }
    }
    numberOfYPoints = numberOfDataPoints;
    // Percent plots always span 0 to 100, whatever the data.
    if (getPlotSetup().getUnit() == PlotSetup.ValueUnit.PERCENT) {
      scaleMaxY = 100d;
    } else {
      scaleMaxY = 10d;
      if (max > 0) {
        //round up max
        double a = Math.pow(10, Math.floor(Math.log10(max)));
        scaleMaxY = Math.max(10d, Math.ceil(max / a) * a);
      }
    }
    // The range runs from height to 0 because SVG y grows downward, which puts value 0 on the
    // bottom edge.
    yLinearScale = D3.scale.linear().domain(0D, scaleMaxY).range(getSvgHeight(), 0D);

    return D3.svg().axis().scale(yLinearScale).orient(Axis.Orientation.LEFT).ticks(yAxisTickCount)
            .tickSize(-getSvgWidth()).tickFormat(new DatumFunction<String>() {
      @Override public String apply(Element elem, Value value, int i) {
        // yAxisUnit is set only here, as a side effect of formatting ticks, so yAxisUnit() returns
        // the unit only once the axis has been rendered.
        switch (getPlotSetup().getUnit()) {
          case COUNT:
            yAxisUnit = "";
            return Plot.formatSiD3(value, 1.0d);
          case PERCENT:
            yAxisUnit = "%";
            // The value is cut to a whole number before formatting, and any percent sign is
            // stripped because the unit is reported separately through yAxisUnit.
            return Tools.formatPercentE2((long) value.asDouble()).replace("%", "");
          case STORAGE_CAPACITY:
              // Built against scaleMaxY rather than each tick, so every label is scaled to the
              // unit chosen for the top of the axis.
              NumberUnitFormatter.FormatEntity entity =
                      NumberUnitFormatter.getDecimalBytesShortFormat("0.#")
                              .createEntity(value.asDouble(), scaleMaxY);
              yAxisUnit = entity.getFormattedUnit();
              return entity.getFormattedNumber();
          default:
            return Plot.formatSiD3(value, 1.0d);
        }
      }
    });
  }

  @Override protected String xAxisUnit() {
    return xAxisUnit;
  }

  @Override protected String yAxisUnit() {
    return yAxisUnit;
  }

  /**
   * The background rect covers the whole plot area and gets no fill when no background color is
   * set.
   */
  @Override protected void formatPlot(Selection chart) {
    //fill the figure with a rectangle
    chart.append("rect").attr("width", getSvgWidth()).attr("height", getSvgHeight())
      .attr("fill", getPlotSetup().getBackgroundColor() != null ?
        getPlotSetup().getBackgroundColor() : "none");
  }

  /**
   * The x axis group is moved down by the plot height so it sits on the bottom edge; the y axis
   * stays at the origin on the left.
   */
  @Override protected void placeAxis(Axis xAxis, Axis yAxis, Selection chart) {
    //append xaxis
    chart.append("g").attr("class", APPStyle.getCss().axis())
            .attr("transform", "translate(0," + getSvgHeight() + ")").call(xAxis);

    //append yaxis
    chart.append("g").attr("class", APPStyle.getCss().axis())
            .attr("transform", "translate(0,0)").call(yAxis);
  }

  @Override protected void generateGraphs(LinkedHashMap<String, PlotData> plotDatas, Selection chart) {
    // counter advances even for null entries, so each series keeps the line style that belongs to
    // its position in the map.
    int counter = 0;
    for (final PlotData plotData : plotDatas.values()) {
      String currentGraphStyle = getLineClass(counter);
      if (plotData == null) {
        counter++;
        continue;
      }
      List<Double> datapoints = plotData.getYs();
      //generate the path
      Area area = D3.svg().area().interpolate(Area.InterpolationMode.LINEAR)
              .x(new DatumFunction<Double>() {
                // The last point (i = size-1) lands at endTimeSec and each earlier one a whole
                // interval further back: with 60 points every 60000 ms, i = 0 lands 3540 seconds
                // before now, and both are shifted left by twice the axis stroke width.
                @Override
                public Double apply(Element e, Value d, int i) {
                  //mapping the index to actual timestamp on x-axis
                  long dataPointTimestampSec = endTimeSec - (datapoints.size() - i - 1) *
                          (plotData.getTimeseriesIntervalInMs() / ONE_SEC_IN_MS) -
                          2 * APPStyle.getCss().axisStrokeWidth();
                  return xLinearScale.apply(dataPointTimestampSec).asDouble();
                }
              }).y(new DatumFunction<Double>() {
                @Override public Double apply(Element e, Value d, int i) {
                  return yLinearScale.apply(d.asDouble()).asDouble();
                }
              });

      // For AREA series the lower edge is pinned to the bottom of the plot, so the region under
      // the line is filled.
      if (plotData.getPlotType() == PlotData.PlotType.AREA) {
        area.y0(getSvgHeight());
      }
      chart.append("path")
          .attr("class", currentGraphStyle)
          .attr("d", area.generate(datapoints));
      counter++;
    }
    //draw a new line at the end as an indicator of the current time
    chart.append("line").attr("x1", getSvgWidth()).attr("x2", getSvgWidth())
            .attr("y1", 0d).attr("y2", getSvgHeight());
  }

  /**
   * Builds tick times in seconds at multiples of the interval within the hour, starting from the
   * first such mark at or after the window start's minute.
   */
  private static List<Long> generateTickValues(
          long startTimeSec, long endTimeSec, int xAxisIntervalMin) {
    List<Long> ticks = new ArrayList<>();
    //getMinutes returns minutes of the local timezone
    JsDate startTime = JsDate.create(startTimeSec * ONE_SEC_IN_MS);
    int minutes = startTime.getMinutes();
    int startTickMinute = 0;
    // Finds the first multiple of the interval at or after the start minute: a start at :37 with
    // 15-minute steps tries 0, 15, 30, 45 and stops at 45; a start at :50 reaches 60, and
    // setMinutes(60) rolls into the next hour.
    for (int i = 0; i <= TIME_WINDOW_SEC / 60; i = i + xAxisIntervalMin) {
      if (minutes <= i) {
        startTickMinute = i;
        break;
      }
    }
    startTime.setMinutes(startTickMinute);
    long startTickTime = (long) startTime.getTime() / ONE_SEC_IN_MS;
    int intervalSec = xAxisIntervalMin * 60;
    // Ticks past endTimeSec are left out, so no label lies beyond now.
    for (long tickTime = startTickTime; tickTime <= endTimeSec; tickTime += intervalSec) {
      ticks.add(tickTime);
    }
    return ticks;
  }

}
