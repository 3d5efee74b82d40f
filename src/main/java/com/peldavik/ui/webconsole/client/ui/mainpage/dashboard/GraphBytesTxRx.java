/*
 * Draws the transmitted and received series of the last hour as two smoothed filled areas in an
 * SVG chart, with a time axis below and a byte axis on each side. The constructor sizes the
 * plotting area from CSS constants and shows a loading text. Each setChartData call trims every
 * series to at most the plot width in points through shiftData. redrawChart then removes the
 * previous drawing and rebuilds scales, axes, labels and paths from scratch. The fields
 * systemTimeSec, numberOfPoints and the scales are shared state: redrawChart sets them before the
 * area generators run, because those generators read them while building each path.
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
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;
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
 * Shows the network throughput as a graph. Uses D3 library.
 *
 */
public class GraphBytesTxRx extends Composite {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    /**
     * Width and height of the plotting area inside the margins, in pixels; the svg element itself
     * is this size plus the margins.
     */
    private int width;
    private int height;
    private Margin margin = new Margin(CSS.marginTop(), CSS.marginLeft(), CSS.marginBottom(), CSS.marginRight());
    private int numberOfPoints;
    /**
     * Current time in whole seconds, taken at each redraw; the x domain and the x position of
     * every data point are measured back from it.
     */
    private long systemTimeSec;
    /**
     * Larger of the two series' maxima, used as the top of both vertical scales.
     */
    private Double scaleMaximum;
    private String bytesTransmitted;
    private String bytesReceived;

    private final FlowPanel chartContainer;
    /**
     * Holds the inner group translated by the margins, not the svg element, so drawing coordinates
     * start at the top-left of the plotting area.
     */
    private Selection svg;
    private Area area, area1;
    private LinearScale x, y, y1;
    private Axis xAxis, yAxis, y1Axis;

    /**
     * The chart is built into the container before initWidget wraps it, so the widget shows the
     * loading text until the first setChartData call.
     */
    @Inject
    public GraphBytesTxRx() {
        width = CSS.svgWidth() - margin.left - margin.right;
        height = CSS.svgHeight() - margin.top - margin.bottom;

        chartContainer = new FlowPanel();
        createInitialChart();
        initWidget(chartContainer);
    }

    /**
     * Expects at least two lists, transmitted first and received second, and only these two are
     * drawn; an empty list makes the last-element lookup or Collections.max in redrawChart throw.
     */
    public void setChartData(List<List<Double>> dataList) {
        redrawChart(shiftData(dataList));
    }

    private void createInitialChart() {
        svg = D3.select(chartContainer.getElement()).append("svg")
            .attr("width", width + margin.left + margin.right)
            .attr("height", height + margin.top + margin.bottom)       
            .append("g")
            .attr("transform", "translate(" + margin.left + "," + margin.top + ")");

        // The text is shifted 140 pixels left of center before halving; with a width of 300 its x
        // is (300 - 140) / 2 = 80.
        svg.append("text")
            .attr("class", CSS.informer())
            .attr("transform", "translate(" + (width - 140) / 2 + "," + height / 2 + ")")
            .text(MESSAGES.loading());
    }

