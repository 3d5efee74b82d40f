package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Prefix;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.svg.Axis;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Generates D3 based plots into DOM, in the form of SVG.
 */

public abstract class Plot extends Composite {
    public enum ScaleType {
        ORDINAL, LINEAR
    }

    public enum MultipleGraphDisplay {
        OVERLAID, STACKED
    }

    public interface Resources extends ClientBundle {

        @Source("css/Plot.css")
        Css css();

        /**
         * Styles used in this widget.
         */
        public static interface Css extends CssResource {

            int chartWidth();

            int chartHeight();

            int marginTop();

            int marginBottom();

            int marginLeft();

            int marginRight();

        }
    }

    protected static final Resources RES = GWT.create(Resources.class);
    protected static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    private String chartTitle;
    private int chartWidthPx;
    private int chartHeightPx;
    private int marginLeft;
    private int marginRight;
    private int marginBottom;
    private int marginTop;

    private final FlowPanel chartContainer;

    private Selection svg;

    private PlotDataSet latestDataSet;

    private final int svgWidth;
    private final int svgHeight;

    private final PlotSetup plotSetup;

    /**
     * Constructor - Set the chart title
     */
    protected Plot(PlotSetup plotSetup) {
        this.plotSetup = plotSetup;
        chartTitle = plotSetup.getChartTitle() == null ? "" : plotSetup.getChartTitle();
        // A setup value of 0 means "not set" and falls back to the CSS default, so a width, height
        // or margin of exactly 0 px cannot be requested.
        chartWidthPx = plotSetup.getChartWidthPx() == 0 ? CSS.chartWidth() : plotSetup.getChartWidthPx();
        chartHeightPx = plotSetup.getChartHeightPx() == 0 ? CSS.chartHeight() : plotSetup.getChartHeightPx();
        marginLeft = plotSetup.getChartMarginLeftPx() == 0 ? CSS.marginLeft() : plotSetup.getChartMarginLeftPx();
        marginRight = plotSetup.getChartMarginRightPx() == 0 ? CSS.marginRight() : plotSetup.getChartMarginRightPx();
        marginBottom = plotSetup.getChartMarginBottomPx() == 0 ? CSS.marginBottom() : plotSetup.getChartMarginBottomPx();
        marginTop = plotSetup.getChartMarginTopPx() == 0 ? CSS.marginTop() : plotSetup.getChartMarginTopPx();
        // The drawable area excludes the margins, e.g. a 400 px wide chart with 50 px left and 20
        // px right margins leaves 330 px. Nothing keeps this from going zero or negative when the
        // margins are too large.
        svgWidth = chartWidthPx - marginLeft - marginRight;
        svgHeight = chartHeightPx - marginBottom - marginTop;

        chartContainer = new FlowPanel();
        chartContainer.setTitle(chartTitle);
        chartContainer.setStyleName(APPStyle.getCss().chartContainer());
        chartContainer.getElement().getStyle().setWidth(chartWidthPx, Style.Unit.PX);
        chartContainer.getElement().getStyle().setHeight(chartHeightPx, Style.Unit.PX);
        // The zoom icon and its handlers must be added before createInitialChart and initWidget,
        // so the icon is the first child of the container, ahead of the svg.
        if (plotSetup.isZoomEnabled()) {
            enableZoomMode();
        }

        // The svg is created once here and then reused by every redraw, so subclasses must clear
        // old content in cleanPlot.
        createInitialChart();
        // initialize composite
        initWidget(chartContainer);
    }

    /**
     * Resets the existing plot data with the supplied one. Redraws the chart.
     */
    public void setPlotData(PlotDataSet dataSet) {
        // The data set is kept so that the zoom dialog can show the same data in the larger plot.
        latestDataSet = dataSet;
        redrawChart(dataSet);
    }

    public String getYaxisUnit() {
        return yAxisUnit();
    }

    /**
     * Picks an SI prefix for the value against maxRange and returns the scaled number with its
     * symbol, so all ticks of one axis share a prefix.
     */
    protected static final String formatSiD3(Value val, double maxRange) {
        final Prefix prefix = D3.formatPrefix(val.asDouble(), maxRange);
        return prefix.scale(val.asDouble()) + prefix.symbol();
    }

    /**
     * clean any old rendering.
     *
     * @param svg
     */
    protected abstract void cleanPlot(Selection svg);

    /**
     * Creates a new plot, with the same settings as this plot. A plot should return a copy of itself, except the assigned plotData.
     *
     * @return new plot
     */
    protected abstract Plot createLargePlot();

    /**
     * Generate the X axis.
     */
    protected abstract Axis generateXAxis(final LinkedHashMap<String, PlotData> plotDataMap);

    /**
     * Generate the Y axis.
     */
    protected abstract Axis generateYAxis(LinkedHashMap<String, PlotData> plotDataMap);

    /**
     * Format the graph, e.g., background colours.
     *
     * @param container
     *            to insert the plot elements into
     */
    protected abstract void formatPlot(Selection container);

