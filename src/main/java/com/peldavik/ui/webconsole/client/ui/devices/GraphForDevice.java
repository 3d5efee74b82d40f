package com.peldavik.ui.webconsole.client.ui.devices;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.arrays.Array;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Axis;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.utils.Margin;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Graph template for devices. Graphs in the Devices section use d3.js and need
 * common settings (date/time and axis settings, etc), thus creating a superclass is
 * reasonable. Graph subclasses must use their own CSS file and handle plot drawing
 */
public class GraphForDevice extends Composite {

  /**
   * Time window shown on the x-axis (in seconds)
   */
  protected static final long TIME_WINDOW_SEC = 3610;
  /**
   * Scale factor for the vertical axis
   */
  protected static final long Y_AXIS_SCALE_FACTOR = 1000;

  /**
   * Every graph subclass declares its own MESSAGES field of the same name, which hides this one;
   * only code in this class uses the base messages.
   */
  private static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  /**
   * Subclasses also hide RES and CSS with their own bundles, so the sizes and margins used below
   * always come from this class's stylesheet, not the subclass's.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    // Injecting in the static initializer runs once per class, before any graph instance is built,
    // so the CSS class names exist in the page before the first chart is drawn.
    CSS.ensureInjected();
  }

  /**
   * Margins around the chart, read from the CSS resource.
   * They leave space for the axes and the graph title.
   */
  protected Margin margin;

  /**
   * Width of the graph
   */
  protected int width;
  /**
   * Height of the graph
   */
  protected int height;

  /**
   * Set on each redraw of the x-axis and read by the subclasses' area and line functions, so
   * plotted points and the axis share the same "now".
   */
  protected long systemTimeSec;

  /**
   * Graphic representation
   */
  protected Selection svg;

  /**
   * Label telling the user that data is loading or missing
   */
  protected Selection informer;

  /**
   * Chart elements
   */
  protected Axis xAxis;
  protected Axis yAxis;
  protected LinearScale x;
  protected LinearScale y;

  /**
   * Chart container, where the chart is created
   */
  protected final FlowPanel chartContainer;

  public interface Resources extends ClientBundle {
    @Source("css/GraphForDevice.css")
    Css css();

    interface Css extends CssResource {
      // Sizes, defined in the CSS file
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
      String informer();
    }
  }

  /**
   * Set all necessary settings to a newly created "empty" graph
   */
  public GraphForDevice() {
    // Margins must be read before width and height, since both are the SVG size minus the margins.
    margin = new Margin(CSS.marginTop(), CSS.marginLeft(), CSS.marginBottom(),
        CSS.marginRight());
    // Inner drawing width; for example a 300 px SVG with 40 px left and 10 px right margins leaves
    // 250 px.
    width = CSS.svgWidth() - margin.left - margin.right;
    height = CSS.svgHeight() - margin.top - margin.bottom;

    chartContainer = new FlowPanel();

    // create "empty" graph structure in html
    createInitialChart();

    // bind this widget to the chart container
    initWidget(chartContainer);
  }

  /**
   * Generate (or show) a chart
   *
   * @param data - Contains data values and corresponding timestamps, presented in a list of numbers
   */
  public void setChartData(List<List<Double>> data) {
    // Null or empty data skips the redraw, so the previous chart stays and only the informer text
    // changes.
    if ((data != null) && !data.isEmpty()) {
      // Each series gets at least one point, because the subclasses read the last element of every
      // series and Collections.max throws on an empty list.
      data = avoidEmptyData(data);
      redrawChart(data);
    } else {
      // Show that there's no data to display
      informer.text(MESSAGES.noData());
    }
  }

  /**
   * Create "empty" graph - graph structure, that contains the main settings that usually stay the same in every subclass
   *
   * <br><br>svg      - contains chart's graphical representation <br/>
   * informer - tells the user that data is loading, or that there is no data to plot
   */
  protected void createInitialChart() {
    // All later elements go into this group, already shifted by the margins, so coordinates from 0
    // to width and 0 to height fall inside the plot area.
    svg = D3.select(chartContainer.getElement()).append("svg")
        .attr("width", width + margin.left + margin.right)
        .attr("height", height + margin.top + margin.bottom)
        .append("g")
        .attr("transform", "translate(" + margin.left + "," + margin.top + ")");

    // The informer is an SVG text node, so clearWidgetArea's removal of "text" also removes it on
    // the first redraw.
    informer = svg.append("text")
        .attr("class", CSS.informer())
        // Shift a label by its width and height
        .attr("transform",
            "translate(" + (width - 50)/2 + "," + (height + 6)/2 + ")")
        .text(MESSAGES.loading());
  }

  /**
   * Add modifications, applied to a chart as on every graph: x-axis,  y-axis, graph title, etc
   */
  protected void formatChart() {
    // adding x-axes on the graph
    svg.append("g")
    .attr("class", CSS.x() + " " + CSS.axis())
    .attr("transform", "translate(0," + height + ")")
    .call(xAxis);

    svg.append("g")
    .attr("class", CSS.y() + " " + CSS.axis())
    // add y-axis to the graph
    .call(yAxis)
    .append("text")
    .attr("transform", "rotate(0)")
    .attr("x", 6)
    .attr("y", 6)
    .attr("dy", ".71em")
    .style("text-anchor", "begin")
    .style("fill","gray")
    .style("font-size", 11)
    // text for the graph title 
    .text(addGraphTitle());

    // inner area of the graph
    svg.append("rect")
    .attr("class", CSS.inner())
    .attr("width", width)
    .attr("height", height);
  }

