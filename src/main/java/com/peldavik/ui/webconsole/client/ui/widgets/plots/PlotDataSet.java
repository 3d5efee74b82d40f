package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A PlotDataSet is a bundle of PlotData classes.
 *
 * This class takes a number of PlotData entities having a title and a list of DataPoints (and other attributes).
 * PlotDataSet holds the Plots in the order they have been added.
 */
public class PlotDataSet {

    private LinkedHashMap<String, PlotData> plotDataMap = Maps.newLinkedHashMap();
    private String title;
    private PlotData.PlotDataType plotDataType;
    private int maxNumerOfPointsInDataSetElements;

    public PlotDataSet() {
    }

    public PlotDataSet(String title) {
        this();
        this.title = title;
    }

    /**
     * Adds PlotData to the dataset instance.
     *
     * @param plotDataTitle
     * @param plotData
     */
    public void addPlotData(String plotDataTitle, PlotData plotData) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(plotDataTitle), "Key cannot be empty.");

        if (plotDataType == null && plotData != null) {
            plotDataType = plotData.getPlotDataType();
        } else if (plotData != null) {
            // The first non-null PlotData fixes the type of the set. A first entry with a null
            // type means later entries must also have a null type.
            Preconditions.checkArgument(plotData.getPlotDataType() == plotDataType, "Plot data in the set should be of same type.");
        }
        // store the maximum number of points each PlotData holds inside this object
        if (plotData != null) {
            // The maximum only grows, so it can reflect a PlotData that was replaced under the
            // same key or that gained points after being added.
            maxNumerOfPointsInDataSetElements = plotData.getPoints().size() > maxNumerOfPointsInDataSetElements ? plotData.getPoints().size() : maxNumerOfPointsInDataSetElements;
        }
        plotDataMap.put(plotDataTitle, plotData);
    }

    public LinkedHashMap<String, PlotData> getPlotDataMap() {
        return plotDataMap;
    }

    public void alignDataWithinSameTimeWindow() {
        for (Iterator<PlotData> it = plotDataMap.values().iterator(); it.hasNext();) {
            PlotData plotData = it.next();
            if (plotData == null) {
                continue;
            }
            // Empty series are not padded and stay empty.
            if (plotData.getPoints() == null || plotData.getPoints().isEmpty()) {
                continue;
            }
            if (plotData.getPoints().size() >= maxNumerOfPointsInDataSetElements) {
                continue;
            }
            // Zero-valued points without x are added at the front until the list reaches the
            // longest length, so all series end at the same index. The shorter series keep their
            // newest points aligned at the end.
            while (plotData.getPoints().size() != maxNumerOfPointsInDataSetElements) {
                plotData.addDataPoint(0, new DataPoint.Builder().y(0.0).build());
            }
        }
    }

    public void setPlotDataMap(LinkedHashMap<String, PlotData> plotDataMap) {
        this.plotDataMap = plotDataMap;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PlotData.PlotDataType getPlotDataType() {
        return plotDataType;
    }

    /**
     * Returns a list of assigned PlotData titles, in insertion order. PlotData entries which are null are ignored.
     *
     * @return plot data titles
     */
    public List<String> getPlotDataTitles() {
        List<String> titles = Lists.newArrayList();
        // Null entries are skipped, so the legend index can drift from the map position when some
        // entries are null.
        for (Iterator<PlotData> it = plotDataMap.values().iterator(); it.hasNext();) {
            PlotData plotData = it.next();
            if (plotData == null) {
                continue;
            }
            titles.add(plotData.getTitle());
        }
        return titles;
    }

    /**
     * Returns one PlotData item of this instance found by the given title.
     *
     * @param title
     *            title of the PlotData to look for
     * @return PlotData object or {@code null}
     */
    public PlotData getPlotData(String title) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(title), "Key cannot be empty.");

        return plotDataMap.get(title);
    }
}