    private void formatChart() {
        // xAxis
        svg.append("g")
            .attr("class", CSS.x() + " " + CSS.axis())
            .attr("transform", "translate(0," + height + ")")
            .call(xAxis);

        // Tick labels created by yAxis get the transmitted color; the texts appended below sit
        // above the plotting area at negative y, with the latest value 11 pixels above its series
        // label.
        Selection left = svg.append("g")
            .attr("class", CSS.y() + " " + CSS.axis())
            .call(yAxis);

        // left y-Axis
        left.selectAll("text")
            .attr("fill", CSS.colorTransmitted());
        left.append("text")
            .attr("transform", "rotate(" + 0 + ")")
            .attr("y", -16)
            .attr("dy", ".71em")
            .style("text-anchor", "begin")
            .style("fill", CSS.colorTransmitted())
            .style("font-weight", "bold")
            .text(MESSAGES.transmitted());
        left.append("text")
            .attr("y", -27)
            .attr("dy", ".71em")
            .style("text-anchor", "begin")
            .text(bytesTransmitted);

        // The title is appended to the left axis group but anchored by its right end at x 265
        // inside the plotting area.
        left.append("text")
            .attr("class", CSS.title())
            .attr("x", 265)
            .attr("y", 10)
            .attr("dy", ".71em")
            .style("text-anchor", "end")
            .text(MESSAGES.title());

        // right y-Axis
        Selection right = svg.append("g")
            .attr("class", CSS.y() + " " + CSS.axis())
            .attr("transform", "translate(" + (width - 1) + ",0)")
            .call(y1Axis);
        // The right axis group is moved to x = width - 1, and its labels are anchored at their end
        // so they extend leftwards into the chart.
        right.selectAll("text")
            .attr("fill", CSS.colorReceived());
        right.append("text")
            .attr("transform", "rotate(" + 0 + ")")
            .attr("y", -16)
            .attr("dy", ".71em")
            .style("text-anchor", "end")
            .style("fill", CSS.colorReceived())
            .style("font-weight", "bold")
            .text(MESSAGES.received());
        right.append("text")
            .attr("y", -27)
            .attr("dy", ".71em")
            .style("text-anchor", "end")
            .text(bytesReceived);
    }

    /**
     * Removing all text, g and path elements first also deletes the loading text and the previous
     * axes and curves, which would otherwise pile up on every call.
     */
    @SuppressWarnings("unchecked")
    private void redrawChart(List<List<Double>> dataList) {
        // clear the chart
        svg.selectAll("text").remove();
        svg.selectAll("axis").remove();
        svg.selectAll("g").remove();
        svg.selectAll("path").remove();

        // systemTimeSec and numberOfPoints are read by the area x accessor from callArea, so they
        // are set before area.generate runs below.
        systemTimeSec = System.currentTimeMillis() / 1000;
        // Only the first list's length is stored, so both curves are spaced using the transmitted
        // count.
        numberOfPoints = dataList.get(0).size();
        final DateTimeFormat formatTime = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);
        // get maximum value of transmitted and received values
        scaleMaximum = calculateMaxValue(dataList);
        // strings for labels on the chart
        bytesTransmitted = NumberUnitFormatter.getDecimalBytesFormat().format(
            (long) dataList.get(0).get(dataList.get(0).size() - 1).longValue());
        // Both labels show the last, most recent value of their series, truncated to whole bytes
        // by longValue before formatting.
        bytesReceived = NumberUnitFormatter.getDecimalBytesFormat().format(
            (long) dataList.get(1).get(dataList.get(1).size() - 1).longValue());

        // The x domain is the last hour, 3600 seconds ending now, mapped to pixels 0 through
        // width.
        x = D3.scale.linear()
            .domain(systemTimeSec - 3600, systemTimeSec)
            .range(Array.fromInts(0, width));
        // Ranges run from height to 0 because SVG y grows downwards; both scales share one
        // maximum, so equal values sit at the same height on either side.
        y = D3.scale.linear()
            .domain(0, scaleMaximum)
            .range(Array.fromDoubles(height, 0));
        y1 = D3.scale.linear()
            .domain(0, scaleMaximum)
            .range(Array.fromDoubles(height, 0));

        xAxis = D3.svg().axis()
            .scale(x)
            .orient(Axis.Orientation.BOTTOM)
            .ticks(4)
            .tickSize(3)
            .tickFormat(new DatumFunction<String>() {
                public String apply(Element e, Value d, int i) {
                    // Tick values are seconds, multiplied by 1000 because Date takes milliseconds,
                    // and printed as 24-hour hours and minutes.
                    return formatTime.format(new Date(d.asLong() * 1000));
                }
            });
        yAxis = D3.svg().axis()
            .scale(y)
            .orient(Axis.Orientation.LEFT)
            .ticks(3)
            .tickSize(3)
            .tickFormat(new DatumFunction<String>() {
                public String apply(Element e, Value d, int i) {
                    return NumberUnitFormatter.getDecimalBytesFormat().format(d.asLong());
                }
            });
        y1Axis = D3.svg().axis()
            .scale(y1)
            .orient(Axis.Orientation.RIGHT)
            .ticks(3)
            .tickSize(3)
            .tickFormat(new DatumFunction<String>() {
                public String apply(Element e, Value d, int i) {
                    return NumberUnitFormatter.getDecimalBytesFormat().format(d.asLong());
                }
            });