  /**
   * This is called every time, when the chart data has been updated and must be redrawn.
   */
  protected void redrawChart(List<List<Double>> data) {
    // remove the elements of the previous drawing
    clearWidgetArea();
    // The axes must be built before formatChart draws them and before generatePlots uses x, y and
    // systemTimeSec.
    generateXAxis(data);
    generateYAxis(data);
    formatChart();
    generatePlots(data);
  }

  /**
   * Remove all individual elements from a graph, so they can be added from scratch when the graph is updated
   */
  protected void clearWidgetArea() {
    // clears old label
    svg.selectAll("text").remove();
    // clears axes and graph's title
    svg.selectAll("g").remove();
    // clears paths placed on the graph
    svg.selectAll("path").remove();
    // clears the inner area of the graph
    svg.selectAll("rect." + CSS.inner()).remove();
  }

  /**
   * X axis is built the same way for every graph. Graph subclasses must use
   * the x instance variable when graph is presented.
   * The axis shows the last TIME_WINDOW_SEC seconds, labelled in 24 hours format.
   *
   * @param referenceData - Reference data series to set right time window
   */
  protected void generateXAxis(List<List<Double>> referenceData) {
    // Time format of the x-axis labels
    final DateTimeFormat formatTime = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);

    // Set domain and range for X axis
    systemTimeSec = System.currentTimeMillis() / 1000;
    // Maps the last TIME_WINDOW_SEC seconds onto pixels 0..width; with 3610 s, the oldest time
    // sits at the left edge and the current second at the right.
    x = (LinearScale) D3.scale.linear().domain( systemTimeSec - TIME_WINDOW_SEC, systemTimeSec )
        .range(Array.fromInts(0, width));

    xAxis = D3
        .svg()
        .axis()
        .scale(x)
        .orient(Axis.Orientation.BOTTOM)
        .ticks(4)
        .tickSize(3)
        // Tick values are seconds, shown as hours and minutes
        .tickFormat(new DatumFunction<String>() {
          @Override
          public String apply(Element e, Value d, int index) {
            // Tick values are seconds, and Date expects milliseconds.
            return formatTime.format(new Date(d.asLong() * 1000));
          }
        });
  }

  /**
   * Y axis might differ slightly in each subclass, thus different implementations create method overriding. Graph subclasses must use the y
   * instance variable when graph is presented
   *
   * @param referenceData - reference series of data, that shows values of used y-axes. This is used to set y-axes and calculate plots
   */
  protected void generateYAxis(List<List<Double>> referenceData) {
    // Percent scale from 0 to 1, mapped to the graph height
    y = (LinearScale) D3.scale.linear().domain(0, 1).rangeRound(Array.fromDoubles(height, 0));
    yAxis = D3.svg()
        .axis()
        .scale(y)
        .orient(Axis.Orientation.LEFT)
        .ticks(1)
        .tickSize(1)
        .tickFormat(D3.format(".0%"));
  }

  /**
   * Method, used to generate plots - it is implemented in every chart: it creates plots and puts them in a graph
   */
  protected void generatePlots(List<List<Double>> data) {
  }

  /**
   * Default title for a graph
   */
  protected String addGraphTitle() {
    return MESSAGES.graphTitle();
  }

  /**
   * Find maximum value in the given series to scale a y-axis
   *
   * @param dataSet - series, containing all values for one type of metric, e.g. all read throughput values
   */
  protected static double calculateMaxValue(List<List<Double>> dataSet) {
    // helper list with the maximum of every series
    List<Double> seriesMaxima = Lists.newArrayList();

    // Loop through the series: each one is shown in its own plot
    for (int i = 0; i < dataSet.size(); i++) {
      // Throws NoSuchElementException on an empty series and NullPointerException on a null one;
      // setChartData fills those first, but other callers must do so themselves.
      seriesMaxima.add(Collections.max(dataSet.get(i)));
    }

    // With an empty outer list this throws too; callers must pass at least one series.
    return Collections.max(seriesMaxima);
  }

  /**
   * Adds a zero value to every empty series
   *
   * @param data - data, initiated when populating a graph
   */
  private static List<List<Double>> avoidEmptyData(List<List<Double>> data) {
    // The list is changed in place: null series are replaced and empty ones get a 0.0 appended, so
    // the caller's lists are modified and must be mutable.
    if ((data != null) && !data.isEmpty()) {
      for (int i = 0; i < data.size(); i++) {
        if (data.get(i) == null) {
          data.set(i, Lists.newArrayList(0.0));
        } else if (data.get(i).isEmpty()) {
          data.get(i).add(0.0);
        }
      }

    }

    return data;
  }

  /*
   * Common message definitions for graphs: 
   * loading - appears before data are loaded 
   * noData - appears if there is no data for a graph 
   * graphTitle - text for the title of a graph 
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("loading...")
    @Description("Message appearing before data are loaded")
    String loading();

    @DefaultMessage("-no data yet-")
    @Description("message for the graph")
    String noData();

    @DefaultMessage("")
    @Description("Title for the graph")
    String graphTitle();
  }

}