    /**
     * Place the axis.
     *
     * @param xAxis
     *            generated before
     * @param yAxis
     *            generated before
     * @param container
     *            into the axis are placed
     */
    protected abstract void placeAxis(Axis xAxis, Axis yAxis, Selection container);

    /**
     * Generate the graphs in the main-plot area.
     *
     * @param plotDataMap
     * @param container
     *            to insert the data graphs into
     */
    protected abstract void generateGraphs(LinkedHashMap<String, PlotData> plotDataMap, Selection container);

    /**
     * Features to make data in the graph more readable, for instnace at summary at the top of the graph.
     */
    protected abstract void generateFocusingDataFeature(final LinkedHashMap<String, PlotData> plotDataMap, Selection svg);

    /**
     * The unit of the x axis to be displayed, can be empty
     *
     * @return unit
     */
    protected abstract String xAxisUnit();

    /**
     * The unit of the y axis to be displayed, can be empty
     *
     * @return unit
     */
    protected abstract String yAxisUnit();

    /**
     * Only four graphs are supported. An index of 4 or more throws. A style set in the setup
     * overrides the default line class.
     */
    protected final String getLineClass(int index) {
        switch (index) {
            case 0:
                return plotSetup.getStyleGraph1() != null ? plotSetup.getStyleGraph1() : APPStyle.getCss().line1();
            case 1:
                return plotSetup.getStyleGraph2() != null ? plotSetup.getStyleGraph2() : APPStyle.getCss().line2();
            case 2:
                return plotSetup.getStyleGraph3() != null ? plotSetup.getStyleGraph3() : APPStyle.getCss().line3();
            case 3:
                return plotSetup.getStyleGraph4() != null ? plotSetup.getStyleGraph4() : APPStyle.getCss().line4();
            default:
                throw new IllegalArgumentException("Unsupported number of lines.");
        }

    }

    /**
     * The colour order matches the line and legend styles, so index i gets the same colour in the
     * line, the legend and the focusing feature.
     */
    protected static String getLegendColor(int index) {
        switch (index) {
            case 0:
                return APPStyle.getCss().graphBlue1();
            case 1:
                return APPStyle.getCss().graphBlue2();
            case 2:
                return APPStyle.getCss().graphYellow2();
            case 3:
                return APPStyle.getCss().graph4();
            default:
                throw new IllegalArgumentException("Unsupported number of data sets.");
        }
    }

    /**
     * A style set in the setup is used for both the line and its legend circle. Without one, the
     * legend gets its own default class.
     */
    private String getLegendStyle(int index) {
        switch (index) {
            case 0:
                return plotSetup.getStyleGraph1() != null ? plotSetup.getStyleGraph1() : APPStyle.getCss().line1Legend();
            case 1:
                return plotSetup.getStyleGraph2() != null ? plotSetup.getStyleGraph2() : APPStyle.getCss().line2Legend();
            case 2:
                return plotSetup.getStyleGraph3() != null ? plotSetup.getStyleGraph3() : APPStyle.getCss().line3Legend();
            case 3:
                return plotSetup.getStyleGraph4() != null ? plotSetup.getStyleGraph4() : APPStyle.getCss().line4Legend();
            default:
                throw new IllegalArgumentException("Unsupported number of data sets.");
        }
    }

    /**
     * Create the initial SVG element
     */
    private void createInitialChart() {
        // add svg container
        svg = D3.select(chartContainer.getElement()).append("svg").attr("width", chartWidthPx).attr("height", chartHeightPx).append("g").attr("transform",
                "translate(" + marginLeft + "," + marginTop + ")");
    }

    /**
     * Redraws the already existing svg element with the new data points
     */
    private void redrawChart(PlotDataSet dataSet) {
        // A null set or a null map leaves the previous drawing on screen.
        if (dataSet == null) {
            return;
        }
        final LinkedHashMap<String, PlotData> plotDataMap = dataSet.getPlotDataMap();
        if (plotDataMap == null) {
            return;
        }
        // Having more graphs than configured is allowed. Having fewer fails before anything is
        // cleared, so the old drawing stays.
        if (plotDataMap.size() < plotSetup.getNumGraphs()) {
            throw new IllegalArgumentException("Expected " + plotSetup.getNumGraphs() + " graphs, got " + plotDataMap.size());
        }

        // The order matters: clear first, then build the axes, which subclasses may use to set
        // scales, then the background, the axes, and the graphs drawn over them.
        cleanPlot(svg);

        final Axis xAxis = generateXAxis(plotDataMap);
        final Axis yAxis = generateYAxis(plotDataMap);

        formatPlot(svg);

        placeAxis(xAxis, yAxis, svg);

        generateGraphs(plotDataMap, svg);

        if (!Strings.isNullOrEmpty(xAxisUnit()) && !plotSetup.isHideUnitOfX()) {
            placeXaxisUnit(xAxisUnit());
        }
        if (!Strings.isNullOrEmpty(yAxisUnit()) && !plotSetup.isHideUnitOfY()) {
            placeYaxisUnit(yAxisUnit());
        }

        // Legends and units are appended on every redraw, so cleanPlot must also remove them or
        // they pile up.
        if (plotSetup.isLegendsEnabled()) {
            generateLegends(dataSet.getPlotDataTitles());
        }

        // This runs last so its elements sit on top of the graphs in SVG paint order.
        generateFocusingDataFeature(plotDataMap, svg);
    }