        // Each generator plots against the vertical scale passed in, while both share the x scale
        // field.
        area = callArea(height, y);
        area1 = callArea(height, y1);

        // formatChart reads the axes and label strings set above, so it runs only after them.
        formatChart();

        // draw curve for both data - transmitted and received
        svg.append("path")
            .attr("class", CSS.area())
            .attr("d", area.generate(dataList.get(0)));
        svg.append("path")
            .attr("class", CSS.area1())
            .attr("d", area1.generate(dataList.get(1)));
    }

    /**
     * Shortens data to correspond to width of SVG. If it doesn't fit, shortening starts always from
     * the end of data as we add new data points as they come to the end of list.
     * This approach moves plotted curve leftwards. 
     * @param dataList - lists of list containing data for two curves (transmitted and received)
     * @return - list of list of shortened lists for each curve
     */
    private List<List<Double>> shiftData(List<List<Double>> dataList) {
        List<List<Double>> listOfLists = Lists.newArrayList();
        for (List<Double> dataPoints : dataList) {
            // if data size already fits, there is no need to shorten the list
            if (dataPoints.size() > width) {
                List<Double> list = Lists.newArrayList();
                // Keeps the last width points: with width 300 and 450 points, indices 150 to 449
                // are copied.
                for (int i = dataPoints.size() - width; i < dataPoints.size(); i++) {
                    list.add(dataPoints.get(i));
                }
                listOfLists.add(list);
            } else {
                // A list that already fits is added as the same object, not a copy.
                listOfLists.add(dataPoints);
            }
        }
        return listOfLists;
    }

    /**
     * The parameter y shadows the field y, so each generator uses the scale it was given, while x,
     * systemTimeSec and numberOfPoints are read from fields when generate runs. BASIS
     * interpolation smooths the curve, and y0 fixes the filled area's lower edge at the bottom of
     * the plot.
     */
    private Area callArea(final int height, final LinearScale y) {
        return D3.svg().area().interpolate(Area.InterpolationMode.BASIS)
            .x(new DatumFunction<Double>() {
                @Override
                public Double apply(Element e, Value d, int i) {
                    // Point i lies (numberOfPoints - i) * 10 seconds before now, so points are 10
                    // seconds apart and the last sits 10 seconds before now; with 360 points the
                    // first lands at now - 3600, the left edge, and earlier points fall left of
                    // it.
                    return x.apply(systemTimeSec + (-(numberOfPoints - i) * 10)).asDouble();
                }
            })
            .y0(height)
            .y1(new DatumFunction<Double>() {
                @Override
                public Double apply(Element e, Value d, int i) {
                    return y.apply(d.asDouble()).asDouble();
                }
            });
    }

    /**
     * Chooses higher one from maximum values of transmitted and received data.
     * @param dataList - List of lists of floating-point data points
     * @return maximum of maximums for both curves
     */
    private static Double calculateMaxValue(List<List<Double>> dataList) {
        // Each list must be non-empty; if both maxima are equal, the transmitted one is returned.
        Double maxTransmitted = Collections.max(dataList.get(0));
        Double maxReceived = Collections.max(dataList.get(1));
        if (maxTransmitted >= maxReceived) {
            return maxTransmitted;
        }
        return maxReceived;
    }

    // Messages and resources

    public interface WidgetMessages extends Messages {
        @DefaultMessage("loading Network Throughput...")
        @Description("Message appearing before data are loaded")
        String loading();

        @DefaultMessage("Network Throughput")
        @Description("Title for the graph")
        String title();

        @DefaultMessage("transmitted/s")
        @Description("Label for transfered bytes")
        String transmitted();

        @DefaultMessage("received/s")
        @Description("Label for transfered bytes")
        String received();
    }

    /**
     * The int methods read stylesheet constants that size the svg and its margins; the String
     * methods supply class names and the two fill colors.
     */
    public interface Resources extends ClientBundle {
        @Source("css/GraphBytesTxRx.css")
        Css css();


        public interface Css extends CssResource {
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
            String colorTransmitted();
            String colorReceived();
        }
    }
}
