package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import javax.annotation.Nullable;

/**
 * Represents one data point in a 2-dimensional plot. Example:
 * 
 * <pre>
 * Y |           
 *   |  * (p2)    
 *   |              
 *   | (p1) *   
 *   |  ____________ X              
 * </pre>
 */
public class DataPoint {

    /*
     * X and Y coordinates.
     */
    private double x;
    private double y;
    /*
     * Individual labels for the x/y values. I.e. when x is a time value, the
     * xLabel is a formatted string of the time. Same for yLabel.
     */
    @Nullable
    private String xLabel;
    @Nullable
    private String yLabel;
    /*
     * Optional label for this point (i.e. as the X axis is e.g. performed as an
     * ordinal axis and points are plotted on this axis and not directly based
     * on hidden X/Y values).
     */
    @Nullable
    private String pointLabel;
    /*
     * Optional CSS style for this point (i.e. a different color).
     */
    @Nullable
    private String cssStyle;

    public static class Builder {

        private double x;
        private double y;
        private String xLabel;
        private String yLabel;
        private String pointLabel;
        private String cssStyle;

        public Builder() {
        }

        public Builder x(double x) {
            this.x = x;
            return this;
        }

        public Builder y(double y) {
            this.y = y;
            return this;
        }

        public Builder xLabel(String xLabel) {
            this.xLabel = xLabel;
            return this;
        }

        public Builder yLabel(String yLabel) {
            this.yLabel = yLabel;
            return this;
        }

        public Builder pointLabel(String pointLabel) {
            this.pointLabel = pointLabel;
            return this;
        }

        public Builder cssStyle(String cssStyle) {
            this.cssStyle = cssStyle;
            return this;
        }

        public DataPoint build() {
            return new DataPoint(this);
        }
    }

    public DataPoint() {
    }

    /**
     * Used only by copy(); it takes each field as given, so the copy holds the same label and
     * style strings as the source.
     */
    private DataPoint(double x, double y, String xLabel, String yLabel,
            String pointLabel, String cssStyle) {
        super();
        this.x = x;
        this.y = y;

        this.xLabel = xLabel;
        this.yLabel = yLabel;

        this.pointLabel = pointLabel;

        this.cssStyle = cssStyle;
    }

    /**
     * The builder's fields are copied as they are, so any coordinate left unset is 0.0 and any
     * label or style left unset is null.
     */
    private DataPoint(Builder builder) {
        this.x = builder.x;
        this.y = builder.y;

        this.xLabel = builder.xLabel;
        this.yLabel = builder.yLabel;

        this.pointLabel = builder.pointLabel;

        this.cssStyle = builder.cssStyle;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getxLabel() {
        return xLabel;
    }

    public String getyLabel() {
        return yLabel;
    }

    public String getPointLabel() {
        return pointLabel;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    /**
     * Unlike the other fields, y can be changed after construction, which lets callers stack or
     * normalise series in place.
     */
    public void addToY(double value) {
        y += value;
    }

    public void subtractFromY(double value) {
        y -= value;
    }

    /**
     * A factor of 0 sets y to 0, and a negative factor flips its sign; the other fields are not
     * touched.
     */
    public void multiplyYByFactor(double factor) {
        y *= factor;
    }

    /**
     * Returns a separate point, so a later addToY or multiplyYByFactor on the copy leaves this
     * point's y unchanged.
     */
    public DataPoint copy() {
        return new DataPoint(x, y, xLabel, yLabel, pointLabel, cssStyle);
    }
}
