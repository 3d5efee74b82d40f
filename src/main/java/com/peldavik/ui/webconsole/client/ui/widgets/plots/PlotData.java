package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A PlotData contains {@link DataPoint}s and marks their plot type, i.e. LINE or AREA.
 */
public class PlotData {

    public static enum PlotDataType {
        TIMESERIES, MAP_XNUM_YNUM, MAP_XLABEL_YNUM
    }

    public static enum PlotType {
        LINE, AREA
    }

    /**
     * The list may be replaced with null through setPoints. The getters below handle that, but the
     * arithmetic methods do not.
     */
    private List<DataPoint> points = Lists.newArrayList();

    private String title;

    private PlotDataType plotDataType;

    private PlotType plotType;

    private int timeseriesIntervalInMs;
    private Double topCapY;
    private Double bottomCapY;

    public PlotData() {
        this.plotType = PlotType.LINE;
    }

    public PlotData(String name) {
        this();
        this.title = name;
    }

    /**
     * Null points are dropped and the others are copied, so arithmetic on the copy does not change
     * this instance.
     */
    private PlotData(List<DataPoint> points, String title, PlotDataType plotDataType, PlotType plotType, int timeseriesIntervalInMs, Double topCapY, Double bottomCapY) {
        for (DataPoint point : points) {
            if (point != null) {
                this.points.add(point.copy());
            }
        }
        this.title = title;
        this.plotDataType = plotDataType;
        this.plotType = plotType;
        this.timeseriesIntervalInMs = timeseriesIntervalInMs;
        this.topCapY = topCapY;
        this.bottomCapY = bottomCapY;
    }

    /**
     * Adds the specified point to the set of stored points at the end of the list.
     *
     * @param point
     *            a constructed data point
     */
    public void addDataPoint(DataPoint point) {
        if (point != null) {
            points.add(point);
        }
    }

    /**
     * Inserts the specified point at the given index.
     *
     * @param index
     *            of the point
     * @param point
     */
    public void addDataPoint(int index, DataPoint point) {
        if (point != null) {
            // Throws IndexOutOfBoundsException for an index outside 0..size, unless the point is
            // null.
            points.add(index, point);
        }
    }

    /**
     * Returns all data points assigned to this plot data
     *
     * @return all data points as list
     */
    public List<DataPoint> getPoints() {
        return points;
    }

