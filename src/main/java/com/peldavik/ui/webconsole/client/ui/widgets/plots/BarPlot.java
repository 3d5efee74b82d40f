/*
 * Draws bar charts as SVG through the GWT D3 wrapper, with one series of bars for each entry of
 * the plot data map and a hover tooltip that lists every series' value under the cursor. The axis
 * methods run first. generateXAxis picks the x labels, the longest series length and the bar
 * width. generateYAxis sizes the y scale and stores it in yLinearScale. generatePlots then reads
 * barWidth, xLabels and yLinearScale to place the rectangles, and fills legendsMap with one entry
 * per bar center; the mousemove handler from generateFocusingDataFeature searches that map to
 * build the tooltip. In stacked mode, integralYData carries running sums from one series to the
 * next so each bar sits on the ones before it.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.arrays.Array;
import com.github.gwtd3.api.core.Selection;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.scales.OrdinalScale;
import com.github.gwtd3.api.svg.Axis;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.NumberFormat;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation for bar plots.
 */

public class BarPlot extends Plot {
    /** Number formatter for the tooltip values. */
    private static final NumberFormat DECIMAL = NumberFormat.getDecimalFormat();
    /**
     * Used for any axis whose position count is passed as null; the enlarged copy from
     * createLargePlot always gets this value on both axes.
     */
    private static final int DEFAULT_NUMBER_OF_POSITIONS_ON_AXIS = 10;

    /**
     * Pixel offsets for the tooltip. The sum of font height and symbol Y padding (12) is the step
     * between tooltip lines, and the Y padding plus margin (17) is the starting box height.
     */
    private static final int TOOLTIP_SYMBOL_PADDING_X = 3;
    private static final int TOOLTIP_SYMBOL_PADDING_Y = 2;
    private static final int TOOLTIP_PADDING_X = 9;
    private static final int TOOLTIP_PADDING_Y = 9;
    private static final int TOOLTIP_MARGIN_Y = 8;
    private static final int TOOLTIP_FONT_HEIGHT = 10;
    /**
     * Horizontal gap added to the widest label when working out how many x labels fit.
     */
    private static final int PADDING_FOR_LABEL_PX = 4;

    /**
     * Upper end of the y domain, rounded up by generateYAxis at its leading digit (437 becomes
     * 500).
     */
    private double yScaleMax;
    /**
     * Pixel width of each bar. generateXAxis sets it, and it is read both when bars are placed and
     * when the cursor is matched to a bar.
     */
    private double barWidth;
    protected String xAxisUnit;
    /**
     * Filled only as a side effect of the y tick formatter, so it is known only after the axis has
     * formatted its ticks.
     */
    private String yAxisUnit;
    /**
     * Set by getYScale for linear y scales; the bar y and height callbacks compute through it.
     */
    private LinearScale yLinearScale;
    /**
     * Kept across redraws. generateXAxis replaces it only when it is empty or a series brings a
     * longer list, and bars index into it by position.
     */
    protected List<String> xLabels;
    private List<String> yLabels;
    /**
     * For each bar position, the top of the stack so far in data units; cleared at the start of
     * each generatePlots.
     */
    private final List<Double> integralYData;
    /**
     * Maps a bar center x in pixels to the legend entries of every series at that position;
     * cleared and refilled on each generatePlots.
     */
    private final Map<Double, List<PlotPointLegend>> legendsMap;
    private int initialNumberOfPositionsOnXAxis;
    private int initialNumberOfPositionsOnYAxis;

    public BarPlot(final PlotSetup plotSetup) {
        this(plotSetup, null, null);
    }

    /**
     * Null counts fall back to the default of 10. The x count is the minimum number of bar slots,
     * and the y count becomes the y domain top when there is no positive data.
     */
    public BarPlot(final PlotSetup plotSetup, final Integer xPositions, final Integer yPositions) {
        super(plotSetup);

        initialNumberOfPositionsOnXAxis = xPositions == null ? DEFAULT_NUMBER_OF_POSITIONS_ON_AXIS : xPositions;
        initialNumberOfPositionsOnYAxis = yPositions == null ? DEFAULT_NUMBER_OF_POSITIONS_ON_AXIS : yPositions;
        integralYData = new ArrayList<Double>();
        legendsMap = new HashMap<Double, List<PlotPointLegend>>();
    }

