package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Prefix;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.github.gwtd3.api.svg.Axis;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.Units;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Time series diagram displaying the load over the past hour. The latest time
 * series data set passed by a caller is retained and re-used if a large plot
 * dialog box is opened.
 */
public class LinePlot extends Composite {

    /**
     * Value units supported
     */
    public enum ValueUnit {
        STORAGE_CAPACITY, COUNT, PERCENT
    }

    /*
     * ClientBundle to provide access to resources
     */
    public interface Resources extends ClientBundle {

        @Source("css/Plot.css")
        Css css();

        @Source("../images/mag_glass.png")
        ImageResource magGlass();

        @Source("../images/icon_cancel.png")
        ImageResource close();

        /*
         * CSS exported to Java.
         */
        public interface Css extends CssResource {

            /**
             * Gets the width of the chart region that contains both plot and
             * legend.
             * 
             * @return The width in the units "px"
             */
            public int chartWidth();

            /**
             * Gets the height of the chart region that contains both plot and
             * legend.
             * 
             * @return The height in the units "px"
             */
            public int chartHeight();

            /**
             * Gets the top margin between the chart region's top and the SVG
             * area (where the graph is drawn).
             * 
             * @return The margin in the units "px"
             */
            public int marginTop();

            /**
             * Gets the bottom margin between the chart region's bottom and the
             * SVG area (where the graph is drawn).
             * 
             * @return The margin in the units "px"
             */
            public int marginBottom();

            /**
             * Gets the left margin between the chart region's left side and the
             * SVG area (where the graph is drawn).
             * 
             * @return The margin in the units "px"
             */
            public int marginLeft();

            /**
             * Gets the right margin between the chart region's right side and
             * the SVG area (where the graph is drawn).
             * 
             * @return The margin in the units "px"
             */
            public int marginRight();

            /**
             * Gets the width of the X/Y axis.
             * 
             * @return The width in the units "px"
             */
            public int axisStrokeWidth();

            /**
             * Gets the class of the X/Y axis.
             * 
             * @return The class
             */
            public String axis();

            /**
             * Gets the stylename of the horizontal axis.
             * 
             * @return The class
             */
            public String x();

            /**
             * Gets the stylename of the vertical axis.
             * 
             * @return The class
             */
            public String y();

            /**
             * Gets the class of the chart's SVG area.
             * 
             * @return The class
             */
            public String inner();

            /**
             * Stylename for line 1.
             */
            public String line1();

            /**
             * Stylename for line 2.
             */
            public String line2();

            /**
             * Stylename for line 3.
             */
            public String line3();

            /**
             * Stylename for container showing the legends.
             */
            public String legends();

            /**
             * Stylename for chart container (shown inline).
             */
            public String chartContainer();

            /**
             * Stylename for chart containers (shown in a large dialog).
             */
            public String chartDialogContainer();

            /**
             * Stylename for close button shown in the upper corner of the
             * large, scaled-up chart.
             */
            public String closeButton();

            /**
             * Style for the magnify glass icon nested in the chart container.
             */
            public String magGlass();

            /**
             * Style for the legend font.
             */
            public String legendFont();

            /**
             * Stylename for processing legends of line 1.
             */
            public String line1Legend();

            /**
             * Stylename for processing legends of line 2.
             */
            public String line2Legend();

            /**
             * Stylename for processing legends of line 3.
             */
            public String line3Legend();
        }
    }

