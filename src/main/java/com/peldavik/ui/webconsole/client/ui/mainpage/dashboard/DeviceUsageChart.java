/*
 * Dashboard tile showing data or metadata device usage as a donut chart plus a usage table. The
 * constructor passes a title chosen by usage type and null collaborators to the base container,
 * whose constructor calls createChartWidget and createDetailsWidget to build chart and usageTable.
 * After construction, setData turns totals into a used fraction, redraws the chart with a color
 * picked by threshold, and fills the table.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nullable;

public class DeviceUsageChart extends DashboardChartContainer {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    /**
     * Only selects the chart title.
     */
    public enum UsageType {
        DATA,
        METADATA
    }

    /**
     * Both fields are assigned by hooks during the super constructor and have no initializers, so
     * those values survive; setData relies on them being set.
     */
    private DonutChartForDashboard chart;
    private DeviceUsageTable usageTable;

    public DeviceUsageChart(UsageType usageType) {
        // Null resolver and repository, since createChartWidget never uses them.
        super(getChartTitle(usageType), null, null);
    }

    public void setData(DeviceUsageData deviceUsageData) {
        // Null data is ignored and the previous chart and table stay.
        if (deviceUsageData == null) {
            return;
        }

        // Usage divided by capacity, 0 when capacity is 0, capped at 1. Both values go through
        // longValue first, so fractions are truncated. Example: 80/100 gives 0.8, and 120/100 is
        // capped to 1. Each Double must be non-null, or unboxing throws.
        double usageFraction = 0d;
        if (deviceUsageData.getTotalCapacity().longValue() != 0L) {
            usageFraction = (double) deviceUsageData.getTotalUsage().longValue()
                    / deviceUsageData.getTotalCapacity().longValue();
            if (usageFraction > 1) {
                usageFraction = 1d;
            }
        }
        // A null filler color, so the override below decides the color from the fraction alone.
        chart.redrawChart(usageFraction, null);

        final String tableTitle = "";
        usageTable.setUsageTable(deviceUsageData.getTotalUsage().longValue(),
                deviceUsageData.getTotalCapacity().longValue(),
                deviceUsageData.getTotalUsageChangeRate().doubleValue(), tableTitle);
    }

    @Override
    protected Widget createChartWidget(@Nullable VolumeResolver volumeResolver,
                                       @Nullable ClientRepository clientRepository) {
        FlowPanel chartCell = new FlowPanel();
        chartCell.setStyleName(CSS.chartCell());

        chart = new DonutChartForDashboard() {
            @Override
            protected String defineFillerColorByFraction(double usageFraction, @Nullable String fillerColor) {
                if (usageFraction > 0.90) {
                    return APPStyle.getCss().red();
                } else if (usageFraction > 0.75) {
                    return APPStyle.getCss().yellow();
                } else {
                    return APPStyle.getCss().green();
                }
            }
        };
        chartCell.add(chart);

        return chartCell;
    }

    @Override
    protected Widget createDetailsWidget() {
        FlowPanel detailsCell = new FlowPanel();
        detailsCell.addStyleName(CSS.detailsContainer());

        usageTable = new DeviceUsageTable();
        usageTable.getElement().getStyle().setWidth(100, Style.Unit.PCT);
        detailsCell.add(usageTable);

        return detailsCell;
    }

    /**
     * Static because it runs inside the super(...) argument list, before the instance exists.
     */
    private static String getChartTitle(UsageType usageType) {
        switch (usageType) {
            case DATA:
                return MESSAGES.dataDeviceUsage();
            case METADATA:
                return MESSAGES.metadataDeviceUsage();
            default:
                throw new IllegalStateException("Unknown usage type: " + usageType);
        }
    }

    public interface Resources extends ClientBundle {
        @Source("css/DeviceUsageChart.css")
        Css css();

        interface Css extends CssResource {
            String chartCell();
            String detailsContainer();
        }
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Data Device Usage")
        @Description("Label for the chart title")
        String dataDeviceUsage();
        @DefaultMessage("Metadata Device Usage")
        @Description("Label for the chart title")
        String metadataDeviceUsage();
    }
}