    @Override
    protected void cleanPlot(Selection base) {
        // Removing every g also drops the axis groups and the focus group, and removing every rect
        // clears the background, the bars and the mouse overlay, so the next render starts from an
        // empty base.
        base.selectAll("axis").remove();
        base.selectAll("g").remove();
        base.selectAll("rect").remove();
    }

    @Override
    protected Plot createLargePlot() {
        // Builds an enlarged 800 by 400 copy with zoom off and legends on, carrying over the unit,
        // series count, title, background, display mode and both scale types. It uses the
        // one-argument constructor, so both axes fall back to the default position count.
        return new BarPlot(
                new PlotSetup.Builder(getPlotSetup().getUnit(), getPlotSetup().getNumGraphs())
                    .title(getPlotSetup().getChartTitle())
                    .zoomEnabled(false)
                    .legendsEnabled(true)
                    .chartWidthPx(800)
                    .chartHeightPx(400)
                    .chartMarginTopPx(20)
                    .chartMarginBottomPx(35)
                    .backgroundColor(getPlotSetup().getBackgroundColor())
                    .multipleGraphDisplay(getPlotSetup().getMultipleGraphDisplay())
                    .xScaleType(getPlotSetup().getxScaleType())
                    .yScaleType(getPlotSetup().getyScaleType())
                    .build());
    }

    @Override
    protected Axis generateXAxis(LinkedHashMap<String, PlotData> plotData) {
        double max = 0;
        // The x position count starts at the configured minimum and grows to the length of the
        // longest series; it divides the width into bar slots, so zero is rejected.
        double positions = initialNumberOfPositionsOnXAxis;
        Preconditions.checkArgument(positions != 0, "Number of positions on axis can't be 0");

        for (PlotData object : plotData.values()) {
            List<Double> currentXs;

            if (object == null) {
                continue;
            }

            currentXs = null;
            currentXs = object.getXs();

            // A series without x values is measured by its y list, so its bar count still sets the
            // positions.
            if (currentXs == null || currentXs.isEmpty()) {
                currentXs = object.getYs();
            }

            // The label list is taken from this series when none is held yet, or when this series
            // has more labels than the current list.
            if (xLabels == null || xLabels.isEmpty() ||
                    (object.getxLabels() != null &&
                    !object.getxLabels().isEmpty() &&
                    xLabels.size() < object.getxLabels().size())) {
                xLabels = object.getxLabels();
            }

            if ((currentXs != null) && !currentXs.isEmpty()) {
                final double currentmax = Collections.max(currentXs);
                if (currentmax > max) {
                    max = currentmax;
                }

                if (currentXs.size() > positions) {
                    positions = currentXs.size();
                }
            }
        }

        // With no positive x value, the domain top falls back to the configured position count.
        if (max <= 0) {
            max = initialNumberOfPositionsOnXAxis;
        }

        if(getPlotSetup().getUnit() == PlotSetup.ValueUnit.PERCENT) {
            max = 1000;
        }

        // Two pixels are held back from the width before it is split: 802 px over 10 positions
        // gives bars 80 px wide.
        barWidth = (getSvgWidth() - 2) / positions;
        return buildXAxis(max, positions);
    }

