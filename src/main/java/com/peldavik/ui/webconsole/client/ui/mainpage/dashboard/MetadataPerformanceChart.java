/*
 * Shows eight metadata operation rates as separate per-second readouts, split between a main chart
 * area and a details area built for the DashboardChartContainer base. Only the title reaches the
 * base constructor. The two overridden factory methods each build a FlowPanel, create four
 * MetricDisplayWidget fields and stack them with a 4px gap above each widget after the first.
 * setData later routes each series of a PlotDataSet to its widget by looking the series up under
 * the same localized message string used for that widget's label, so it depends on both factory
 * methods having run first.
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
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;

public class MetadataPerformanceChart extends DashboardChartContainer {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injecting at class load puts the chartContainer style into the page before any instance
        // adds that class name to its panels.
        RES.css().ensureInjected();
    }

    public MetadataPerformanceChart() {
        super(MESSAGES.chartTitle(), null, null);
    }

    public void setData(PlotDataSet chartData) {
        // A null data set returns at once, so every readout keeps showing its previous values.
        if (chartData == null) {
            return;
        }
        // Each series is found by its localized label string, so these keys must match the names
        // used when the PlotDataSet was built; the looked-up result goes to the widget with no
        // null check here.
        createOrOpenFileDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaCreateOrOpenFileOps()));
        createDirectoryDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaCreateDirectoryOps()));
        renameDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaRenameOps()));
        deleteDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaDeleteOps()));
        statDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaStatOps()));
        chmodSettimeDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaChmodSettimeOps()));
        readdirDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaReaddirOps()));
        resolveNameDisplay.setData(chartData.getPlotData(SharedMessages.MESSAGES.dashboardMetaResolveNameOps()));
    }

    /**
     * These fields are assigned only inside createChartWidget (the first four) and
     * createDetailsWidget (the last four), never in the constructor.
     */
    private MetricDisplayWidget createOrOpenFileDisplay;
    private MetricDisplayWidget createDirectoryDisplay;
    private MetricDisplayWidget renameDisplay;
    private MetricDisplayWidget deleteDisplay;
    private MetricDisplayWidget statDisplay;
    private MetricDisplayWidget chmodSettimeDisplay;
    private MetricDisplayWidget readdirDisplay;
    private MetricDisplayWidget resolveNameDisplay;


    @Override
    protected Widget createChartWidget(VolumeResolver volumeResolver, ClientRepository clientRepository) {
        // The main area holds the create/open, create-directory, rename and delete rates, all
        // drawn in graphBlue2.
        FlowPanel rootContainer = new FlowPanel();
        rootContainer.addStyleName(CSS.chartContainer());


        // The label is the same message string used as the data key in setData, with its first
        // letter capitalized for display.
        createOrOpenFileDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaCreateOrOpenFileOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC , APPStyle.getCss().graphBlue2());
        rootContainer.add(createOrOpenFileDisplay);

        createDirectoryDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaCreateDirectoryOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue2());
        // The first widget in each panel gets no top padding and each later one gets 4px, which
        // spaces the stacked readouts evenly.
        createDirectoryDisplay.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        rootContainer.add(createDirectoryDisplay);

        renameDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaRenameOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue2());
        renameDisplay.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        rootContainer.add(renameDisplay);

        deleteDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaDeleteOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue2());
        deleteDisplay.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        rootContainer.add(deleteDisplay);

        return rootContainer;
    }


    @Override
    protected Widget createDetailsWidget() {
        // The details area holds chmod/settime in graphBlue2, then stat, readdir and resolve-name
        // in graphBlue1; chmod/settime comes first, so it is the one left without padding.
        FlowPanel rootContainer = new FlowPanel();
        rootContainer.addStyleName(CSS.chartContainer());

        chmodSettimeDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaChmodSettimeOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue2());
        rootContainer.add(chmodSettimeDisplay);

        statDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaStatOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue1());
        statDisplay.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        rootContainer.add(statDisplay);

        readdirDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaReaddirOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue1());
        readdirDisplay.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        rootContainer.add(readdirDisplay);

        resolveNameDisplay = new MetricDisplayWidget(Tools.capitalizeFirstLetter(SharedMessages.MESSAGES.dashboardMetaResolveNameOps()),
                MetricDisplayWidget.ValueUnit.COUNT_PER_SEC, APPStyle.getCss().graphBlue1());
        resolveNameDisplay.getElement().getStyle().setPaddingTop(4, Style.Unit.PX);
        rootContainer.add(resolveNameDisplay);
        return rootContainer;
    }

    /**
     * GWT.create generates the implementation; the default text is used when no translation
     * supplies chartTitle.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Metadata Performance")
        @Description("Label for the chart title")
        String chartTitle();
    }


    /**
     * Binds the stylesheet whose chartContainer class is added to both root panels.
     */
    public interface Resources extends ClientBundle {
        @Source("css/MetadataPerformanceChart.css")
        Css css();

        interface Css extends CssResource {
            String chartContainer();
        }
    }

}
