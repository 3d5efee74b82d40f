/*
 * Draws a busy-time area chart covering the last hour, with raw values divided by 1000 so they
 * plot as a 0 to 100% fraction. The constructor sizes the plot area and shows a loading
 * placeholder. Each setChartData call trims the list to at most one point per pixel and then
 * redraws from scratch. redrawChart clears the SVG group, rebuilds both scales and axes, and
 * stores the current time and point count in fields. The area's x function reads those fields
 * while the path is generated, so they must be set before generate runs.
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
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.utils.Margin;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class GraphBusyTime extends Composite {
    //region Constants
    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    private static final Resources RES =
            GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    /**
     * Divisor that turns raw busy time values into a fraction
     */
    private static final long Y_AXIS_SCALE = 1000L;
    //endregion

    private int numberOfPoints;

    @Inject
    public GraphBusyTime() {
        // Field initializers run before this body, so margin is already built from the CSS values
        // here; width and height are the plot area inside the margins.
        width = CSS.svgWidth() - margin.left - margin.right;
        height = CSS.svgHeight() - margin.top - margin.bottom;
        chartContainer = new FlowPanel();
        chartContainer.setTitle(MESSAGES.graphTooltip());
        // The placeholder text lives inside svg and is cleared by the first redrawChart, which
        // removes every text element.
        createInitialChart();
        initWidget(chartContainer);
    }

    /**
     * The list must be non-empty, because redrawChart reads its last element for the current
     * busy-time label.
     */
    public void setChartData(List<Double> data) {
        List<Double> shifted = shiftData(data);
        redrawChart(shifted);
    }

    // region Style fields
    private int width;
    private int height;
    private String busyTime;
    // Margin of the graphic
    private Margin margin = new Margin(CSS.marginTop(), CSS.marginLeft(), CSS.marginBottom(), CSS.marginRight());
    //endregion
    private final FlowPanel chartContainer;
    private Selection svg;
    private Area area;
    private LinearScale x, y;
    private long systemTimeSec;
    private Axis xAxis, yAxis;

    /**
     * Creates the single svg element and the translated group that all later drawing goes into;
     * redraws remove the group's children but keep the group itself.
     */
    private void createInitialChart() {
        svg = D3.select(chartContainer.getElement()).append("svg")
                .attr("width", width + margin.left+margin.right)
                .attr("height", height+margin.top+margin.bottom)
                .append("g")
                .attr("transform", "translate(" + margin.left + "," + margin.top + ")");
        int xTextPosition = (width - 25)/2;
        svg.append("text").attr("class", CSS.informer())
                .attr("transform", "translate(" + xTextPosition + "," + height/2 + ")")
                .text(MESSAGES.loading());
    }

    /**
     * Must run after redrawChart has rebuilt xAxis, yAxis and busyTime, since it draws from those
     * fields.
     */
    private void formatChart() {
        // add the x axis
        svg.append("g")
                .attr("class", CSS.x() + " " + CSS.axis())
                .attr("transform", "translate(0," + height + ")")
                .call(xAxis);

        // add the y axis
        Selection yAxisElement = svg.append("g")
                .attr("class", CSS.y() + " " + CSS.axis())
                .call(yAxis);

        // format y axis
        yAxisElement.selectAll("text")
                .attr("fill", "steelblue");

        yAxisElement.append("text")
                .attr("transform", "rotate(0)")
                .attr("y",-16)
                .attr("dy", ".71em")
                .style("text-anchor", "begin")
                .style("fill", "steelblue")
                .style("font-weight", "bold")
                .text(MESSAGES.busyTime());

        yAxisElement.append("text")
                .attr("y",-27)
                .attr("dy", ".71em")
                .style("text-anchor", "begin")
                .text(busyTime);

        // add the Y title
        yAxisElement.append("text")
                .attr("class", CSS.title())
                .attr("x", 255)
                .attr("y", -31)
                .attr("dy", ".71em")
                .style("text-anchor", "end")
                .text(MESSAGES.title());

    }

    // Redraw chart according to the new values
    private void redrawChart(List<Double> newData) {
        // Clearing the text, g and path children wipes the axes, labels and old area, so each call
        // starts from an empty group.
        svg.selectAll("text").remove();
        svg.selectAll("axis").remove();
        svg.selectAll("g").remove();
        svg.selectAll("path").remove();

        // Current time in whole seconds anchors both the x domain and the x positions of the
        // points.
        systemTimeSec = System.currentTimeMillis()/1000;
        numberOfPoints = newData.size();
        DateTimeFormat formatTime = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);
        // E.g. a last value of 456 becomes 0.456 and is shown as 46%.
        busyTime = NumberFormat.getPercentFormat().overrideFractionDigits(0)
                .format(newData.get(newData.size()- 1)/Y_AXIS_SCALE);
        // Maps the hour before now onto 0..width pixels, e.g. with width 300 a time 30 minutes ago
        // lands at x 150.
        x = D3.scale.linear()
                .domain(systemTimeSec - 3600, systemTimeSec) // the last hour up to the current moment
                .range(Array.fromInts(0, width));

        // The range is reversed because SVG y grows downward, so fraction 1 is drawn at the top
        // and 0 at the bottom.
        y = D3.scale.linear()
                .domain(0, 1)
                .range(Array.fromDoubles(height, 0));

        xAxis = D3.svg().axis()
                .scale(x)
                .orient(Axis.Orientation.BOTTOM)
                .ticks(4)
                .tickSize(3)
                .tickFormat(new DatumFunction<String>() {
                    public String apply(Element context, Value d, int index) {
                        // Tick values are seconds since the epoch, and Date expects milliseconds.
                        Date date = new Date(d.asLong() * 1000); // Hour and minutes
                        return formatTime.format(date);
                    }
                });

        yAxis = D3.svg().axis()
                .scale(y)
                .orient(Axis.Orientation.LEFT)
                .ticks(3)
                .tickSize(3)
                .tickFormat(D3.format(".0%"));

        area = callArea(height, y);

        formatChart();

        svg.append("path")
                .attr("class", CSS.area())
                .attr("d", area.generate(newData));
    }

    /**
     * Keeps at most width values, one per pixel column, by taking the tail: with width 300 and 350
     * values, indices 50 to 349 are kept. Shorter lists are returned as they are, not copied.
     */
    private List<Double> shiftData(List<Double> data) {
        List<Double> shiftedData;
        if (data.size() > width) {
            shiftedData = Lists.newArrayList();
            // Shift data (using a sliding window)
            for (int i = data.size() - width; i < data.size(); i++) {
                shiftedData.add(data.get(i));
            }
        } else {
            shiftedData = data;
        }
        return shiftedData;
    }

    private Area callArea(final int height, final LinearScale y) {
        return D3.svg().area()
                .interpolate(Area.InterpolationMode.BASIS)
                .x(new DatumFunction<Double>() {
                    public Double apply(Element context, Value d, int index) {
                        int sec = 10;
                        // Points are assumed to be 10 seconds apart, with the last one 10 seconds
                        // before now. With 360 points, index 0 falls at now minus 3600 s (x 0) and
                        // index 359 at now minus 10 s. With more than 360 points the earliest fall
                        // left of the axis.
                        int dataIndex = numberOfPoints - index;
                        return x.apply(systemTimeSec - dataIndex * sec).asDouble();
                    }
                })
                .y0(height)
                .y1(new DatumFunction<Double>() {
                    @Override
                    public Double apply(Element context, Value d, int index) {
                        // Uses the same divide by 1000 as the label, then the y scale turns the
                        // fraction into a pixel height.
                        return y.apply(d.asDouble()/ Y_AXIS_SCALE).asDouble(); // Represent values as %
                    }
                });
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("loading...")
        @Description("Message appearing before data are loaded")
        String loading();

        @DefaultMessage("busy time")
        @Description("Label for transfered bytes")
        String busyTime();

        @DefaultMessage("Spindle Utilization")
        @Description("Title for the graph")
        String title();

        @DefaultMessage("device capacity usage in %: sky-blue area")
        @Description("Tooltip for the graph")
        String graphTooltip();
    }

    public interface Resources extends ClientBundle {
        @Source("css/GraphBusyTime.css")
        Css css();

        /**
         * svgWidth and svgHeight include the margins; the chart subtracts them to get the plot
         * area.
         */
        interface Css extends CssResource {
            // Style sizes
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
        }
    }
}