    @Override
    protected Axis generateYAxis(LinkedHashMap<String, PlotData> plotData) {
        double max = 0;

        for (PlotData object : plotData.values()) {
            List<Double> currentYs;

            if (object == null) {
                continue;
            }

            currentYs = null;
            currentYs = object.getYs();

            if ((currentYs != null) && !currentYs.isEmpty()) {
                final double currentMax = Collections.max(currentYs);
                // Stacked series add their maxima because their bars pile up; overlaid series need
                // only the largest single maximum. With maxima 4 and 6, stacked gives 10 and
                // overlaid gives 6.
                switch (getPlotSetup().getMultipleGraphDisplay()) {
                case STACKED:
                    max += currentMax;

                    break;
                case OVERLAID:
                    if (currentMax > max) {
                        max = currentMax;
                    }

                    break;
                default:
                    throw new IllegalStateException("Unknown display type for multiple graphs: " +
                            getPlotSetup().getMultipleGraphDisplay());
                }
            }
        }

        // Rounds the maximum up at its leading digit, with a floor of 10. For 437, divideBy is 100
        // and the top is 500; for 3, divideBy is 1 and ceil gives 3, which is raised to 10.
        // Without positive data, the configured y position count is the top.
        yScaleMax = initialNumberOfPositionsOnYAxis;
        if (max > 0) {
            final double divideBy = Math.pow(10, Math.floor(Math.log10(max)));
            yScaleMax = Math.max(10, Math.ceil(max / divideBy) * divideBy);
        }

        if(getPlotSetup().getUnit() == PlotSetup.ValueUnit.PERCENT) {
            yScaleMax = 1000;
        }

        return buildYAxis(yScaleMax);
    }

    @Override
    protected void formatPlot(Selection base) {
        // Full-size background rectangle; a null background color leaves it unfilled.
        base.append("rect")
            .attr("width", getSvgWidth())
            .attr("height", getSvgHeight())
            .attr("fill", (getPlotSetup().getBackgroundColor() != null) ? getPlotSetup().getBackgroundColor() : "none");
    }

    @Override
    protected void placeAxis(Axis xAxis, Axis yAxis, Selection base) {
        // The x axis group is moved down to the bottom edge, while the y axis stays at the origin
        // on the left.
        base.append("g")
            .attr("class", APPStyle.getCss().x() + " " + APPStyle.getCss().axis())
            .attr("transform", "translate(0," + getSvgHeight() + ")")
            .call(xAxis);

        base.append("g")
            .attr("class", APPStyle.getCss().y() + " " + APPStyle.getCss().axis())
            .call(yAxis);
    }

    @Override
    protected void generateGraphs(LinkedHashMap<String, PlotData> plotData, Selection base) {
        // Bars are drawn before the focus layer so that legendsMap and barWidth are filled before
        // any mousemove reads them, and so that the overlay rectangle, appended later, lies over
        // the bars to catch the mouse.
        generatePlots(plotData, base);
        generateFocusingDataFeature(plotData, base);
    }

    @Override
    protected void generateFocusingDataFeature(final LinkedHashMap<String, PlotData> plotData, final Selection svg) {
        // Focus group holding a 1 px full-height cursor line, the tooltip box and its text; it
        // starts hidden.
        final Selection focus = svg.append("g")
                .attr("class", APPStyle.getCss().focus())
                .style("display", "none");

        focus.append("rect")
             .attr("width", 1.0)
             .attr("height", getSvgHeight());

        // The id lets the tooltip code find and resize this box on every mousemove.
        focus.append("rect")
             .attr("id", "tooltipWindowForFocusedPoint")
             .attr("y", 10.0)
             .style("fill", "white")
             .style("stroke-width", 1.0)
             .style("stroke", "#c3c3c3");

        focus.append("text");

        // Overlay rectangle covering the whole plot area; it receives the mouse events that drive
        // the tooltip.
        svg.append("rect")
            .attr("class", APPStyle.getCss().overlay())
            .attr("width", getSvgWidth())
            .attr("height", getSvgHeight())
            .on("mouseover", new DatumFunction<Void>() {
                @Override
                public Void apply(final Element context, final Value d, final int index) {
                    return null;
                }
            })
            .on("mouseout", new DatumFunction<Void>() {
                @Override
                public Void apply(final Element context, final Value d, final int index) {
                    // Leaving the plot area or clicking hides the focus group.
                    focus.style("display", "none");
                    return null;
                }
            })
            .on("click", new DatumFunction<Void>() {
                @Override
                public Void apply(final Element context, final Value d, final int index) {
                    focus.style("display", "none");
                    return null;
                }
            })
            .on("mousemove", new DatumFunction<Void>() {
                @Override
                public Void apply(final Element context, final Value d, final int index) {
                    // Mouse x in SVG coordinates. Every bar center is tested against it, and each
                    // match rebuilds the tooltip at that center.
                    final double mousePos = D3.mouseX(svg.node());

                    for (Double valueX : legendsMap.keySet()) {
                        if (focusedBarBelongsToValue(valueX, mousePos, barWidth)) {
                            generateTooltipWindowForValue(valueX, mousePos, focus);
                        }
                    }

                    return null;
                }
            });
    }

