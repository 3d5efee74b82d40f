/*
 * Shows the current lookup and update transaction rates as two numeric labels with proportional
 * bars, placed above a line graph of the whole data set. The constructor builds the full layout
 * and keeps references to the labels, bars and graph. setData hands the data set to the graph,
 * takes the last point of the read-only and read-write series and passes both to setMdTps.
 * setMdTps stores the values and raises a running maximum, and updateGraph then rewrites the
 * labels and sizes each bar relative to that maximum.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.List;

/**
 * Chart of metadata TPS.
 */
@Deprecated
public class MetadataTPSChart extends Composite {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        RES.css().ensureInjected();
    }

    /**
     * Assigned once in the constructor and then only read by setData.
     */
    private LineGraph mdopsGraph;
    private final Label lookupsValueLabel;
    private final Panel lookupsBar;
    private final Label updatesValueLabel;
    private final Panel updatesBar;

    @Deprecated
    public MetadataTPSChart() {
        FlowPanel chartTpsRootContainer = new FlowPanel();
        chartTpsRootContainer.addStyleName(APPStyle.getCss().dashboardElementContainer());

        Label chartTitleLabel = new Label(MESSAGES.mdopsTitle());
        chartTitleLabel.setStyleName(APPStyle.getCss().dashboardChartTitleLabel());
        chartTpsRootContainer.add(chartTitleLabel);

        FlowPanel chartContainer = new FlowPanel();
        chartContainer.setStyleName(APPStyle.getCss().dashboardChartContainer());

        // The lookup and update blocks sit side by side in chartContainer; only the update block
        // gets the border style from IopsChart.css.
        FlowPanel lookupMdopsContainer = new FlowPanel();
        chartContainer.add(lookupMdopsContainer);

        FlowPanel updateMdopsContainer = new FlowPanel();
        updateMdopsContainer.addStyleName(CSS.border());
        chartContainer.add(updateMdopsContainer);

        // Row 0 holds the value then the label; row 1 leaves column 0 empty so the bar lines up
        // under the label rather than under the number.
        FlexTable lookupChartTable = new FlexTable();
        lookupMdopsContainer.add(lookupChartTable);

        lookupsValueLabel = new Label("0");
        lookupsValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());
        Label lookupLabel = new Label(MESSAGES.lookupLabel());
        lookupLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
        lookupsBar = new SimplePanel();
        lookupsBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
        // The bar colour is set inline from the theme, graphBlue1 for lookups and graphBlue2 for
        // updates.
        lookupsBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue1());

        lookupChartTable.setWidget(0, 0, lookupsValueLabel);
        lookupChartTable.setWidget(0, 1, lookupLabel);
        lookupChartTable.setWidget(1, 1, lookupsBar);


        FlexTable updateChartTable = new FlexTable();
        updateMdopsContainer.add(updateChartTable);
        updatesValueLabel = new Label("0");
        updatesValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());
        Label updateLabel = new Label(MESSAGES.updateLabel());
        updateLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
        updatesBar = new SimplePanel();
        updatesBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
        updatesBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue2());

        updateChartTable.setWidget(0, 0, updatesValueLabel);
        updateChartTable.setWidget(0, 1, updateLabel);
        updateChartTable.setWidget(1, 1, updatesBar);

        this.mdopsGraph = new LineGraph(new PlotSetup.Builder(PlotSetup.ValueUnit.COUNT, 2).
                title(MESSAGES.mdopsTitle()));

        chartTpsRootContainer.add(chartContainer);
        chartTpsRootContainer.add(mdopsGraph);
        // initWidget makes the root container this Composite's widget and must run before the
        // chart is attached anywhere.
        initWidget(chartTpsRootContainer);
    }

    public void setData(PlotDataSet chartData) {
        if(chartData == null) {
            return;
        }
        // The graph receives the entire data set, while the labels and bars below reflect only the
        // last point of two series.
        mdopsGraph.setChartData(chartData);
        // roTransactions feeds the lookups readout and rwTransactions the updates readout; both
        // are found by localized label strings.
        PlotData lookups = chartData.getPlotData(SharedMessages.MESSAGES.roTransactions());
        PlotData updates = chartData.getPlotData(SharedMessages.MESSAGES.rwTransactions());
        List<Double> lookupData = lookups != null ? lookups.getYs() : null;
        List<Double> updateData = updates != null ? updates.getYs() : null;
        // A missing or empty series leaves its value at 0.
        double currentLookups = 0;
        double currentUpdates = 0;
        if(lookupData != null && !lookupData.isEmpty()) {
            // The last element is used, so ys of [3.0, 5.0, 8.4] give 8.4.
            currentLookups = lookupData.get(lookupData.size() - 1);
        }
        if(updateData != null && !updateData.isEmpty()) {
            currentUpdates = updateData.get(updateData.size() - 1);
        }
        // The long casts truncate toward zero, so 8.4 is shown as 8.
        setMdTps((long)currentLookups, (long)currentUpdates);
    }

    /**
     * These values persist between calls; maximumValue starts at 0 and only ever grows, so bars
     * are scaled against the largest rate seen since construction rather than the larger of the
     * current pair.
     */
    private long currentLookups;
    private long currentUpdates;
    private long maximumValue;
    private void setMdTps(long lookups, long updates) {
        this.currentLookups = lookups;
        // With a stored peak of 120, lookups of 150 raise it to 150, while updates of 90 leave it
        // unchanged.
        if (currentLookups > maximumValue) {
            maximumValue = currentLookups;
        }
        this.currentUpdates = updates;
        if (currentUpdates > maximumValue) {
            maximumValue = currentUpdates;
        }
        updateGraph();
    }

    private void updateGraph() {
        lookupsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().format(currentLookups));
        updatesValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().format(currentUpdates));

        // With maxBarWidth 100, a peak of 200 and 50 lookups, 100 * 0.25 gives 25px. While the
        // peak is still 0 the division is 0/0, which is NaN, and the int cast turns NaN into 0.
        int lookupBarLength = (int) (CSS.maxBarWidth() * (((double) currentLookups) / maximumValue));
        // A 1px floor keeps a zero or very small rate visible as a sliver and also covers the
        // zero-peak case.
        if(lookupBarLength < 1) {
            lookupBarLength = 1;
        }
        int updateBarLength = (int) (CSS.maxBarWidth() * (((double) currentUpdates) / maximumValue));
        if(updateBarLength < 1) {
            updateBarLength = 1;
        }

        // Widths are set as pixel strings, so maxBarWidth is read as a pixel count.
        lookupsBar.setWidth(lookupBarLength + "px");
        updatesBar.setWidth(updateBarLength + "px");
    }

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Metadata TPS")
        @Description("Label for the chart title")
        String mdopsTitle();

        @DefaultMessage("Lookups")
        @Description("Label for the lookup Mdops bar.")
        String lookupLabel();

        @DefaultMessage("Updates")
        @Description("Label for the update Mdops bar.")
        String updateLabel();

        @DefaultMessage("lookups")
        @Description("legend label")
        String lookup();

        @DefaultMessage("updates")
        @Description("legend label")
        String update();

    }

    /**
     * maxBarWidth is an int value defined in IopsChart.css and gives the full bar length.
     */
    public interface Resources extends ClientBundle {
        @Source("css/IopsChart.css")
        Css css();

        interface Css extends CssResource {
            int maxBarWidth();
            String border();
        }
    }

}
