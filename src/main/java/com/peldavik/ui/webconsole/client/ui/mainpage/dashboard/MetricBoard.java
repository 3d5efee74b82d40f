/*
 * Builds the dashboard as one horizontal row of column panels holding eight charts, and offers one
 * setter per data feed that hands its argument straight to the matching chart. The constructor
 * stores the volume resolver and client repository before building the row, because both
 * TopConsumersChart instances receive them. Go-to-target events from either top-consumer chart are
 * re-published through one Observable, so outside code registers once on the board instead of on
 * each chart. All chart fields are created during construction, so the setters work at any time
 * afterwards.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;

import java.util.List;

/**
 * A dashboard with system graphs and some basic cluster metric indicators.
 */
public class MetricBoard extends Composite {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        RES.css().ensureInjected();
    }

    /**
     * Observable for go-to-target requests forwarded from the top consumer charts.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();


    //resolvers
    private VolumeResolver volumeResolver;
    /**
     * Kept in fields because createMetricPanelFirstBlock reads them instead of taking them as
     * parameters.
     */
    private ClientRepository clientRepository;

    // main screen layouts
    private FlowPanel container;
    private VerticalPanel metricBoard;

    //charts
    private SsdAndHddUsageChart dataDeviceUsageChart;
    private UtilizationChart spindleUtilChart;
    private TopConsumersChart topConsumersThroughputAndIopsChart;
    private TopConsumersChart topConsumersCreatesDeletesStatChart;
    private DiskPerformanceChart diskPerformanceChart;
    private MetadataDatabaseChart metadataDatabaseChart;
    private MetadataPerformanceChart metadataPerformanceChart;
    private DeviceUsageChart metadataDeviceUsageChart;

    public MetricBoard(VolumeResolver volumeResolver, ClientRepository clientRepository) {
        this.volumeResolver = volumeResolver;
        this.clientRepository = clientRepository;

        // createMetricBoard runs only after both resolvers are set, since the top-consumer charts
        // need them.
        container = new FlowPanel();
        container.add(createMetricBoard());
        initWidget(container);
    }

    /**
     * The returned registration lets the caller remove its observer later; an observer receives
     * targets from both top-consumer charts.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    /**
     * Set SSD and HDD data device usage data.
     */
    public void setDataDeviceUsageData(DeviceUsageData ssdData, DeviceUsageData hddData) {
        // SSD and HDD data go to a single combined chart.
        dataDeviceUsageChart.setData(ssdData, hddData);
    }

    /**
     * Set metadata device usage data.
     */
    public void setMetadataDeviceUsageData(DeviceUsageData mdData) {
        metadataDeviceUsageChart.setData(mdData);
    }

    /**
     * Each PlotDataSet setter passes its value through unchanged, so null handling is left to the
     * target chart; MetadataPerformanceChart, for one, ignores null.
     */
    public void setSpindleUtilization(PlotDataSet spindleUtilization) {
        spindleUtilChart.setData(spindleUtilization);
    }

    public void setSystemStatistics(PlotDataSet systemStatistics) {
        diskPerformanceChart.setData(systemStatistics);
    }

    public void setMetadataDatabaseMetricData(PlotDataSet metadataDatabaseMetricData) {
        metadataDatabaseChart.setData(metadataDatabaseMetricData);
    }

    public void setMetadataPerformanceMetricData(PlotDataSet metadataPerformanceMetricData) {
        metadataPerformanceChart.setData(metadataPerformanceMetricData);
    }

    /**
     * The two top-consumer setters feed separate charts, one for IO activity and one for metadata
     * activity.
     */
    public void setTopConsumersThroughputAndIops(List<TopConsumerChartEntry> chartEntries) {
        topConsumersThroughputAndIopsChart.setData(chartEntries);
    }

    public void setTopConsumersCreatesDeletesStat(List<TopConsumerChartEntry> chartEntries) {
        topConsumersCreatesDeletesStatChart.setData(chartEntries);
    }

    private Panel createMetricBoard() {
        // The vertical panel holds only the first block, which contains all the charts.
        metricBoard = new VerticalPanel();
        metricBoard.addStyleName(CSS.metricBoard());

        metricBoard.add(createMetricPanelFirstBlock());

        return metricBoard;
    }

    private Panel createMetricPanelFirstBlock() {
        // Columns are added in creation order, which fixes their left-to-right placement; charts
        // are put into them afterwards.
        HorizontalPanel firstBlockContainer = new HorizontalPanel();

        FlowPanel firstBlockLeftContainer = new FlowPanel();
        firstBlockContainer.add(firstBlockLeftContainer);

        FlowPanel firstBlockMiddleContainerLeft = new FlowPanel();
        firstBlockContainer.add(firstBlockMiddleContainerLeft);

        FlowPanel firstBlockMiddleContainerRight = new FlowPanel();
        firstBlockContainer.add(firstBlockMiddleContainerRight);

        FlowPanel firstBlockRightContainerLeft = new FlowPanel();
        firstBlockContainer.add(firstBlockRightContainerLeft);

        FlowPanel firstBlockRightContainerRight = new FlowPanel();
        firstBlockContainer.add(firstBlockRightContainerRight);

        dataDeviceUsageChart = new SsdAndHddUsageChart();
        metadataDeviceUsageChart = new DeviceUsageChart(DeviceUsageChart.UsageType.METADATA);
        spindleUtilChart = new UtilizationChart(UtilizationChart.UtilizationType.SPINDLE);
        metadataDatabaseChart = new MetadataDatabaseChart();
        diskPerformanceChart = new DiskPerformanceChart();
        metadataPerformanceChart = new MetadataPerformanceChart();
        // Apart from the title, the final boolean is the only setup difference between the two
        // top-consumer charts: true here, false for the metadata one.
        topConsumersThroughputAndIopsChart = new TopConsumersChart(MESSAGES.applicationIOActivity(), volumeResolver, clientRepository, true);
        // Relay: each target from this chart is re-sent to every observer registered on the board.
        topConsumersThroughputAndIopsChart.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        topConsumersCreatesDeletesStatChart = new TopConsumersChart(MESSAGES.applicationMetadataActivity(), volumeResolver, clientRepository, false);
        topConsumersCreatesDeletesStatChart.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });

        // Within a column, charts stack in add order, so data device usage sits above metadata
        // device usage, and the same holds for each pair below.
        firstBlockLeftContainer.add(dataDeviceUsageChart);
        firstBlockLeftContainer.add(metadataDeviceUsageChart);

        firstBlockMiddleContainerLeft.add(spindleUtilChart);
        firstBlockMiddleContainerLeft.add(metadataDatabaseChart);

        firstBlockMiddleContainerRight.add(diskPerformanceChart);
        firstBlockMiddleContainerRight.add(metadataPerformanceChart);

        firstBlockRightContainerLeft.add(topConsumersThroughputAndIopsChart);
        firstBlockRightContainerLeft.add(topConsumersCreatesDeletesStatChart);

        return firstBlockContainer;
    }


    /**
     * GWT.create generates the implementation; the defaults give the titles of the two
     * top-consumer charts.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Application IO Activity")
        @Description("Label for the chart title")
        String applicationIOActivity();

        @DefaultMessage("Application Metadata Activity")
        @Description("Label for the chart title")
        String applicationMetadataActivity();
    }


    /**
     * Binds MetricBoard.css; only the metricBoard class is applied in this class.
     */
    public interface Resources extends ClientBundle {
        @Source("css/MetricBoard.css")
        Css css();

        interface Css extends CssResource {
            String metricBoard();
            String cell();
            String cellValueLabel();
            String cellValueLabelAligned();
            String cellValueUnitLabel();

            String metricValuePanel();
            String metricUnitsPanel();
        }
    }
}