    /**
     * Created once per class, so every LinePlot shares the same Css instance.
     */
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once, when the class loads, before any instance uses the class
        // names.
        CSS.ensureInjected();
    }

    /**
     * Chart builder object
     */
    public static class Builder {

        /**
         * Type of the values displayed in this chart (i.e. load, capacity, etc)
         */
        private ValueUnit unit;

        /**
         * Title of the chart
         */
        private String chartTitle;

        /**
         * Background color of the chart display area (not the complete
         * LinePlot/Composite!), proposed as a hex value.
         */
        private String backgroundColor;

        /**
         * Stylenames for lines 1-3
         */
        private String styleLine1;
        private String styleLine2;
        private String styleLine3;

        /**
         * Number of lines to be drawn
         */
        private int numLines;

        /**
         * Width/height of the plot
         */
        private int chartWidthPx;
        private int chartHeightPx;

        /**
         * Flag to control if zoom mode is active or not
         */
        private boolean zoomEnabled;

        public Builder(ValueUnit unit, int numLines) {
            this.unit = unit;
            this.numLines = numLines;
        }

        public Builder title(String chartTitle) {
            this.chartTitle = chartTitle;
            return this;
        }

        public Builder backgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Sets the stylename for line 1
         */
        public Builder styleLine1(String style) {
            this.styleLine1 = style;
            return this;
        }

        /**
         * Sets the stylename for line 2
         */
        public Builder styleLine2(String style) {
            this.styleLine2 = style;
            return this;
        }

        /**
         * Sets the stylename for line 3
         */
        public Builder styleLine3(String style) {
            this.styleLine3 = style;
            return this;
        }

        public Builder chartWidthPx(int chartWidthPx) {
            this.chartWidthPx = chartWidthPx;
            return this;
        }

        public Builder chartHeightPx(int chartHeightPx) {
            this.chartHeightPx = chartHeightPx;
            return this;
        }

        public Builder zoomEnabled(boolean zoomEnabled) {
            this.zoomEnabled = zoomEnabled;
            return this;
        }

        public LinePlot build() {
            return new LinePlot(this);
        }
    }

    // Time interval in seconds between two data points
    protected static final long INTERVAL_SEC = 20;

    /**
     * Type of the values displayed in this chart (i.e. load, capacity, etc)
     */
    private ValueUnit unit;

    /**
     * Title of the chart
     */
    private String chartTitle;

    /**
     * Background color of the chart display area (not the complete
     * LinePlot/Composite!), proposed as a hex value.
     */
    private final String backgroundColor;

    /**
     * Stylenames for lines 1-3
     */
    private static String styleLine1;
    /**
     * These are static, so every new LinePlot overwrites them for all instances. Drawing uses the
     * per-instance styles below instead.
     */
    private static String styleLine2;
    private static String styleLine3;

    /**
     * Stylenames for lines 1-3 of this plot
     */
    private final String lineStyle1;
    private final String lineStyle2;
    private final String lineStyle3;

    /**
     * Number of lines to be drawn.
     */
    private final int numLines;

    /**
     * Width of the chart (i.e. shown horizontally)
     */
    private int chartWidthPx;

    /**
     * Height of the chart (i.e. shown vertically)
     */
    private int chartHeightPx;

    /**
     * Flag to control if zoom mode is active
     */
    private boolean zoomEnabled;

    private final FlowPanel chartContainer;

    /**
     * Main SVG object
     */
    private Selection svg;

    /**
     * Last data set displayed and rendered. Will be pre-filled on large plots.
     */
    private PlotDataSet latestDataSet;

    /**
     * Label of the Y axis (i.e. unit label in case of capacities like TiB)
     */
    private String yAxisUnit;

    private int svgWidth;
    private int svgHeight;
    private double scaleMaxY;

    private LinePlot(Builder builder) {
        this.unit = builder.unit;
        this.chartTitle = builder.chartTitle;
        this.backgroundColor = builder.backgroundColor;

        // Assigns to the shared static fields returned by the static getters; drawing uses the
        // per-instance copies.
        this.styleLine1 = builder.styleLine1;
        this.styleLine2 = builder.styleLine2;
        this.styleLine3 = builder.styleLine3;
        this.lineStyle1 = builder.styleLine1;
        this.lineStyle2 = builder.styleLine2;
        this.lineStyle3 = builder.styleLine3;

        this.numLines = builder.numLines;

        this.chartWidthPx = builder.chartWidthPx;
        this.chartHeightPx = builder.chartHeightPx;

        this.zoomEnabled = builder.zoomEnabled;

        // Default title
        if (this.chartTitle == null) {
            this.chartTitle = "";
        }

        // Default chart dimensions
        if (this.chartWidthPx == 0) {
            this.chartWidthPx = CSS.chartWidth();
        }
        if (this.chartHeightPx == 0) {
            this.chartHeightPx = CSS.chartHeight();
        }

        this.yAxisUnit = "";

        // The drawing area is the chart size minus the margins. For example, an 800 px width with
        // left and right margins of 50 and 20 gives 730 px.
        this.svgWidth = this.chartWidthPx - CSS.marginLeft() - CSS.marginRight();
        this.svgHeight = this.chartHeightPx - CSS.marginBottom() - CSS.marginTop();

        chartContainer = new FlowPanel();
        chartContainer.setTitle(chartTitle);
        chartContainer.setStyleName(CSS.chartContainer());
        chartContainer.getElement().getStyle()
                .setWidth(this.chartWidthPx, Style.Unit.PX);
        chartContainer.getElement().getStyle()
                .setHeight(this.chartHeightPx, Style.Unit.PX);

        if (zoomEnabled) {
            enableZoomMode();
        }

        createInitialChart();
        initWidget(chartContainer);
    }

    private void enableZoomMode() {
        final SimplePanel magGlassPanel = new SimplePanel();
        magGlassPanel.setStyleName(CSS.magGlass());
        chartContainer.add(magGlassPanel);
        magGlassPanel.setVisible(false);

        chartContainer.addDomHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The dialog gets a new, unzoomable 800x400 copy filled with the last data set. If
                // no data has arrived yet, the copy stays blank.
                LinePlot largePlot = new Builder(unit, numLines).title(chartTitle)
                        .zoomEnabled(false).chartWidthPx(800).chartHeightPx(400)
                        .backgroundColor(backgroundColor).build();
                if (latestDataSet != null) {
                    largePlot.setPlotData(latestDataSet);
                }

                // The dialog is built here and nothing else is done with it; the magnifier icon is
                // hidden again after the click.
                new LargePlotDialogBox(chartTitle, largePlot);
                magGlassPanel.setVisible(false);
            }
        }, ClickEvent.getType());

        chartContainer.addDomHandler(new MouseOverHandler() {

            @Override
            public void onMouseOver(MouseOverEvent event) {
                magGlassPanel.setVisible(true);
            }
        }, MouseOverEvent.getType());

        chartContainer.addDomHandler(new MouseOutHandler() {

            @Override
            public void onMouseOut(MouseOutEvent event) {
                magGlassPanel.setVisible(false);
            }
        }, MouseOutEvent.getType());
    }

    /**
     * Creates and attaches the SVG object and chart elements.
     */
    private void createInitialChart() {
        // Create the SVG object
        svg = D3.select(chartContainer.getElement())
                .append("svg")
                .attr("width", chartWidthPx)
                .attr("height", chartHeightPx)
                .append("g")
                .attr("transform",
                        "translate(" + CSS.marginLeft() + "," + CSS.marginTop() + ")");
    }

    /**
     * Sets a data set to be displayed. The display area is completely cleared
     * at every call (including axis). This makes sure that obsolete data ranges
     * do not leave a mess.
     */
    private void redrawChart(final PlotDataSet dataSet) {
        // A null data set, or a set with no data map, leaves the previous drawing on screen.
        if (dataSet == null) {
            return;
        }

        LinkedHashMap<String, PlotData> plotDataMap = dataSet.getPlotDataMap();

        if (plotDataMap == null) {
            return;
        }

        // Having fewer series than numLines is an error. Having more is allowed here, but
        // getLineClass throws once a fourth non-null series is reached.
        if (plotDataMap.size() < numLines) {
            throw new IllegalArgumentException("Expected " + numLines
                    + " time series, got " + plotDataMap.size());
        }

        // Remove old elements
        svg.selectAll("text").remove();
        svg.selectAll("axis").remove();
        svg.selectAll("line").remove();
        svg.selectAll("g").remove();
        svg.selectAll("path").remove();
        svg.selectAll("rect").remove();

        // Formatter for the X axis time
        final DateTimeFormat formatTime = DateTimeFormat
                .getFormat(DateTimeFormat.PredefinedFormat.HOUR24_MINUTE);

        // Select the largest time series and the highest y value
        double maxY = 0;
        long numberOfElements = 0;
        for (PlotData v : plotDataMap.values()) {
            if (v == null) {
                continue;
            }

            List<Double> ys = v.getYs();
            if (ys != null && !ys.isEmpty()) {
                double max = Collections.max(ys);
                if (max > maxY) {
                    maxY = max;
                }

                // The longest series length is tracked here; each series is placed by its own
                // length, so shorter series line up with the right edge.
                if (ys.size() > numberOfElements) {
                    numberOfElements = ys.size();
                }
            }
        }
        final long elements = numberOfElements;

        // Maximum Y scale range - based on the data to show
        scaleMaxY = 10;
        if (maxY > 0) {

            // In order to prevent the chart from constantly adjusting values in
            // the Y axis, a max scale is computed, which the data range will be
            // scaled to.
            double b = Math.pow(10, Math.floor(Math.log10(maxY)));
            scaleMaxY = Math.max(10, Math.ceil(maxY / b) * b);
        }

        // Percent data always uses a fixed scale maximum of 1000, whatever the data holds.
        if (this.unit == ValueUnit.PERCENT) {
            scaleMaxY = 1000;
        }

        final long systemTimeSec = System.currentTimeMillis() / Units.SECONDS_IN_MILLISECONDS;

        // X-scale in seconds
        final LinearScale x = D3.scale.linear()
                .domain(new double[] { systemTimeSec - 60 * 60, systemTimeSec })
                .range(new double[] { 0, svgWidth });

        // Y-scale
        final LinearScale y = D3.scale.linear().domain(new double[] { 0, scaleMaxY })
                .range(new double[] { svgHeight, 0 });

        // X axis
        final Axis xAxis = D3.svg().axis().scale(x).orient(Axis.Orientation.BOTTOM)
                .ticks(5).tickSize(-svgHeight).tickPadding(7)
                .tickFormat(new DatumFunction<String>() {
                    @Override
                    public String apply(Element context, Value d, int index) {
                        // Tick values are in seconds, so they are multiplied by 1000 to give the
                        // milliseconds that Date expects.
                        return formatTime.format(new Date(d.asLong() * Units.SECONDS_IN_MILLISECONDS));
                    }
                });

        // Y axis
        final Axis yAxis = D3.svg().axis().scale(y).orient(Axis.Orientation.LEFT)
                .ticks(4).tickSize(-svgWidth)
                .tickFormat(new DatumFunction<String>() {
                    @Override
                    public String apply(Element element, Value v, int index) {
                        switch (unit) {

                        case COUNT: {
                            // The tick formatter sets yAxisUnit as a side effect. The unit label
                            // below therefore relies on the axis having been drawn first.
                            yAxisUnit = "";
                            return formatSiD3(v, 1);
                        }

                        case PERCENT: {
                            yAxisUnit = "%";
                            // The value is cast to long before formatting, so any fractional part
                            // is dropped; the percent sign is shown once, in the axis unit label.
                            return Tools.formatPercentE2((long) v.asDouble())
                                    .replace("%", "");
                        }

                        case STORAGE_CAPACITY: {
                            NumberUnitFormatter.FormatEntity cap = NumberUnitFormatter
                                    .getDecimalBytesShortFormat("0.#")
                                    .createEntity(v.asDouble(), scaleMaxY);
                            yAxisUnit = cap.getFormattedUnit();
                            return cap.getFormattedNumber();
                        }

                        default:
                            return formatSiD3(v, 1);
                        }
                    }
                });

        // Add background color
        if (backgroundColor != null) {
            svg.append("rect").attr("width", svgWidth).attr("height", svgHeight)
                    .attr("fill", backgroundColor);
        }

        // Add x axis
        svg.append("g").attr("class", CSS.axis())
                .attr("transform", "translate(0," + svgHeight + ")").call(xAxis);

        // Add y axis
        svg.append("g").attr("class", CSS.axis()).attr("transform", "translate(0,0)")
                .call(yAxis);

        /*
         * Add lines. The values are placed one INTERVAL_SEC apart and aligned
         * to the right, so that the latest value ends at the current time on
         * the right edge of the X axis.
         */
        int plotCount = 0;
        for (PlotData v : plotDataMap.values()) {
            if (v == null) {
                continue;
            }

            final List<Double> ys = v.getYs();

            Area generator = D3.svg().area().interpolate(Area.InterpolationMode.LINEAR)
                    .x(new DatumFunction<Double>() {

                        @SuppressWarnings("boxing")
                        @Override
                        public Double apply(Element context, Value d, int index) {
                            // Point i of n is placed (n - i - 1) * 20 s before now, so the last
                            // point lands at the current time. The extra offset is twice the axis
                            // stroke width, counted in seconds.
                            long seconds = systemTimeSec
                                    - ((ys.size() - index - 1) * INTERVAL_SEC)
                                    - 2 * CSS.axisStrokeWidth();

                            return x.apply(seconds).asDouble();
                        }
                    }).y(new DatumFunction<Double>() {

                        @SuppressWarnings("boxing")
                        @Override
                        public Double apply(Element context, Value d, int index) {
                            return y.apply(d.asDouble()).asDouble();
                        }
                    });

            // plotCount only grows for non-null series, so the line styles follow the order of the
            // non-null entries in the map.
            svg.append("path").attr("class", getLineClass(plotCount))
                    .attr("d", generator.generate(ys));

            plotCount++;
        }

        // Current time separator
        svg.append("line").attr("x1", svgWidth).attr("x2", svgWidth).attr("y1", 0)
                .attr("y2", svgHeight);

        // Must come after the Y axis call above, which is where yAxisUnit is set.
        if (!yAxisUnit.isEmpty()) {
            generateYaxisUnit(yAxisUnit);
        }

        generateLegends(dataSet.getPlotDataTitles());
    }

    /**
     * Displays the given data.
     */
    public void setPlotData(PlotDataSet dataSet) {
        // Retain for large plot
        this.latestDataSet = dataSet;
        redrawChart(dataSet);
    }

    /**
     * Gets the value unit type of this chart.
     * 
     * @return The value unit type of this chart
     */
    public ValueUnit getUnit() {
        return this.unit;
    }

    /**
     * Gets the chart's title.
     * 
     * @return the chart's title
     */
    public String getChartTitle() {
        return chartTitle;
    }

    /**
     * Gets style line 1
     */
    public static String getStyleLine1() {
        return styleLine1;
    }

    /**
     * Gets style line 2
     */
    public static String getStyleLine2() {
        return styleLine2;
    }

    /**
     * Gets style line 3
     */
    public static String getStyleLine3() {
        return styleLine3;
    }

    /**
     * Gets the chart's background color (hex value)
     * 
     * @return the chart's background color
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets the number of lines drawn
     * 
     * @return the number of lines drawn
     */
    public int getNumLines() {
        return numLines;
    }

    /**
     * Gets the width of the chart in px
     * 
     * @return The width of the chart in px
     */
    public int getChartWidthPx() {
        return chartWidthPx;
    }

    /**
     * Gets the height of the chart in px
     * 
     * @return The height of the chart in px
     */
    public int getChartHeightPx() {
        return chartHeightPx;
    }

    /**
     * Flag whether zoom mode for this chart is active or not.
     * 
     * @return true if zoom mode is active for this chart, false otherwise
     */
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Dynamically generates and appends a legend for this chart.
     * 
     * @param legendTitles
     *            Titles of the elements shown in this legend
     */
    private void generateLegends(List<String> legendTitles) {
        Selection legends = svg.append("g").attr("class", CSS.legends())
                .attr("transform", "translate(0,0)");

        int symbolSize = 7;

        // Current offset in px
        int currXPosPx = 0;
        int colorNum = 0;

        if (legendTitles != null && !legendTitles.isEmpty()) {
            for (String title : legendTitles) {
                // The title with its whitespace removed is used as the element id, so two titles
                // that differ only in spaces give the same id.
                String sanitizedTitle = title.replaceAll("\\s+", "");

                // The colored box symbolizing the legend in the plot area
                legends.append("rect").attr("x", currXPosPx).attr("y", -10)
                        .attr("width", symbolSize).attr("height", symbolSize)
                        .attr("class", getLegendColor(colorNum));

                // Legend text
                currXPosPx += symbolSize + 2;
                legends.append("text").attr("x", currXPosPx).attr("y", -10)
                        .attr("dy", ".71em").style("text-anchor", "begin")
                        .text(title).attr("id", sanitizedTitle);

                // Padding
                currXPosPx += symbolSize + 3;

                // Move past the text width in px
                int textWidth = Tools.getTextWidth(title, CSS.legendFont());
                currXPosPx += textWidth;

                colorNum++;
            }
        }
    }

    /**
     * Generates and appends the Y axis unit to the Y axis.
     * 
     * @param unitString
     *            Y axis unit string to display
     */
    private void generateYaxisUnit(String unitString) {
        svg.append("g").attr("class", CSS.axis()).attr("transform", "translate(0,0)")
                .append("text").attr("x", 3).attr("y", 3).attr("dy", ".71em")
                .style("text-anchor", "begin").text("(" + unitString + ")");
    }

    /**
     * Gets the class of a passed line number.
     * 
     * @param plotCount
     *            Index of the passed plot (0-2)
     * @return The class of the line
     */
    private String getLineClass(int plotCount) {
        // Only three styles exist; a fourth line throws IllegalArgumentException.
        switch (plotCount) {
        case 0:
            return (lineStyle1 != null ? lineStyle1 : CSS.line1());
        case 1:
            return (lineStyle2 != null ? lineStyle2 : CSS.line2());
        case 2:
            return (lineStyle3 != null ? lineStyle3 : CSS.line3());
        default:
            throw new IllegalArgumentException("Unsupported number of lines.");
        }
    }

    /**
     * Gets the class of a passed line legend number.
     */
    private String getLegendColor(int dataSetNumber) {
        // Falls back to the legend CSS classes, but a custom line style is used for both the line
        // and its legend box.
        switch (dataSetNumber) {
        case 0:
            return (lineStyle1 != null ? lineStyle1 : CSS.line1Legend());
        case 1:
            return (lineStyle2 != null ? lineStyle2 : CSS.line2Legend());
        case 2:
            return (lineStyle3 != null ? lineStyle3 : CSS.line3Legend());
        default:
            throw new IllegalArgumentException("Unsupported number of data sets.");
        }
    }

    private static final String formatSiD3(Value v, double precision) {
        // Scales the value with D3's SI prefix and appends the prefix symbol,
        // i.e. "1.234k" or "1.234M"
        Prefix p = D3.formatPrefix(v.asDouble(), precision);
        return p.scale(v.asDouble()) + p.symbol();
    }
}