    @Override
    protected String xAxisUnit() {
        return xAxisUnit;
    }

    @Override
    protected String yAxisUnit() {
        return yAxisUnit;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getXScale(double max, double positions) {
        // A linear x scale maps 0 to max onto the SVG width, using the position count when max is
        // not positive. An ordinal x scale spreads the x labels as equal bands over the width,
        // with an empty domain when no labels are held.
        switch (getPlotSetup().getxScaleType()) {
        case LINEAR:
            return (T) D3.scale.linear()
                    .domain(new double[] { 0.0, max > 0 ? max : positions })
                    .range(Array.fromInts(new int[] { 0, getSvgWidth() }));
        case ORDINAL:
            String[] toDomain = {};
            if (xLabels != null && !xLabels.isEmpty()) {
                toDomain = xLabels.toArray(new String[xLabels.size()]);
            }
            return (T) D3.scale.ordinal().domain(toDomain).rangeBands(0, getSvgWidth());
        default:
            throw new IllegalStateException("Unknown scale type: " + getPlotSetup().getxScaleType());
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> T getYScale(double max) {
        switch (getPlotSetup().getyScaleType()) {
        case LINEAR:
            // The range runs from the SVG height down to 0 because SVG y grows downward, so larger
            // values are drawn higher; the scale is stored for the bar callbacks.
            yLinearScale = D3.scale.linear()
                    .domain(new double[] { 0.0, max })
                    .range(Array.fromDoubles(new double[] { getSvgHeight(), 0 }));

            return (T) yLinearScale;
        case ORDINAL:
            String[] toDomain = {};
            if (yLabels != null && !yLabels.isEmpty()) {
                toDomain = yLabels.toArray(new String[yLabels.size()]);
            }
            return (T) D3.scale.ordinal().domain(toDomain).rangeBands(0, getSvgHeight());
        default:
            throw new IllegalStateException("Unknown scale type: " + getPlotSetup().getyScaleType());
        }
    }

    protected Axis buildXAxis(double max, double positions) {
        Object xScale = getXScale(max, positions);
        switch (getPlotSetup().getxScaleType()) {
        case LINEAR:
            LinearScale lx = (LinearScale) xScale;
            // A negative tick size turns the ticks into gridlines spanning the plot height, and
            // the s format writes tick values with SI prefixes.
            return D3.svg().axis()
                    .scale(lx)
                    .orient(Axis.Orientation.BOTTOM)
                    .ticks(5)
                    .tickSize(-getSvgHeight())
                    .tickFormat(D3.format("s"))
                    .tickPadding(7);
        case ORDINAL:
            OrdinalScale ox = (OrdinalScale) xScale;
            // Ordinal ticks print the band label unchanged.
            return D3.svg().axis()
                    .scale(ox)
                    .orient(Axis.Orientation.BOTTOM)
                    .ticks(4)
                    .tickSize(-getSvgHeight())
                    .tickFormat(new DatumFunction<String>() {
                        @Override
                        public String apply(final Element context, final Value d, final int index) {
                            return d.asString();
                        }
                    });
        default:
            throw new IllegalStateException("Unknown scale type: " + getPlotSetup().getxScaleType());
        }
    }

    protected Axis buildYAxis(double max) {
        Object yScale = getYScale(max);
        switch (getPlotSetup().getyScaleType()) {
        case LINEAR:
            yLinearScale = (LinearScale) yScale;

            return D3.svg().axis()
                        .scale(yLinearScale)
                        .orient(Axis.Orientation.LEFT)
                        .ticks(4)
                        .tickSize(-getSvgWidth())
                        .tickFormat(new DatumFunction<String>() {
                            @Override
                            public String apply(final Element context, final Value d, final int index) {
                                final NumberUnitFormatter.FormatEntity formatEntity;

                                // Each tick format also records the y unit that yAxisUnit returns.
                                // Counts give an empty unit; storage takes the unit from the
                                // decimal byte formatter, which is also given the axis max;
                                // percent gives %, which is stripped from the tick text. Other
                                // units leave yAxisUnit unchanged.
                                switch (getPlotSetup().getUnit()) {
                                case COUNT:
                                    yAxisUnit = "";
                                    return formatSiD3(d, 1.0);
                                case STORAGE_CAPACITY:
                                    formatEntity = NumberUnitFormatter.getDecimalBytesShortFormat("0.#").createEntity(d.asDouble(), max);
                                    yAxisUnit = formatEntity.getFormattedUnit();

                                    return formatEntity.getFormattedNumber();
                                case PERCENT:
                                    yAxisUnit = "%";
                                    return Tools.formatPercentE2((long)d.asDouble()).replace("%","");
                                default:
                                    return formatSiD3(d, 1.0);
                                }
                            }
                        });
        case ORDINAL:
            OrdinalScale oy = (OrdinalScale) yScale;
            return D3.svg().axis()
                    .scale(oy)
                    .orient(Axis.Orientation.LEFT)
                    .ticks(4)
                    .tickSize(-getSvgWidth())
                    .tickFormat(new DatumFunction<String>() {
                        @Override
                        public String apply(final Element context, final Value d, final int index) {
                            return d.asString();
                        }
                    });
        default:
            throw new IllegalStateException("Unknown scale type: " + getPlotSetup().getyScaleType());
        }
    }

    /**
     * Thins the labels so they fit the width. When their summed width exceeds it, the tick count
     * becomes the width divided by the widest label plus 4 px, and every (deltaTick+1)th label is
     * kept, starting at index deltaTick. With 20 labels of 50 px in 500 px, ticks = 500 / 54 = 9
     * and deltaTick = 20 / 10 = 2, which keeps indices 2, 5, 8, 11, 14 and 17. Labels that fit
     * give deltaTick 0, so all are kept; an empty list returns an empty list.
     */
    protected static List<String> getAdjustedXaxisTickValues(final List<String> xLabels, final int svgWidth) {
        final List<String> adjustedLabels = new ArrayList<String>();
        int totalTextWidth = 0;
        int maxTextWidth = 1;

        for (String label : xLabels) {
            int mesuredWidth = Tools.getTextWidth(label, APPStyle.getCss().legendFont());

            if (mesuredWidth > maxTextWidth) {
                maxTextWidth = mesuredWidth;
            }

            totalTextWidth += mesuredWidth;
        }

        int numberOfTicks = xLabels.size();

        if (totalTextWidth > svgWidth) {
            numberOfTicks = svgWidth / (maxTextWidth + PADDING_FOR_LABEL_PX);
        }

        int deltaTick = xLabels.size() / (numberOfTicks + 1), ticksCount = 0;

        for (int i = 0; i < xLabels.size(); i++) {
            if (ticksCount == deltaTick) {
                adjustedLabels.add(xLabels.get(i));
                ticksCount = 0;

                continue;
            }

            ticksCount++;
        }

        return adjustedLabels;
    }

    private void generatePlots(final LinkedHashMap<String, PlotData> plotData, final Selection base) {
        // The counter also advances for null entries, so the class and color stay matched to each
        // series' place in the map.
        int counter = 0;

        // Both collections are rebuilt on each render because the attribute callbacks below fill
        // them.
        integralYData.clear();
        legendsMap.clear();

        for (final PlotData object : plotData.values()) {
            final String styleClass = getLineClass(counter);
            final String line = "." + styleClass;
            final String legendColor = getLegendColor(counter);

            if (object == null) {
                counter++;

                continue;
            }

            final List<Double> ys = object.getYs();

            if ((ys != null) && !ys.isEmpty()) {
                // Enter appends one rectangle for each y value that has no matching element under
                // this series class.
                base.selectAll(line).data(ys)
                        .enter()
                        .append("rect")
                        .attr("class", new DatumFunction<String>() {
                            @Override
                            public String apply(final Element context, final Value v, final int index) {
                                // A point's own CSS style overrides the series class, so getPoints
                                // must be at least as long as the y list.
                                return object.getPoints().get(index).getCssStyle() == null ? styleClass
                                        : object.getPoints().get(index).getCssStyle();
                            }
                        })
                        .attr("x", new DatumFunction<Integer>() {
                            @Override
                            public Integer apply(final Element context, final Value v, final int index) {
                                // The left edge is truncated to whole pixels with a 1 px offset,
                                // and the center key is the left edge minus 1 plus half of (width
                                // + 1). With barWidth 80 and index 2, the left edge is 161 and the
                                // center is 200.5. Every series uses the same barWidth, so bars at
                                // one index share one key.
                                double registeredCurrentX = (int) (index * barWidth + 1.0);
                                double actualCurrentX = registeredCurrentX - 1 + (barWidth + 1) / 2;
                                PlotPointLegend legend = new PlotPointLegend();

                                legend.setValueY(DECIMAL.format(v.asDouble()));
                                legend.setColor(legendColor);

                                // When xLabels is not empty, it must hold an entry for every bar
                                // index.
                                if (xLabels != null && !xLabels.isEmpty()) {
                                    legend.setValueX(xLabels.get(index));
                                }

                                List<PlotPointLegend> legendsForValueX = legendsMap.get(actualCurrentX);

                                if (legendsForValueX == null) {
                                    legendsMap.put(actualCurrentX, Lists.newArrayList(legend));
                                } else {
                                    legendsForValueX.add(legend);

                                    // The list is reversed after each added series: A then B gives
                                    // [B, A], and adding C then gives [C, A, B].
                                    Collections.reverse(legendsForValueX);
                                }

                                return (int) registeredCurrentX;
                            }
                        })
                        .attr("width", barWidth)
                        .attr("y", new DatumFunction<Double>() {
                                @Override
                                public Double apply(final Element context, final Value v, final int position) {
                                    double value = v.asDouble();

                                    // Stacked bars add the running sum of the earlier series at
                                    // the same position and store the new sum, so the returned y
                                    // is the top of the stack. Values 3 then 2 at position 0 give
                                    // tops at 3 and 5, with series summed in map order.
                                    switch (getPlotSetup().getMultipleGraphDisplay()) {
                                    case STACKED:
                                        if (integralYData.size() > position) {
                                            value += integralYData.get(position);
                                            integralYData.set(position, value);
                                        } else {
                                            integralYData.add(value);
                                        }

                                        break;
                                    case OVERLAID:
                                        break;
                                    default:
                                        throw new IllegalStateException("Unknown display type for multiple graphs: " +
                                                getPlotSetup().getMultipleGraphDisplay());
                                    }

                                    return yLinearScale.apply(value).asDouble();
                                }
                        })
                        .attr("height", new DatumFunction<Double>() {
                                    @Override
                                    public Double apply(final Element context, final Value v, final int index) {
                                        // Height uses the bar's own value rather than the stacked
                                        // sum, so a stacked bar reaches from its top down to the
                                        // previous stack top.
                                        return getSvgHeight() - yLinearScale.apply(v.asDouble()).asDouble();
                                    }
                                });
            }

            counter++;
        }
    }

    private void generateTooltipWindowForValue(final double valueX, final double mousePos, final Selection focus) {
        // Builds the tooltip for one bar center: the x label, or an em dash when it is empty, on
        // the first line, then one colored square and value per series, with the box growing as
        // lines are added.
        final List<PlotPointLegend> legendsForValue = legendsMap.get(valueX);
        final double textHeight = TOOLTIP_FONT_HEIGHT + TOOLTIP_SYMBOL_PADDING_Y;
        double textWidth = Tools.getTextWidth(legendsForValue.get(0).getValueX(), APPStyle.getCss().focus());
        double helperTextWidth;
        // Height starts at padding plus margin (17), adds 10 for the label line and 12 per series,
        // so two series give 51.
        double helperHeight = TOOLTIP_PADDING_Y + TOOLTIP_MARGIN_Y;

        focus.selectAll("tspan").remove();
        // The whole focus group, cursor line included, moves to the bar center.
        focus.attr("transform", "translate(" + valueX + ",0)");
        focus.select("text")
             .append("tspan")
             .attr("x", TOOLTIP_PADDING_X)
             .attr("y", 25.0)
             .text(Strings.isNullOrEmpty(legendsForValue.get(0).getValueX()) ? "\u2014" : legendsForValue.get(0).getValueX());

        helperHeight += 10;
        for (PlotPointLegend legend : legendsForValue) {
            final String legendPoint = "\u25a0";
            final String legendValue = "  " + legend.getValueY();

            // The box width becomes the widest of the label line and every symbol-plus-value line.
            helperTextWidth = Tools.getTextWidth(legendPoint, APPStyle.getCss().focus())
                    + TOOLTIP_SYMBOL_PADDING_X + Tools.getTextWidth(legendValue, APPStyle.getCss().focus());

            if (helperTextWidth > textWidth) {
                textWidth = helperTextWidth;
            }

            helperHeight += textHeight;

            focus.select("text")
                 .append("tspan")
                 .style("fill", legend.getColor())
                 .attr("x", TOOLTIP_PADDING_X)
                 .attr("dy", textHeight)
                 .text(legendPoint);

            focus.select("text")
                 .append("tspan")
                 .attr("x", TOOLTIP_PADDING_X + Tools.getTextWidth(legendPoint, APPStyle.getCss().focus()) + TOOLTIP_SYMBOL_PADDING_X)
                 .text(legendValue);
        }

        // The width adds 9 px of padding on each side.
        focus.select("#tooltipWindowForFocusedPoint")
             .attr("width", textWidth + 2 * TOOLTIP_PADDING_X)
             .attr("height", helperHeight);

        // inverse the position of the tooltip if it exceeds
        // the boundaries of the plot
        final Selection textSelection = focus.selectAll("text");
        // If the box fits to the right of the mouse, it starts 1 px right of the center; otherwise
        // the box and text are shifted left by the full box width.
        if (getSvgWidth() - mousePos > textWidth + 2 * TOOLTIP_PADDING_X) {
            focus.select("#tooltipWindowForFocusedPoint").attr("x", 1.0);
            textSelection.attr("transform", "translate(0,0)");
        } else {
            focus.select("#tooltipWindowForFocusedPoint")
                 .attr("x", - (textWidth + 2 * TOOLTIP_PADDING_X));
            textSelection.attr("transform", "translate(-"+ (textWidth + 2 * TOOLTIP_PADDING_X) +",0)");
        }
    }

    /**
     * This method proofs if focusedBar corresponding to valueX
     * @param valueX the bar position
     * @param mousePos the mouse position in svg
     * @param bandWidth the bar band width
     */
    private static final boolean focusedBarBelongsToValue(double valueX, double mousePos, double bandWidth) {
        // The bounds are strict: with center 200.5 and band 80, the mouse must lie between 160.5
        // and 240.5, so a point exactly on a bar edge matches neither neighbor.
        if (mousePos > (valueX - bandWidth/2) && mousePos < (valueX + bandWidth/2)) {
            return true;
        }

        return false;
    }
}
