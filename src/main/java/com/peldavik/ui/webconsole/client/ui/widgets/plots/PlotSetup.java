/*
 * An immutable chart configuration object built through its nested Builder. The caller supplies
 * the value unit and graph count to the Builder constructor, chains any optional setters, then
 * calls build(), which copies every builder field into a new PlotSetup. Unset options keep Java
 * defaults (0, false, null), except the graph display mode and the two axis scales, which the
 * Builder constructor presets. Once built, the object only exposes getters, so rendering code can
 * read it without it changing underneath.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.peldavik.ui.webconsole.client.ui.widgets.plots.Plot.MultipleGraphDisplay;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.Plot.ScaleType;

public class PlotSetup {

    /**
     * Only stored and handed back through getUnit(); nothing in this class interprets the unit.
     */
    public static enum ValueUnit {
        STORAGE_CAPACITY, COUNT, PERCENT
    };

    /**
     * Collects options before a PlotSetup exists. Every setter overwrites its field and returns
     * this, so calls can be chained and the last call for a given option wins.
     */
    public static class Builder {
        private ValueUnit unit;
        private MultipleGraphDisplay multipleGraphDisplay;
        private ScaleType xScaleType;
        private ScaleType yScaleType;

        private String chartTitle;

        private String backgroundColor;
        private int numGraphs;

        /**
         * One style string per graph, for at most four graphs, passed through as given; a graph
         * whose style was never set reads back as null.
         */
        private String styleGraph1;
        private String styleGraph2;
        private String styleGraph3;
        private String styleGraph4;

        /**
         * Pixel sizes and margins stay 0 unless set; nothing here checks that they are positive or
         * fit within the chart.
         */
        private int chartWidthPx;
        private int chartHeightPx;

        private int chartMarginLeftPx;
        private int chartMarginRightPx;
        private int chartMarginBottomPx;
        private int chartMarginTopPx;

        /**
         * Both flags default to false, so zoom and legends are off unless turned on explicitly.
         */
        private boolean zoomEnabled;
        private boolean legendsEnabled;

        /**
         * Default false, so both axis units are shown unless hidden explicitly.
         */
        private boolean hideUnitOfY;
        private boolean hideUnitOfX;

        /**
         * Unit and graph count are the only required inputs. Display mode starts as OVERLAID and
         * both axes start LINEAR, so build() never hands out a null for these three unless a
         * setter passed null.
         */
        public Builder(final ValueUnit unit, final int numGraphs) {
            this.unit = unit;
            this.numGraphs = numGraphs;
            multipleGraphDisplay = MultipleGraphDisplay.OVERLAID;

            xScaleType = ScaleType.LINEAR;
            yScaleType = ScaleType.LINEAR;
        }

        public Builder multipleGraphDisplay(final MultipleGraphDisplay multipleGraphDisplay) {
            this.multipleGraphDisplay = multipleGraphDisplay;
            return this;
        }

        public Builder xScaleType(final ScaleType xScaleType) {
            this.xScaleType = xScaleType;
            return this;
        }

        public Builder yScaleType(final ScaleType yScaleType) {
            this.yScaleType = yScaleType;
            return this;
        }

        public Builder title(final String chartTitle) {
            this.chartTitle = chartTitle;
            return this;
        }

        public Builder backgroundColor(final String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder styleLine1(final String styleGraph1) {
            this.styleGraph1 = styleGraph1;
            return this;
        }

        public Builder styleLine2(final String styleGraph2) {
            this.styleGraph2 = styleGraph2;
            return this;
        }

        public Builder styleLine3(final String styleGraph3) {
            this.styleGraph3 = styleGraph3;
            return this;
        }

        public Builder styleLine4(final String styleGraph4) {
            this.styleGraph4 = styleGraph4;
            return this;
        }

        public Builder chartWidthPx(final int chartWidthPx) {
            this.chartWidthPx = chartWidthPx;
            return this;
        }

        public Builder chartHeightPx(final int chartHeightPx) {
            this.chartHeightPx = chartHeightPx;
            return this;
        }

        public Builder chartMarginLeftPx(final int chartMarginLeftPx) {
            this.chartMarginLeftPx = chartMarginLeftPx;
            return this;
        }

        public Builder chartMarginRightPx(final int chartMarginRightPx) {
            this.chartMarginRightPx = chartMarginRightPx;
            return this;
        }

        public Builder chartMarginBottomPx(final int chartMarginBottomPx) {
            this.chartMarginBottomPx = chartMarginBottomPx;
            return this;
        }

        public Builder chartMarginTopPx(final int chartMarginTopPx) {
            this.chartMarginTopPx = chartMarginTopPx;
            return this;
        }

        public Builder zoomEnabled(final boolean zoomEnabled) {
            this.zoomEnabled = zoomEnabled;
            return this;
        }

        public Builder legendsEnabled(final boolean legendsEnabled) {
            this.legendsEnabled = legendsEnabled;
            return this;
        }

        public Builder hideUnitOfY(boolean hideUnitOfY) {
            this.hideUnitOfY = hideUnitOfY;
            return this;
        }

        public Builder hideUnitOfX(boolean hideUnitOfX) {
            this.hideUnitOfX = hideUnitOfX;
            return this;
        }

        /**
         * Each call returns a new PlotSetup that copies the builder's current state. The builder
         * can be changed and built again without affecting objects already built. For example,
         * build(), then chartWidthPx(400), then build() gives two setups whose widths are 0 and
         * 400.
         */
        public PlotSetup build() {
            return new PlotSetup(this);
        }

    }

    /**
     * These fields mirror the Builder's fields one to one. Only the constructor assigns them,
     * because the class has no setters.
     */
    private ValueUnit unit;
    private MultipleGraphDisplay multipleGraphDisplay;
    private ScaleType xScaleType;
    private ScaleType yScaleType;

    private String chartTitle;

    private String styleGraph1;
    private String styleGraph2;
    private String styleGraph3;
    private String styleGraph4;

    /**
     * Only these two are declared final, but the other fields are also written only in the
     * constructor.
     */
    private final String backgroundColor;
    private final int numGraphs;

    private int chartWidthPx;
    private int chartHeightPx;

    private int chartMarginLeftPx;
    private int chartMarginRightPx;
    private int chartMarginBottomPx;
    private int chartMarginTopPx;

    private boolean zoomEnabled;
    private boolean legendsEnabled;

    private boolean hideUnitOfY;
    private boolean hideUnitOfX;

    /**
     * Copies each builder field by value. Strings and enum constants are immutable, so later
     * changes to the builder cannot reach this instance.
     */
    public PlotSetup(final Builder builder) {
        this.unit = builder.unit;
        this.chartTitle = builder.chartTitle;

        this.backgroundColor = builder.backgroundColor;
        this.styleGraph1 = builder.styleGraph1;
        this.styleGraph2 = builder.styleGraph2;
        this.styleGraph3 = builder.styleGraph3;
        this.styleGraph4 = builder.styleGraph4;
        this.numGraphs = builder.numGraphs;

        this.chartWidthPx = builder.chartWidthPx;
        this.chartHeightPx = builder.chartHeightPx;

        this.chartMarginLeftPx = builder.chartMarginLeftPx;
        this.chartMarginRightPx = builder.chartMarginRightPx;
        this.chartMarginBottomPx = builder.chartMarginBottomPx;
        this.chartMarginTopPx = builder.chartMarginTopPx;

        this.multipleGraphDisplay = builder.multipleGraphDisplay;
        this.xScaleType = builder.xScaleType;
        this.yScaleType = builder.yScaleType;

        this.zoomEnabled = builder.zoomEnabled;
        this.legendsEnabled = builder.legendsEnabled;

        this.hideUnitOfY = builder.hideUnitOfY;
        this.hideUnitOfX = builder.hideUnitOfX;
    }

    public ValueUnit getUnit() {
        return unit;
    }

    public MultipleGraphDisplay getMultipleGraphDisplay() {
        return multipleGraphDisplay;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public String getStyleGraph1() {
        return styleGraph1;
    }

    public String getStyleGraph2() {
        return styleGraph2;
    }

    public String getStyleGraph3() {
        return styleGraph3;
    }

    public String getStyleGraph4() {
        return styleGraph4;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getNumGraphs() {
        return numGraphs;
    }

    public int getChartWidthPx() {
        return chartWidthPx;
    }

    public int getChartHeightPx() {
        return chartHeightPx;
    }

    public int getChartMarginLeftPx() {
        return chartMarginLeftPx;
    }

    public int getChartMarginRightPx() {
        return chartMarginRightPx;
    }

    public int getChartMarginBottomPx() {
        return chartMarginBottomPx;
    }

    public int getChartMarginTopPx() {
        return chartMarginTopPx;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isLegendsEnabled() {
        return legendsEnabled;
    }

    /**
     * Returns the x-axis scale, LINEAR unless the builder's xScaleType(...) changed it.
     */
    public ScaleType getxScaleType() {
        return xScaleType;
    }

    public ScaleType getyScaleType() {
        return yScaleType;
    }

    public boolean isHideUnitOfY() {
        return hideUnitOfY;
    }

    public boolean isHideUnitOfX() {
        return hideUnitOfX;
    }
}
