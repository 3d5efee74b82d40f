/*
 * Wraps a time-series line plot in two styled panels and forwards data and the y-axis unit to it.
 * The widget holds no data of its own; every update goes straight to the plot it was given at
 * construction.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.LinePlotTimeseries;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;

import javax.inject.Inject;

public class LineGraph extends Composite {

    public interface Resources extends ClientBundle {
        interface Css extends CssResource {
            String title();
            String container();
            String plotPanel();
        }

        @Source("css/LineGraph.css")
        Resources.Css css();
    }

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the container and plotPanel class
        // names take effect for every instance.
        CSS.ensureInjected();
    }

    private final FlowPanel chartContainer;
    private final LinePlotTimeseries plot;

    /**
     * The plot is kept in a field so that setChartData and getYaxisUnit reach the same instance
     * that is shown.
     */
    @Inject
    public LineGraph(LinePlotTimeseries plot) {
        this.plot = plot;
        chartContainer = new FlowPanel();
        chartContainer.setStyleName(CSS.container());
        SimplePanel plotPanel = new SimplePanel(plot);
        plotPanel.setStyleName(CSS.plotPanel());
        chartContainer.add(plotPanel);
        initWidget(chartContainer);
    }

    public LineGraph(PlotSetup.Builder setup) {
        // Adds a fixed 209 by 120 pixel size, a white background, zoom and no legends to the
        // caller's setup before building the plot.
        this(new LinePlotTimeseries(setup.chartWidthPx(209).chartHeightPx(120)
                .backgroundColor("white").zoomEnabled(true)
                .legendsEnabled(false).build()));
    }

    public void setChartData(PlotDataSet dataSet) {
        plot.setPlotData(dataSet);
    }

    /**
     * The unit is whatever the plot reports for its y axis.
     */
    public String getYaxisUnit() {
        return plot.getYaxisUnit();
    }

}
