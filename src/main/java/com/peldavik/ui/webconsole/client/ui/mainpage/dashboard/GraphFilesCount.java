/*
 * Draws a file-count series of the last hour as one smoothed filled area in an SVG chart, with a
 * time axis below and a count axis on the left. The constructor sizes the plotting area from CSS
 * constants and shows a loading text. Each setChartData call trims the series to at most the plot
 * width in points with shiftData. redrawChart then removes the previous drawing and rebuilds
 * scales, axes, labels and path, storing the current time and point count in fields first because
 * the area's x accessor reads them while the path is generated.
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

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows the file count as a graph. Uses D3 library.
 *
 */
public class GraphFilesCount extends Composite {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    /**
     * Width and height of the plotting area inside the margins; the svg element adds the margins
     * back.
     */
    private int width;
    private int height;
    private Margin margin = new Margin(CSS.marginTop(), CSS.marginLeft(), CSS.marginBottom(), CSS.marginRight());
    private int numberOfPoints;
    private long systemTimeSec;
    private String fileCount;

    private final FlowPanel chartContainer;
    /**
     * Inner group offset by the margins, so all drawing is relative to the plotting area.
     */
    private Selection svg;
    private Area area;
    private LinearScale x, y;
    private Axis xAxis, yAxis;

    @Inject
    public GraphFilesCount() {
        width = CSS.svgWidth() - margin.left - margin.right;
        height = CSS.svgHeight() - margin.top - margin.bottom;

        chartContainer = new FlowPanel();
        createInitialChart();
        initWidget(chartContainer);
    }

    /**
     * The list must not be empty: the last-element lookup and Collections.max in redrawChart both
     * throw on it.
     */
    public void setChartData(List<Double> dataList) {
        redrawChart(shiftData(dataList));
    }

    private void createInitialChart() {
        svg = D3.select(chartContainer.getElement()).append("svg")
            .attr("width", width + margin.left + margin.right)
            .attr("height", height + margin.top + margin.bottom)       
            .append("g")
            .attr("transform", "translate(" + margin.left + "," + margin.top + ")");

        // Shifted 75 pixels left before halving, so with a width of 300 the text's x is (300 - 75)
        // / 2 = 112.
        svg.append("text")
            .attr("class", CSS.informer())
            .attr("transform", "translate(" + (width - 75) / 2 + "," + height / 2 + ")")
            .text(MESSAGES.loading());
    }

    private void formatChart() {
        // xAxis
        svg.append("g")
            .attr("class", CSS.x() + " " + CSS.axis())
            .attr("transform", "translate(0," + height + ")")
            .call(xAxis);

        // Tick labels get the file-count color; the two texts appended below sit above the plot,
        // the current count 11 pixels above its label.
        Selection left = svg.append("g")
            .attr("class", CSS.y() + " " + CSS.axis())
            .call(yAxis);

        // y-Axis
        left.selectAll("text")
            .attr("fill", CSS.colorFileCount());
        left.append("text")
            .attr("transform", "rotate(" + 0 + ")")
            .attr("y", -16)
            .attr("dy", ".71em")
            .style("text-anchor", "begin")
            .style("fill", CSS.colorFileCount())
            .style("font-weight", "bold")
            .text(MESSAGES.currentFileCount());
        left.append("text")
            .attr("y", -27)
            .attr("dy", ".71em")
            .style("text-anchor", "begin")
            .text(fileCount);
        // The title is anchored by its right end at x 220 inside the plotting area.
        left.append("text")
            .attr("class", CSS.title())
            .attr("x", 220)
            .attr("y", 10)
            .attr("dy", ".71em")
            .style("text-anchor", "end")
            .text(MESSAGES.title());
    }

    /**
     * Removing all text, g and path elements clears the loading text and the previous axes and
     * curve before everything is rebuilt.
     */
    private void redrawChart(List<Double> dataList) {
        // clear the chart
        svg.selectAll("text").remove();
        svg.selectAll("axis").remove();
        svg.selectAll("g").remove();
        svg.selectAll("path").remove();

        systemTimeSec = System.currentTimeMillis() / 1000;
        // Read later by the area x accessor, together with systemTimeSec, to space the points.
        numberOfPoints = dataList.size();
        final DateTimeFormat formatTime = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);
        // string for labels on the chart
        fileCount = String.valueOf(dataList.get(dataList.size() - 1).longValue());

