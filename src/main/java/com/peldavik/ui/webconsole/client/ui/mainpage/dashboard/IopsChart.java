/*
 * Shows the latest read and write IOPS of a data set as two number labels with horizontal bars,
 * next to a line graph of the full series. setData hands the whole set to the graph, takes the
 * last value of the read and write series, and passes them to setIops. setIops raises the running
 * maximum before updateGraph redraws the labels and bars. Bar widths are scaled against that
 * maximum, which only grows, so they stay relative to the largest value seen since the widget was
 * created.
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
 * Shows read and write IOPS as bars and in a line graph.
 */
@Deprecated
public class IopsChart extends Composite {
    /**
     * Localized strings generated by GWT from the default messages declared below.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    

    public interface Resources extends ClientBundle {
        interface Css extends CssResource {
            int maxBarWidth();
            String border();
        }

        @Source("css/IopsChart.css")
        Resources.Css css();
    }

    public interface WidgetMessages extends
            Messages {
        @DefaultMessage("IOPS")
        @Description("Label for the chart title")
        String iopsTitle();
        
        
        @DefaultMessage("Reads")
        @Description("Label for the read IOPS bar.")
        String readLabel();
        
        @DefaultMessage("Writes")
        @Description("Label for the write IOPS bar.")
        String writeLabel();
        
        @DefaultMessage("read")
        @Description("legend label")
        String read();
        
        @DefaultMessage("write")
        @Description("legend label")
        String write();
    }
    

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the border class and the
        // maxBarWidth constant are ready for every instance.
        CSS.ensureInjected();
    }

    /**
     * Only the value labels and bars are kept as fields, because updateGraph changes them on every
     * update; the title labels stay fixed.
     */
    private final Label rIopsValueLabel;
    private final Panel rIopsBar;
    private final Label wIopsValueLabel;
    private final Panel wIopsBar;

    // line graph
    private LineGraph iopsGraph;
    
    private long currentReadIops;
    private long currentWriteIops;

    /**
     * Largest read or write value passed to setIops so far; it starts at 0 and is never lowered.
     */
    private long maximumValue;

    @Deprecated
    public IopsChart() {
        FlowPanel iopsFlowPanel = new FlowPanel();
        iopsFlowPanel.addStyleName(APPStyle.getCss().dashboardElementContainer());

        Label iopsTitleLabel = new Label(MESSAGES.iopsTitle());
        iopsTitleLabel.setStyleName(APPStyle.getCss().dashboardChartTitleLabel());
        iopsFlowPanel.add(iopsTitleLabel);

        FlowPanel iopsSubFlowPanel = new FlowPanel();
        iopsSubFlowPanel.setStyleName(APPStyle.getCss().dashboardChartContainer());

        FlowPanel iopsReadSubFlowPanel = new FlowPanel();
        iopsSubFlowPanel.add(iopsReadSubFlowPanel);

        FlowPanel iopsWriteSubFlowPanel = new FlowPanel();
        // Only the write half carries the border class.
        iopsWriteSubFlowPanel.addStyleName(CSS.border());
        iopsSubFlowPanel.add(iopsWriteSubFlowPanel);

        FlexTable iopsFlexTable = new FlexTable();
        iopsReadSubFlowPanel.add(iopsFlexTable);

        rIopsValueLabel = new Label("0");
        rIopsValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());

