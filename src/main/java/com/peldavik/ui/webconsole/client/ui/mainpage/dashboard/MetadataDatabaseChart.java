/*
 * Shows metadata database metrics as labeled value displays inside a dashboard chart container.
 * The superclass receives the title and two null arguments, and two overridden factory methods
 * build the displays and store them in fields: four in createChartWidget and four in
 * createDetailsWidget. setData then routes each named series of a data set to its display,
 * converting page-fault counts from pages to bytes first. setData relies on both factory methods
 * having run, since the display fields stay null until then.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Tools;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;

public class MetadataDatabaseChart extends DashboardChartContainer {

    public interface WidgetMessages extends
            Messages {
        @DefaultMessage("Metadata Database")
        @Description("Label for the chart title")
        String chartTitle();
    }

    public interface Resources extends ClientBundle {
        interface Css extends CssResource {
            String chartContainer();
        }

        @Source("css/MetadataDatabaseChart.css")
        Resources.Css css();
    }

    /**
     * GWT-generated localized title and style resources.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the chartContainer class applies to
        // both containers.
        CSS.ensureInjected();
    }

    /**
     * Bytes in one page, used to turn page counts into bytes, e.g. 25 page faults per second
     * become 102400 bytes per second.
     */
    private static final long PAGE_SIZE_BYTES = 4096;

    /**
     * Each display field is assigned in one of the two factory methods and reused by setData on
     * every update.
     */
    private MetricDisplayWidget lookupDisplay;
    private MetricDisplayWidget transitionCommitsDisplay;
    private MetricDisplayWidget transitionRetriesDisplay;
    private MetricDisplayWidget logFetchingThroughputDisplay;
    private MetricDisplayWidget checkpointingThroughputDisplay;
    private MetricDisplayWidget checkpointFetchingThroughputDisplay;
    private MetricDisplayWidget totalLatestCheckpointSizeDisplay;
    private MetricDisplayWidget pageFaultThroughputDisplay;

    public MetadataDatabaseChart() {
        super(MESSAGES.chartTitle(), null, null);
    }

    public void setData(PlotDataSet dataSet) {
        // A null set leaves every display showing its previous values.
        if (dataSet == null) {
            return;
        }

        // Each series is found by the same message used for its display's label, so a display and
        // its data stay paired through one key.
        lookupDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbLookup()));

        transitionCommitsDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbTransactionCommit()));

        transitionRetriesDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbTransactionRetries()));

        logFetchingThroughputDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbLogFetchingThroughput()));

        checkpointingThroughputDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbCheckpointThroughput()));

        checkpointFetchingThroughputDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbCheckpointFetchingThroughput()));

        totalLatestCheckpointSizeDisplay.setData(
                dataSet.getPlotData(
                        SharedMessages.MESSAGES.dashboardDbTotalLatestCheckpoint()));

        // The pagefault stats are reported in pages so multiply
        // them by the page size to get bytes.
        PlotData pageFaultData = dataSet.getPlotData(
                SharedMessages.MESSAGES.dashboardDbPageFaultThroughput());
        // A missing series skips the scaling and reaches the display as null, as any of the other
        // lookups may.
        if (pageFaultData != null) {
            pageFaultData.multiplyByFactor(PAGE_SIZE_BYTES);
        }
        // This display was created with BYTE_PER_SEC, which matches the series after scaling.
        pageFaultThroughputDisplay.setData(pageFaultData);
    }

    /**
     * Builds the lookup, transaction commit, transaction retry and log fetching displays, all
     * using per-second count units.
     */
    @Override
    protected Widget createChartWidget(
            VolumeResolver volumeResolver,
            ClientRepository repo) {
        FlowPanel content = new FlowPanel();
        content.addStyleName(CSS.chartContainer());

        // The label is the series name with its first letter capitalized, so the shown title and
        // the lookup key come from one message.
        lookupDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbLookup()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC,
                APPStyle.getCss().graphBlue1());
        content.add(lookupDisplay);

        transitionCommitsDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbTransactionCommit()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC,
                APPStyle.getCss().graphBlue2());
        // Each display after the first in a container gets 4px of top padding to space the stacked
        // rows.
        transitionCommitsDisplay.getElement().getStyle().setPaddingTop(4.0, Style.Unit.PX);
        content.add(transitionCommitsDisplay);

        transitionRetriesDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbTransactionRetries()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC,
                APPStyle.getCss().graphGray());
        transitionRetriesDisplay.getElement().getStyle().setPaddingTop(4.0, Style.Unit.PX);
        content.add(transitionRetriesDisplay);

        logFetchingThroughputDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbLogFetchingThroughput()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC,
                APPStyle.getCss().graphBlue1());
        logFetchingThroughputDisplay.getElement().getStyle().setPaddingTop(4.0, Style.Unit.PX);
        content.add(logFetchingThroughputDisplay);

        return content;
    }

    /**
     * Builds the byte-based displays: three per-second throughputs, and the total latest
     * checkpoint size in plain bytes.
     */
    @Override
    protected Widget createDetailsWidget() {
        FlowPanel detailsContainer = new FlowPanel();
        detailsContainer.addStyleName(CSS.chartContainer());

        checkpointingThroughputDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbCheckpointThroughput()),
                MetricDisplayWidget.ValueUnit.BYTE_PER_SEC,
                APPStyle.getCss().graphBlue2());
        detailsContainer.add(checkpointingThroughputDisplay);

        checkpointFetchingThroughputDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbCheckpointFetchingThroughput()),
                MetricDisplayWidget.ValueUnit.BYTE_PER_SEC,
                APPStyle.getCss().graphBlue2());
        checkpointFetchingThroughputDisplay.getElement().getStyle().setPaddingTop(4.0, Style.Unit.PX);
        detailsContainer.add(checkpointFetchingThroughputDisplay);

        totalLatestCheckpointSizeDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbTotalLatestCheckpoint()),
                MetricDisplayWidget.ValueUnit.BYTE,
                APPStyle.getCss().graphGray());
        totalLatestCheckpointSizeDisplay.getElement().getStyle().setPaddingTop(4.0, Style.Unit.PX);
        detailsContainer.add(totalLatestCheckpointSizeDisplay);

        // This display's unit assumes setData has already multiplied the page counts by
        // PAGE_SIZE_BYTES.
        pageFaultThroughputDisplay = new MetricDisplayWidget(
                Tools.capitalizeFirstLetter(
                        SharedMessages.MESSAGES.dashboardDbPageFaultThroughput()),
                MetricDisplayWidget.ValueUnit.BYTE_PER_SEC,
                APPStyle.getCss().graphBlue1());
        pageFaultThroughputDisplay.getElement().getStyle().setPaddingTop(4.0, Style.Unit.PX);
        detailsContainer.add(pageFaultThroughputDisplay);

        return detailsContainer;
    }
}
