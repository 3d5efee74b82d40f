/*
 * Shows disk read and write throughput as a number with a per-second unit and a horizontal bar
 * each, above a line graph of the full series. setData passes the data set to the graph, takes the
 * last Y value of the read and write series, and hands both to setThroughput. setThroughput
 * records the running peak before updateGraph reformats the labels and resizes the bars. The peak
 * is kept across calls, so bar widths are always relative to the highest value seen since the
 * widget was built.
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

@Deprecated
public class DiskThroughputChart extends Composite {
    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    private static final Resources RES =
            GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so border() and maxBarWidth() are
        // usable before any instance is built.
        CSS.ensureInjected();
    }

    private LineGraph diskGraph;

    private final Label readValueLabel;
    private final Label readUnitLabel;
    private final Panel readBar;
    private final Label writeValueLabel;
    private final Label writeUnitLabel;
    private final Panel writeBar;

    /**
     * Last values passed to setThroughput, in bytes per second; updateGraph reads them after every
     * update.
     */
    private long currentRead;
    private long currentWrite;
    /**
     * Highest read or write value seen so far; it starts at 0, never decreases, and is the
     * denominator for both bar widths.
     */
    private long maximumValue;

    @Deprecated
    public DiskThroughputChart() {
        FlowPanel dashboardElementContainer = new FlowPanel();
        dashboardElementContainer.addStyleName(APPStyle.getCss().dashboardElementContainer());
        Label widgetTitle = new Label(MESSAGES.diskThroughputTitle()); //Disk throughput
        widgetTitle.setStyleName(APPStyle.getCss().dashboardChartTitleLabel());
        dashboardElementContainer.add(widgetTitle);

        FlowPanel chartContainer = new FlowPanel();
        chartContainer.setStyleName(APPStyle.getCss().dashboardChartContainer());
        FlowPanel readContainer = new FlowPanel();
        chartContainer.add(readContainer);
        FlowPanel writeContainer = new FlowPanel();
        writeContainer.addStyleName(CSS.border());
        chartContainer.add(writeContainer);

        // Each side is a 2x2 table: value over unit in column 0, and service label over bar in
        // column 1.
        FlexTable readInfoTable = new FlexTable();
        readContainer.add(readInfoTable);
        readUnitLabel = new Label("B/s");
        readUnitLabel.setStyleName(APPStyle.getCss().dashboardSubContainerUnitLabel());
        readValueLabel = new Label("0");
        readValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());


        Label readServiceLabel = new Label(MESSAGES.readLabel());
        readServiceLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
        readBar = new SimplePanel();
        readBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
        readBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue1());

        readInfoTable.setWidget(0, 0, readValueLabel);
        readInfoTable.setWidget(1, 0, readUnitLabel);

        readInfoTable.setWidget(0, 1, readServiceLabel);
        readInfoTable.setWidget(1, 1, readBar);

        FlexTable writeInfoTable = new FlexTable();
        writeContainer.add(writeInfoTable);
        writeUnitLabel = new Label("B/s");
        writeUnitLabel.setStyleName(APPStyle.getCss().dashboardSubContainerUnitLabel());
        writeValueLabel = new Label("0");
        writeValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());

        Label writeServiceLabel = new Label(MESSAGES.writeLabel());
        writeServiceLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
        writeBar = new SimplePanel();
        writeBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
        writeBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue2());
        writeInfoTable.setWidget(0, 0, writeValueLabel);
        writeInfoTable.setWidget(1, 0, writeUnitLabel);
        writeInfoTable.setWidget(0, 1, writeServiceLabel);
        writeInfoTable.setWidget(1, 1, writeBar);

        // The graph receives the whole data set in setData, while the labels and bars above it
        // show only the newest point.
        diskGraph = new LineGraph(new PlotSetup.Builder(
                PlotSetup.ValueUnit.STORAGE_CAPACITY, 2).
                title(MESSAGES.diskThroughputTitle()));
        dashboardElementContainer.add(chartContainer);
        dashboardElementContainer.add(diskGraph);
        initWidget(dashboardElementContainer);
    }

    /**
     * A null data set is ignored and leaves the previous display untouched; a series missing from
     * the set, or an empty one, counts as 0.
     */
    public void setData(PlotDataSet plotDataSet) {
        if (plotDataSet == null) {
            return;
        }
        diskGraph.setChartData(plotDataSet);
        // Series are looked up by the shared localized names for read and write, so the data set
        // must label them with the same strings.
        PlotData read = plotDataSet.getPlotData(SharedMessages.MESSAGES.read());
        PlotData write = plotDataSet.getPlotData(SharedMessages.MESSAGES.write());
        List<Double> readValues = read != null ? read.getYs() : null;
        List<Double> writeValues = write != null ? write.getYs() : null;

        double readValue = 0L;
        double writeValue = 0L;

        if (readValues != null && !readValues.isEmpty()) {
            readValue = readValues.get(readValues.size() - 1);
        }
        if (writeValues != null && !writeValues.isEmpty()) {
            writeValue = writeValues.get(writeValues.size() - 1);
        }

        // The cast drops any fraction, e.g. 1536.7 becomes 1536 bytes per second.
        setThroughput((long) readValue, (long) writeValue);
    }

    /**
     * Each value is compared with the peak in turn, so after (500, 800) from a peak of 0 the peak
     * is 800.
     */
    private void setThroughput(long read, long write) {
        currentRead = read;
        if (currentRead > maximumValue) {
            maximumValue = read;
        }
        currentWrite = write;
        if (currentWrite > maximumValue) {
            maximumValue = write;
        }
        updateGraph();
    }

    /**
     * Both values go through the same formatter, which supplies separate number and unit strings;
     * "/s" is appended to the unit.
     */
    private void updateGraph() {
        NumberUnitFormatter.FormatEntity readEntity =
                NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentRead);
        readValueLabel.setText(readEntity.getFormattedNumber());
        readUnitLabel.setText(readEntity.getFormattedUnit() + "/s");

        NumberUnitFormatter.FormatEntity writeEntity =
                NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentWrite);
        writeValueLabel.setText(writeEntity.getFormattedNumber());
        writeUnitLabel.setText(writeEntity.getFormattedUnit() + "/s");

        // Width scales linearly with the value against the peak: with maxBarWidth 100, peak 800
        // and read 500 this is (int) 62.5 = 62 px. If both values and the peak are 0 the ratio is
        // NaN, the cast yields 0 and the clamp below lifts it to 1.
        int readWidth = (int) (CSS.maxBarWidth() * ((double)currentRead / maximumValue));
        // A floor of 1 px keeps a zero or tiny value visible as a sliver rather than a vanished
        // bar.
        if (readWidth < 1) {
            readWidth = 1;
        }
        int writeWidth = (int) (CSS.maxBarWidth() * ((double)currentWrite / maximumValue));
        if (writeWidth < 1) {
            writeWidth = 1;
        }

        readBar.setWidth(readWidth + "px");
        writeBar.setWidth(writeWidth + "px");
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Disk Throughput")
        @Description("Label for the chart title")
        String diskThroughputTitle();

        @DefaultMessage("Read")
        @Description("Label for the read bar.")
        String readLabel();

        @DefaultMessage("Write")
        @Description("Label for the write bar.")
        String writeLabel();


        @DefaultMessage("read")
        @Description("Label for the read legend.")
        String read();

        @DefaultMessage("write")
        @Description("Label for the write legend.")
        String write();
    }

    /**
     * Stylesheet whose maxBarWidth constant caps the bar width in pixels and whose border class
     * sets off the write section.
     */
    public interface Resources extends ClientBundle {
        @Source("css/ThroughputChart.css")
        Css css();

        interface Css extends CssResource {
            int maxBarWidth();
            String border();
        }
    }
}
