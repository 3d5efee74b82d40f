/*
 * Shows either IO or metadata utilization as a donut chart of the latest value, with a line graph
 * of the history in a details table. The constructor passes the type's title to
 * DashboardChartContainer. createChartWidget builds the donut, and createDetailsWidget builds the
 * plot table whose content creates the line graph. setData uses all three fields, so both factory
 * methods must have run before it is called. setData rescales the flash and HDD series into the
 * 0–100 percent range. It then picks the legend, the donut slices and the plotted series according
 * to which series are present.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTableLegendBar;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class UtilizationChart extends DashboardChartContainer {

    /**
     * The type picks both the chart title and the factor used to rescale raw samples.
     */
    public enum UtilizationType {
        SPINDLE, METADATA;
    }

    public interface WidgetMessages extends Messages {
        @Description("Label for the chart title")
        @DefaultMessage("IO Utilization")
        String spindleUtilization();

        @Description("Label for the chart title")
        @DefaultMessage("Metadata Utilization")
        String metadataUtilization();

        @Description("Pie chart tooltip")
        @DefaultMessage("Flash: {0}, HDD: {1}")
        String utilization(String flash, String hdd);

        @Description("Chart legend")
        @DefaultMessage("FLASH")
        String chartLegendFlash();

        @Description("Chart legend")
        @DefaultMessage("HDD")
        String chartLegendHdd();
    }

    public interface Resources extends ClientBundle {

        @Source("css/UtilizationChart.css")
        Css css();

        interface Css extends CssResource {
            String chartCell();
        }
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    private UtilizationType utilizationType;
    private Panel chartContainer;
    private DonutChartForDashboard donutChart;
    private LineGraph spindleGraph;
    private DashboardPlotTable plotTable;

    /**
     * Example: a SPINDLE sample of 850 becomes 85.0 percent, and a METADATA sample of 0.85 also
     * becomes 85.0.
     */
    public static final double SPINDLE_UTILIZATION_METRIC_FACTOR = 0.1;
    public static final double METADATA_UTILIZATION_METRIC_FACTOR = 100;

    /**
     * Slice identifiers passed to the donut together with the fractions.
     */
    private static final String DONUT_CHART_IDENTIFIER_FLASH = "FLASH";
    private static final String DONUT_CHART_IDENTIFIER_HDD = "HDD";

    static {
        CSS.ensureInjected();
    }

    @Inject
    public UtilizationChart(final UtilizationType utilizationType) {
        // getChartTitle is static because the title has to be computed before super runs, when no
        // instance fields are set yet.
        super(getChartTitle(utilizationType), null, null);
        this.utilizationType = utilizationType;
    }

    public void setData(final PlotDataSet utilizationData) {
        // A null dataset leaves the charts showing their previous data.
        if (null == utilizationData) {
            return;
        }

        // The series is looked up by its localized label, so the key must match the text used when
        // the dataset was built.
        final PlotData spindleUtilizationData = utilizationData.getPlotData(SharedMessages.MESSAGES.busyTimeFlash());
        if (spindleUtilizationData != null) {
            // Negatives are zeroed before scaling and capping. A sample of -3 becomes 0, while
            // 1200 with factor 0.1 becomes 120 and is then capped at 100.
            spindleUtilizationData.convertNegativeYsToZero();
            spindleUtilizationData.multiplyByFactor(getFactor(utilizationType));
            spindleUtilizationData.setBottomCapY(0.0);
            spindleUtilizationData.setTopCapY(100.0);
            spindleUtilizationData.setPlotType(PlotData.PlotType.LINE);
        }

        final PlotData spindleUtilizationDataHdd = utilizationData.getPlotData(SharedMessages.MESSAGES.busyTimeHdd());
        if (spindleUtilizationDataHdd != null) {
            spindleUtilizationDataHdd.convertNegativeYsToZero();
            spindleUtilizationDataHdd.multiplyByFactor(getFactor(utilizationType));
            spindleUtilizationDataHdd.setBottomCapY(0.0);
            spindleUtilizationDataHdd.setTopCapY(100.0);
            spindleUtilizationDataHdd.setPlotType(PlotData.PlotType.LINE);
        }

        final List<Double> dataFlash = spindleUtilizationData != null? spindleUtilizationData.getYs() : null;
        final List<Double> dataHdd = spindleUtilizationDataHdd != null? spindleUtilizationDataHdd.getYs() : null;
        // A missing or empty series counts as a 0 fraction, which keeps calculateFraction from
        // indexing an empty list.
        final double flash = dataFlash != null && !dataFlash.isEmpty()? calculateFraction(dataFlash) : 0;
        final double hdd = dataHdd != null && !dataHdd.isEmpty()? calculateFraction(dataHdd) : 0;

        PlotDataSet plotData = new PlotDataSet();

        // The four branches cover both series, flash only, HDD only, and neither. Each branch sets
        // a matching legend, donut and line data.
        if (spindleUtilizationData != null && spindleUtilizationDataHdd != null) {
            plotTable.setFooter(new ChartTableLegendBar.Builder()
                    .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.chartLegendFlash(), APPStyle.getCss().graphBlue1()))
                    .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.chartLegendHdd(), APPStyle.getCss().graphBlue2())).build());

            donutChart.redrawChart(flash, hdd, DONUT_CHART_IDENTIFIER_FLASH, DONUT_CHART_IDENTIFIER_HDD);

            plotData.addPlotData(SharedMessages.MESSAGES.busyTimeFlash(), spindleUtilizationData);
            plotData.addPlotData(SharedMessages.MESSAGES.busyTimeHdd(), spindleUtilizationDataHdd);
        } else if (spindleUtilizationData != null) {
            plotTable.setFooter(new ChartTableLegendBar.Builder()
                    .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.chartLegendFlash(), APPStyle.getCss().graphBlue1())).build());

            donutChart.redrawChart(flash, DONUT_CHART_IDENTIFIER_FLASH);
            plotData.addPlotData(SharedMessages.MESSAGES.busyTimeFlash(), spindleUtilizationData);
        } else if (spindleUtilizationDataHdd != null) {
            plotTable.setFooter(new ChartTableLegendBar.Builder()
                    .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.chartLegendHdd(), APPStyle.getCss().graphBlue1())).build());

            donutChart.redrawChart(hdd, DONUT_CHART_IDENTIFIER_HDD);
            plotData.addPlotData(SharedMessages.MESSAGES.busyTimeHdd(), spindleUtilizationDataHdd);
        } else {
            // With no series at all, the legend shows the lowercased chart title and the donut is
            // drawn at 0. An empty busyTime series is plotted so that the graph replaces any old
            // lines.
            plotTable.setFooter(new ChartTableLegendBar.Builder()
                    .addLegend(new ChartTableLegendBar.ChartLegend(getChartTitle(utilizationType).toLowerCase(), APPStyle.getCss().graphBlue1())).build());

            donutChart.redrawChart(0, null);
            plotData.addPlotData(SharedMessages.MESSAGES.busyTime(), new PlotData(SharedMessages.MESSAGES.busyTime()));
        }
        // spindleGraph is created in createContent of the plot table, so this line needs
        // createDetailsWidget to have run.
        spindleGraph.setChartData(plotData);
    }


    /**
     * Both resolvers are accepted but not used. This chart draws only aggregate utilization.
     */
    @Override
    protected Widget createChartWidget(@Nullable VolumeResolver volumeResolver,
        @Nullable ClientRepository clientRepository) {

        this.chartContainer = new FlowPanel();
        chartContainer.setStyleName(CSS.chartCell());

        // The anonymous override fills the donut green for every fraction.
        this.donutChart = new DonutChartForDashboard() {
            @Override
            protected String defineFillerColorByFraction(double fraction,
                @Nullable String chartTitle) {
                return APPStyle.getCss().green();
            }
        };

        chartContainer.add(donutChart);

        return chartContainer;
    }

    @Override
    protected Widget createDetailsWidget() {

        plotTable = new DashboardPlotTable() {
            @Override
            protected Widget createHeader() {
                return new Label(UtilizationChart.this.title);
            }

            @Override
            protected Widget createContent() {
                // The graph uses percent units with the unit labels hidden. The "(%)" right header
                // shows the unit instead.
                spindleGraph = new LineGraph(new PlotSetup.Builder(PlotSetup.ValueUnit.PERCENT, 1)
                        .title(UtilizationChart.this.title)
                        .hideUnitOfY(true)
                        .hideUnitOfX(true));
                return spindleGraph;
            }

            @Override
            protected Widget createFooter() {
                return new ChartTableLegendBar.Builder()
                        .addLegend(new ChartTableLegendBar.ChartLegend(UtilizationChart.this.title.toLowerCase().toLowerCase(), APPStyle.getCss().graphBlue1())).build();
            }
        };
        plotTable.setRightHeaderLabel("(%)");
        return plotTable;
    }

    /**
     * Only the last sample is used, divided by 100 and capped at 1. Example: 85.0 gives 0.85, and
     * 130.0 gives 1.0. Callers pass non-empty lists only.
     */
    private static double calculateFraction(List<Double> data) {
        double fraction = data.get(data.size() - 1) / 100;
        //Make sure pie does not exceed 100%
        if (fraction > 1) {
            return 1;
        } else {
            return fraction;
        }
    }

    /**
     * Every current enum value returns a factor. A null type fails in the switch itself before the
     * default branch is reached.
     */
    private static double getFactor(UtilizationType utilizationType) {
        switch (utilizationType) {
        case SPINDLE:
            return SPINDLE_UTILIZATION_METRIC_FACTOR;
        case METADATA:
            return METADATA_UTILIZATION_METRIC_FACTOR;
        default:
            throw new IllegalStateException("Unknown utilization type: " + utilizationType);
        }
    }

    /**
     * Shared by the constructor and by the empty-data legend in setData.
     */
    private static String getChartTitle(UtilizationType utilizationType) {
        switch (utilizationType) {
        case SPINDLE:
            return MESSAGES.spindleUtilization();
        case METADATA:
            return MESSAGES.metadataUtilization();
        default:
            throw new IllegalStateException("Unknown utilization type: " + utilizationType);
        }
    }

}