    /**
     * Generates the plot labels in the upper corner of the container
     *
     * @param legends
     *            list of text labels for the data sets, assumed to be length <= 4 (lack of colours)
     */
    private void generateLegends(List<String> legends) {

        final int legendCircleDiam = 6;
        int offsetOfNext = 3;

        Selection legend = svg.append("g").attr("class", APPStyle.getCss().legends()).attr("transform", "translate(0,0)");
        // should draw nothing if there are no labels
        if (legends != null && !legends.isEmpty()) {
            // Legends are laid out from right to left, starting with the last title, so the visual
            // order is the insertion order read left to right.
            for (int i = legends.size(); i-- > 0;) {
                final String key = legends.get(i);
                // Whitespace is stripped to form the element id. Titles that differ only in spaces
                // end up with the same id. A null title throws here.
                final String kId = key.replaceAll("\\s+", "");
                legend.append("text").attr("x", svgWidth - offsetOfNext).attr("y", -10.0).attr("dy", ".41em").style("text-anchor", "end").text(key).attr("id", kId);
                // The offset moves left past the text and the circle. For example, starting at 3
                // with a 40 px text, the circle centre lands at svgWidth - 49, and the next entry
                // starts 14 px further left.
                offsetOfNext += legendCircleDiam + Tools.getTextWidth(key, APPStyle.getCss().legendFont());
                legend.append("circle").attr("cx", svgWidth - offsetOfNext).attr("cy", -8.0).attr("r", legendCircleDiam / 2).attr("class", getLegendStyle(i));
                offsetOfNext = offsetOfNext + legendCircleDiam + 8;
            }
        }
    }

    /**
     * Draws a text element to inform the user of the units of the x axis. It's placed right under the x-axis on the right
     *
     * @param xUnit
     */
    private void placeXaxisUnit(String xUnit) {
        // The text is drawn 25 px below the bottom of the plot area, so it lies inside the bottom
        // margin and needs a margin large enough to show.
        svg.append("g").attr("class", APPStyle.getCss().axis()).attr("transform", "translate(0,0)").append("text").attr("x", svgWidth - 3)
                .attr("y", svgHeight + 25).attr("dy", ".41em").style("text-anchor", "end").text("(" + xUnit + ")").style("font-family", "'Nunito Sans', sans-serif")
                .style("font-weight", "bold");
    }

    /**
     * Draws a text element to inform the user of the units of the y axis. It's placed right above the y-axis on the left.
     *
     * @param yUnit
     */
    private void placeYaxisUnit(String yUnit) {
        // A y of -10 puts this in the top margin, on the same row as the legends but at the left
        // edge.
        svg.append("g").attr("class", APPStyle.getCss().axis()).attr("transform", "translate(0,0)").append("text").attr("x", 3.0).attr("y", -10.0).attr("dy", ".41em")
                .style("text-anchor", "begin").text("(" + yUnit + ")").style("font-family", "'Nunito Sans', sans-serif").style("font-weight", "bold");
    }

    private void enableZoomMode() {
        SafeHtmlBuilder icon = new SafeHtmlBuilder();
        icon.appendHtmlConstant("<span style='background-color:white;border-radius:4px;padding-left:3px;padding-right:3px;'>");
        icon.append(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SEARCH_PLUS).style(FontAwesome5.Style.REGULAR).build().toSafeHtml());
        icon.appendHtmlConstant("</span>");
        HTML magGlassIcon = new HTML(icon.toSafeHtml());

        magGlassIcon.setStyleName(APPStyle.getCss().magGlass());

        chartContainer.add(magGlassIcon);
        // The icon stays hidden until the pointer enters the container. A click hides it again
        // because the dialog covers the chart.
        magGlassIcon.setVisible(false);
        chartContainer.addDomHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The copy has no data of its own. It only gets the current data when some has
                // already been set.
                Plot plot = createLargePlot();
                if (latestDataSet != null) {
                    plot.setPlotData(latestDataSet);
                }
                new LargePlotDialogBox(chartTitle, plot);
                magGlassIcon.setVisible(false);
            }
        }, ClickEvent.getType());
        chartContainer.addDomHandler(new MouseOverHandler() {

            @Override
            public void onMouseOver(MouseOverEvent event) {
                magGlassIcon.setVisible(true);
            }
        }, MouseOverEvent.getType());
        chartContainer.addDomHandler(new MouseOutHandler() {

            @Override
            public void onMouseOut(MouseOutEvent event) {
                magGlassIcon.setVisible(false);
            }
        }, MouseOutEvent.getType());
    }

    protected PlotSetup getPlotSetup() {
        return plotSetup;
    }

    protected PlotDataSet getPlotDataSet() {
        return latestDataSet;
    }

    protected int getSvgWidth() {
        return svgWidth;
    }

    protected int getSvgHeight() {
        return svgHeight;
    }
}
