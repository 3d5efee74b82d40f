/*
 * Draws latency histograms as a bar plot, changing only how the X axis is built and how the
 * enlarged copy is set up. buildXAxis picks a linear or an ordinal axis from the plot setup's X
 * scale type. On ordinal scales it keeps only a few labels as ticks. createLargePlot builds a
 * fresh LatencyHistogramPlot from the current setup with fixed, larger dimensions.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.scales.OrdinalScale;
import com.github.gwtd3.api.svg.Axis;
import com.google.gwt.dom.client.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a latency histogram.
 */
public class LatencyHistogramPlot extends BarPlot {

    public LatencyHistogramPlot(PlotSetup setup) {
        super(setup);
    }

    /*
     * Builds the X axis object. On ordinal scales only a few selected ticks
     * are shown, as histograms can get pretty crowded.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Axis buildXAxis(double minX, double maxX) {
        // The scale is fetched once and cast in each case, so its runtime type must match the
        // setup's X scale type.
        final Object xScale = getXScale(minX, maxX);
        switch (super.getPlotSetup().getxScaleType()) {
        case LINEAR:
            // A negative tick size of the SVG height stretches each tick up across the whole plot
            // as a grid line, and "s" formats values with SI prefixes.
            return D3.svg().axis().scale((LinearScale) xScale)
                    .orient(Axis.Orientation.BOTTOM).ticks(5)
                    .tickSize(-super.getSvgHeight())
                    .tickFormat(D3.format("s")).tickPadding(7);
        case ORDINAL:
            List<String> selectedNumberOfTicks = new ArrayList<String>();
            // With no labels the list stays empty, and the axis is given no tick values.
            if (xLabels != null && !xLabels.isEmpty()) {

                // Try to grab some ticks from the list
                maybeCopyIndex(xLabels, selectedNumberOfTicks, 1);
                maybeCopyIndex(xLabels, selectedNumberOfTicks, 5);
                maybeCopyIndex(xLabels, selectedNumberOfTicks, 10);
                maybeCopyIndex(xLabels, selectedNumberOfTicks, 15);
                maybeCopyIndex(xLabels, selectedNumberOfTicks, 20);
                // The last label is always kept: with 12 labels, indices 1, 5, 10 and 11 are
                // copied; with a single label, only index 0 is copied, because index 1 is out of
                // range.
                maybeCopyIndex(xLabels, selectedNumberOfTicks, xLabels.size() - 1);
            }
            // Each tick shows its label string as it is.
            return D3.svg().axis().scale((OrdinalScale) xScale)
                    .orient(Axis.Orientation.BOTTOM).tickValues(selectedNumberOfTicks)
                    .tickSize(-super.getSvgHeight()).tickFormat(new DatumFunction<String>() {
                        @Override
                        public String apply(Element context, Value d, int index) {
                            return d.asString();
                        }
                    }).tickPadding(7);
        }
        // Reached for any scale type outside the two cases above.
        throw new IllegalStateException("Unknown scale type: "
                + super.getPlotSetup().getxScaleType());
    }

    /**
     * Adds a bit of more space.
     */
    @Override
    protected Plot createLargePlot() {
        // Carries over unit, graph count, title, colours, display mode and scale types, but turns
        // zoom off, turns legends on and sets a fixed 800x400 size.
        return new LatencyHistogramPlot(new PlotSetup.Builder(super
                .getPlotSetup().getUnit(), super.getPlotSetup().getNumGraphs())
                .title(super.getPlotSetup().getChartTitle())
                .zoomEnabled(false)
                .legendsEnabled(true)
                .chartWidthPx(800)
                .chartHeightPx(400)
                .chartMarginTopPx(20)
                .chartMarginBottomPx(35)
                .backgroundColor(super.getPlotSetup().getBackgroundColor())
                .multipleGraphDisplay(super.getPlotSetup().getMultipleGraphDisplay())
                .xScaleType(super.getPlotSetup().getxScaleType())
                .yScaleType(super.getPlotSetup().getyScaleType())
                .build());
    }

    /**
     * Adds the value at the given index to the given list.
     */
    private static boolean maybeCopyIndex(List<String> source, List<String> target,
            int index) {
        // Indices at or past the end are skipped, so short label lists produce fewer ticks.
        if (source.size() > index) {
            target.add(source.get(index));
            return true;
        }
        return false;
    }
}
