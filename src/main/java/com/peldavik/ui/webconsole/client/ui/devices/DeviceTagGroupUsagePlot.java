/*
 * Draws a bar chart of per-device usage for a tag group on top of BarPlot. buildXAxis chooses
 * between a numeric axis and a categorical axis labelled by device ID, according to the plot
 * setup's x scale type. createLargePlot rebuilds the same chart at a fixed larger size, so both
 * plots share their styles and scale types.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.scales.OrdinalScale;
import com.github.gwtd3.api.svg.Axis;
import com.google.gwt.dom.client.Element;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.BarPlot;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.Plot;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;

public class DeviceTagGroupUsagePlot extends BarPlot {

    public DeviceTagGroupUsagePlot(PlotSetup plotSetup) {
        // The 1 and null arguments are passed unchanged to BarPlot.
        super(plotSetup, 1, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Axis buildXAxis(double minX, double maxX) {
        Object xScale = getXScale(minX, maxX);

        switch (getPlotSetup().getxScaleType()) {
            case LINEAR:
                // Gives five ticks with SI-prefixed labels, so 1500000 reads as 1.5M. The negative
                // tick size equal to the SVG height extends each tick upward into a grid line
                // across the plot.
                return D3.svg().axis().scale((LinearScale) xScale).orient(Axis.Orientation.BOTTOM)
                        .ticks(5)
                        .tickSize(-getSvgHeight())
                        .tickFormat(D3.format("s"))
                        .tickPadding(7);
            case ORDINAL:
                // Sets the axis unit label before the axis is returned.
                xAxisUnit = "Device ID";
                return D3.svg().axis().scale((OrdinalScale) xScale).orient(Axis.Orientation.BOTTOM)
                        .tickValues(getAdjustedXaxisTickValues(xLabels, getSvgWidth()))
                        .tickSize(-getSvgHeight())
                        .tickFormat(new DatumFunction<String>() {

                            @Override public String apply(Element context, Value d, int index) {
                                // Each tick is labelled with its datum, the device ID, exactly as
                                // given.
                                return d.asString();
                            }
                        })
                        .tickPadding(7);
            default:
                // Any scale type other than LINEAR or ORDINAL fails here instead of drawing an
                // axis.
                throw new IllegalStateException(
                        "Unknown scale type: " + getPlotSetup().getxScaleType());
        }
    }

    @Override protected Plot createLargePlot() {
        // Copies unit, graph count, title, styles, background, display mode and both scale types
        // from this plot. It fixes the size at 800x400 pixels with 20 and 35 pixel top and bottom
        // margins, turns zoom off and legends on.
        return new DeviceTagGroupUsagePlot(new PlotSetup.Builder(getPlotSetup().getUnit(),
                getPlotSetup().getNumGraphs())
                .title(getPlotSetup().getChartTitle()).zoomEnabled(false).legendsEnabled(true)
                .chartWidthPx(800)
                .chartHeightPx(400)
                .chartMarginTopPx(20)
                .chartMarginBottomPx(35)
                .styleLine1(getPlotSetup().getStyleGraph1())
                .styleLine2(getPlotSetup().getStyleGraph2())
                .styleLine3(getPlotSetup().getStyleGraph3())
                .backgroundColor(getPlotSetup().getBackgroundColor())
                .multipleGraphDisplay(getPlotSetup().getMultipleGraphDisplay())
                .xScaleType(getPlotSetup().getxScaleType())
                .yScaleType(getPlotSetup().getyScaleType()).build());
    }
}