        // The x domain is the last hour, 3600 seconds ending now, mapped to pixels 0 through
        // width.
        x = D3.scale.linear()
            .domain(systemTimeSec - 3600, systemTimeSec)
            .range(Array.fromInts(0, width));
        // The series maximum is the top of the scale; the range runs from height to 0 because SVG
        // y grows downwards.
        y = D3.scale.linear()
            .domain(0, Collections.max(dataList).doubleValue())
            .range(Array.fromInts(height, 0));

        xAxis = D3.svg().axis()
            .scale(x)
            .orient(Axis.Orientation.BOTTOM)
            .ticks(4)
            .tickSize(3)
            .tickFormat(new DatumFunction<String>() {
                public String apply(Element e, Value d, int i) {
                    return formatTime.format(new Date(d.asLong() * 1000));
                }
            });
        // The tick count comes from calculateTickNumber, and D3.format("s") prints values with SI
        // prefixes, for example 1500 as 1.5k.
        yAxis = D3.svg().axis()
            .scale(y)
            .orient(Axis.Orientation.LEFT)
            .ticks(calculateTickNumber(dataList))
            .tickSize(3)
            .tickFormat(D3.format("s"));

        area = callArea(height, y);

        formatChart();

        // draw curve
        svg.append("path")
            .attr("class", CSS.area())
            .attr("d", area.generate(dataList));
    }

    /**
     * Shortens data to correspond to width of SVG. If it doesn't fit, shortening starts always from
     * the end of data as we add new data points as they come to the end of list.
     * This approach moves plotted curve leftwards. 
     * @param dataList - lists containing data for the curve
     * @return - list shortened
     */
    private List<Double> shiftData(List<Double> dataList) {
        // if data size already fits, there is no need to shorten the list
        if (dataList.size() > width) {
            List<Double> list = Lists.newArrayList();
            // Keeps the last width points: with width 300 and 450 points, indices 150 to 449 are
            // copied.
            for (int i = dataList.size() - width; i < dataList.size(); i++) {
                list.add(dataList.get(i));
            }
            return list;
        } else {
            // A list that already fits is returned as the same object, not a copy.
            return dataList;
        }
    }

    /**
     * The parameter y shadows the field y; x, systemTimeSec and numberOfPoints are read from
     * fields when generate runs, and y0 puts the area's lower edge at the bottom of the plot.
     */
    private Area callArea(final int height, final LinearScale y) {
        return D3.svg().area().interpolate(Area.InterpolationMode.BASIS)
            .x(new DatumFunction<Double>() {
                @Override
                public Double apply(Element e, Value d, int i) {
                    // Points are 10 seconds apart and the last lies 10 seconds before now; with
                    // 360 points the first lands on the left edge at now - 3600.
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
     * Picks the first of 5, 4, 3 and 2 that divides the maximum truncated to int, otherwise 1: a
     * maximum of 12 gives 4, 9 gives 3, 7 gives 1, and 0 gives 5.
     */
    private static int calculateTickNumber(List<Double> dataList) {
        int maximum = Collections.max(dataList).intValue();
        if (maximum % 5 == 0) {
            return 5;
        } else if (maximum % 4 == 0) {
            return 4;
        } else if (maximum % 3 == 0) {
            return 3;
        } else if (maximum % 2 == 0) {
            return 2;
        }
        return 1;
    }

    // Messages and resources

    public interface WidgetMessages extends Messages {
        @DefaultMessage("loading Files Count...")
        @Description("Message appearing before data are loaded")
        String loading();

        @DefaultMessage("current file count")
        @Description("Label for current file count")
        String currentFileCount();

        @DefaultMessage("File Count")
        @Description("Title for the graph")
        String title();
    }

    /**
     * The int methods read stylesheet constants that size the svg and its margins; the String
     * methods supply class names and the curve's fill color.
     */
    public interface Resources extends ClientBundle {
        @Source("css/GraphFilesCount.css")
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
            String informer();
            String title();
            String colorFileCount();
        }
    }
}