    public void setPoints(List<DataPoint> points) {
        this.points = points;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PlotDataType getPlotDataType() {
        return plotDataType;
    }

    public void setPlotDataType(PlotDataType plotDataType) {
        this.plotDataType = plotDataType;
    }

    public int getTimeseriesIntervalInMs() {
        return timeseriesIntervalInMs;
    }

    public void setTimeseriesIntervalInMs(int timeseriesIntervalInMs) {
        this.timeseriesIntervalInMs = timeseriesIntervalInMs;
    }

    public PlotType getPlotType() {
        return plotType;
    }

    public void setPlotType(PlotType plotType) {
        this.plotType = plotType;
    }

    public Double getTopCapY() {
        return topCapY;
    }

    public void setTopCapY(Double topCapY) {
        this.topCapY = topCapY;
    }

    public Double getBottomCapY() {
        return bottomCapY;
    }

    public void setBottomCapY(Double bottomCapY) {
        this.bottomCapY = bottomCapY;
    }

    /**
     * Returns the X-coordinates of the points (where defined).
     *
     * @return <code>null</code> if there are no points or possibly parts of their Xs
     */
    public List<Double> getXs() {
        if (points == null) {
            return null;
        }
        List<Double> xs = Lists.newArrayList();
        for (DataPoint point : points) {
            if (point != null) {
                xs.add(point.getX());
            }
        }
        return xs;
    }

    /**
     * Returns the Y-coordinates of the points (where defined).
     *
     * @return <code>null</code> if there are no points or possibly parts of their Ys
     *
     */
    public List<Double> getYs() {
        if (points == null) {
            return null;
        }
        List<Double> ys = Lists.newArrayList();
        for (DataPoint point : points) {
            if (point != null) {
                // Ys are clamped by the caps, but the stored points and the raw Ys read by stackOn
                // are not.
                ys.add(capY(point.getY()));
            }
        }
        return ys;
    }

    /**
     * Returns X labels of the points (where defined).
     *
     * @return <code>null</code> if there are no points or possibly parts of their Xs
     *
     */
    public List<String> getxLabels() {
        if (points == null) {
            return null;
        }

        List<String> labels = Lists.newArrayList();
        for (DataPoint point : points) {
            if (point != null) {
                labels.add(point.getxLabel());
            }
        }
        return labels;
    }

    /**
     * Returns Y labels of the points (where defined).
     *
     * @return <code>null</code> if there are no points or possibly parts of their Ys
     *
     */
    public List<String> getyLabels() {
        if (points == null) {
            return null;
        }

        List<String> labels = Lists.newArrayList();
        for (DataPoint point : points) {
            if (point != null) {
                labels.add(point.getyLabel());
            }
        }
        return labels;
    }

    /**
     * Returns a list of all labels assigned to the points, if any.
     *
     * @return labels or {@code null} if there were no points in the plot data
     */
    public List<String> getPointLabels() {
        if (this.points == null) {
            return null;
        }

        List<String> labels = Lists.newArrayList();
        for (DataPoint point : points) {
            if (point != null) {
                labels.add(point.getPointLabel());
            }
        }
        return labels;
    }

    /**
     * Adds the values of the other plot data to the existing values.
     *
     * @param otherPlotData
     */
    public void stackOn(PlotData otherPlotData) {
        if (otherPlotData == null) {
            return;
        }

        List<DataPoint> otherPlotDataPoints = otherPlotData.getPoints();
        if (otherPlotDataPoints == null || otherPlotDataPoints.isEmpty()) {
            return;
        }

        if (points.isEmpty()) {
            return;
        }

        // Points are paired by position, not by x. When this list is longer, its extra points are
        // left unchanged. A null point here or in the other list throws.
        for (int i = 0; i < points.size(); i++) {
            if (i < otherPlotDataPoints.size()) {
                final DataPoint dataPoint = points.get(i);
                dataPoint.addToY(otherPlotDataPoints.get(i).getY());
            }
        }
    }

    /**
     * Subtracts the values of the other plot data from the existing values in this class.
     *
     * @param otherPlotData
     */
    public void subtract(PlotData otherPlotData) {
        if (otherPlotData == null) {
            return;
        }

        List<DataPoint> otherPlotDataPoints = otherPlotData.getPoints();
        if (otherPlotDataPoints == null || otherPlotDataPoints.isEmpty()) {
            return;
        }

        if (points.isEmpty()) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            if (i < otherPlotDataPoints.size()) {
                final DataPoint dataPoint = points.get(i);
                dataPoint.subtractFromY(otherPlotDataPoints.get(i).getY());
            }
        }
    }

    public void multiplyByFactor(double factor) {
        if (points.isEmpty()) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            final DataPoint dataPoint = points.get(i);
            dataPoint.multiplyYByFactor(factor);
        }
    }

    public void convertNegativeYsToZero() {
        if (points.isEmpty()) {
            return;
        }

        for (int i = 0; i < points.size(); i++) {
            final DataPoint dataPoint = points.get(i);
            // Multiplying by 0 yields 0.0 for finite negatives, but NaN stays NaN.
            if (dataPoint.getY() < 0.0) {
                dataPoint.multiplyYByFactor(0.0);
            }
        }
    }

    @VisibleForTesting
    double capY(double y) {
        // When both caps apply, the top cap is checked first. If bottomCapY is greater than
        // topCapY, a value above the top cap gets the top cap even though it is below the bottom
        // cap.
        if (topCapY != null && y > topCapY) {
            y = topCapY;
        } else if (bottomCapY != null && y < bottomCapY) {
            y = bottomCapY;
        }
        return y;
    }

    public PlotData copy() {
        return new PlotData(points, title, plotDataType, plotType, timeseriesIntervalInMs, topCapY, bottomCapY);
    }
}