        Label rIopsLabel = new Label(MESSAGES.readLabel());
        rIopsLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());

        rIopsBar = new SimplePanel();
        rIopsBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
        rIopsBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue1());

        // Row 0 holds the number and its label, and row 1 places the bar under the label column.
        iopsFlexTable.setWidget(0, 0, rIopsValueLabel);
        iopsFlexTable.setWidget(0, 1, rIopsLabel);
        iopsFlexTable.setWidget(1, 1, rIopsBar);

        FlexTable iopsWriteFlexTable = new FlexTable();
        iopsWriteSubFlowPanel.add(iopsWriteFlexTable);

        wIopsValueLabel = new Label("0");
        wIopsValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());

        Label wIopsLabel = new Label(MESSAGES.writeLabel());
        wIopsLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());

        wIopsBar = new SimplePanel();
        wIopsBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
        wIopsBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue2());

        iopsWriteFlexTable.setWidget(0, 0, wIopsValueLabel);
        iopsWriteFlexTable.setWidget(0, 1, wIopsLabel);
        iopsWriteFlexTable.setWidget(1, 1, wIopsBar);

        // A count-valued plot titled like the chart; the LineGraph constructor adds the fixed size
        // and the display options.
        iopsGraph = new LineGraph(new PlotSetup.Builder(PlotSetup.ValueUnit.COUNT, 1).title(
                MESSAGES.iopsTitle()));

        iopsFlowPanel.add(iopsSubFlowPanel);
        iopsFlowPanel.add(iopsGraph);
        initWidget(iopsFlowPanel);
    }

    public void setData(PlotDataSet dataSet) {
        // A null set leaves the graph, labels and bars unchanged.
        if(dataSet == null) {
            return;
        }
        iopsGraph.setChartData(dataSet);

        // Series are looked up by their localized legend names, so these keys must match the names
        // used when the data set was built.
        PlotData rData = dataSet.getPlotData(SharedMessages.MESSAGES.read());
        PlotData wData = dataSet.getPlotData(SharedMessages.MESSAGES.write());

        List<Double> rys = rData != null ? rData.getYs() : null;
        List<Double> wys = wData != null ? wData.getYs() : null;

        // A missing or empty series counts as 0, e.g. a read series [3.0, 12.5] gives readVal
        // 12.5, and a missing write series gives 0.
        double readVal = 0;
        double writeVal = 0;
        if (rys != null && !rys.isEmpty()) {
            readVal = rys.get(rys.size() - 1);
        }
        if (wys != null && !wys.isEmpty()) {
            writeVal = wys.get(wys.size() - 1);
        }

        // The cast drops the fraction, so 12.5 becomes 12.
        setIops((long) readVal, (long) writeVal);
    }

    /**
     * Updates the current values of IOPS
     */
    private void setIops(long readIops, long writeIops) {
        currentReadIops = readIops;
        // Both values are checked against the maximum before drawing, so neither ratio in
        // updateGraph can exceed 1 and no bar exceeds maxBarWidth.
        if (readIops > maximumValue) {
            maximumValue = currentReadIops;
        }
        currentWriteIops = writeIops;
        if (writeIops > maximumValue) {
            maximumValue = currentWriteIops;
        }
        updateGraph();
    }

    /**
     * Updates the graph with the values for Read and Write IOPS
     *
     */
    private void updateGraph() {
        rIopsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat()
                .format(currentReadIops));
        wIopsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat()
                .format(currentWriteIops));

        // Each bar is value divided by maximum, times maxBarWidth; with maxBarWidth 100, maximum
        // 200 and 50 reads, the read bar is 25px. While the maximum is still 0 the division gives
        // NaN, the int cast turns it into 0, and the clamp below raises it to 1px.
        double rpercentage = (double) this.currentReadIops
                / (double) this.maximumValue;
        int barWidth = (int) (CSS.maxBarWidth() * rpercentage);
        // The 1px minimum keeps a bar visible even when its value is zero.
        if (barWidth < 1) {
            barWidth = 1;
        }

        double wpercentage = (double) this.currentWriteIops
                / (double) this.maximumValue;
        int wbarWidth = (int) (CSS.maxBarWidth() * wpercentage);
        if (wbarWidth < 1) {
            wbarWidth = 1;
        }

        // The write bar uses the same maximum as the read bar, so the two widths are directly
        // comparable.
        rIopsBar.setWidth(barWidth + "px");
        wIopsBar.setWidth(wbarWidth + "px");
    }
}
