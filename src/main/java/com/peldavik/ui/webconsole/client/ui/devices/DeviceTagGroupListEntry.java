/*
 * Renders one device tag group as an expandable list entry. The collapsed row shows a storage
 * usage bar, used and capacity byte labels and a utilization range. The details view shows a
 * per-device capacity/used chart and status cells listing the group's devices by mode. The create*
 * factory methods build the widgets and store them in fields; setData and setPolicyRules then fill
 * those same widgets, so the factories must have run first. Clicking a policy-rule or device
 * anchor publishes a navigation target through one shared observable, which outside code
 * subscribes to via addGoToTargetObserver.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyFilter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTableLegendBar;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.DataPoint;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.Plot;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceTagGroupListEntry extends ListEntryContainer {
    /**
     * Localized strings for the entry. GWT generates the implementation from the default messages
     * and the plural alternates below.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Usage distribution over devices")
        @Description("Plot title")
        String dataDistributionPlotTitle();

        @DefaultMessage("Capacity")
        @Description("Plot legend")
        String capacity();

        @DefaultMessage("Used")
        @Description("Plot legend")
        String used();

        @DefaultMessage("unavailable capacity")
        @Description("Plot legend")
        String unavailableCapacity();

        @DefaultMessage("{0}/s")
        @Description("Usage rate text")
        String usageRate(String byteRateString);

        @DefaultMessage("Policy rules")
        @Description("Details")
        String policyRulesLabel();

        /**
         * Both arguments are plural counts. The alternate text is used only when online and total
         * counts are both exactly one; every other combination falls back to the "{0} of {1}"
         * form.
         */
        @DefaultMessage("{0} of {1} devices in the group are in mode ONLINE")
        @AlternateMessage({
            "=1|=1", "The group contains only one device that is in mode ONLINE"
        })
        @Description("Details")
        String general(@PluralCount int onlineCount, @PluralCount int deviceCount);

        @DefaultMessage("{0} capacity is currently unavailable for placement due to devices that are in mode {1}")
        @Description("Details")
        String unavailableCapacityMessage(String unavailableBytesString, String devicesStattus);

        @DefaultMessage("Devices in mode ONLINE")
        @Description("Details")
        String onlineDivecesTitle();

        @DefaultMessage("Devices in mode OFFLINE")
        @Description("Details")
        String offlineDivecesTitle();

        @DefaultMessage("Devices in mode DRAIN")
        @Description("Details")
        String drainDivecesTitle();

        @DefaultMessage("Devices in mode REGENERATE")
        @Description("Details")
        String regenerateDivecesTitle();

        @DefaultMessage("Unformatted devices")
        @Description("Details")
        String unformattedDivecesTitle();

        @DefaultMessage("Device ID")
        @Description("Plot title")
        String xAxisTitle();

        @DefaultMessage("Number of devices by media type")
        @Description("Plot title")
        String devicesByMediaTypeTitle();

        /**
         * The alternates drop the empty media type: with hddCount 0 the text reads "SSD: n", and
         * with ssdCount 0 it reads "HDD: n". The case where both are zero never reaches this
         * message, because setData shows a dash instead. The default contains HTML entities, so
         * callers must set it as HTML.
         */
        @DefaultMessage("SSD: {0},&nbsp&nbsp HDD: {1}")
        @AlternateMessage({
            "other|=0", "SSD: {0}",
            "=0|other", "HDD: {1}"
        })
        @Description("Details")
        String devicesByMediaType(@PluralCount int ssdCount, @PluralCount int hddCount);

    }

    /**
     * Shared by all instances and by the static chart-table factory.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public static interface Resources extends ClientBundle {
        @ClientBundle.Source("css/DeviceTagGroupListEntry.css")
        Css css();

        static interface Css extends CssResource {
            String detailsTable();
        }
    }
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Injected once in the static block below, so the detailsTable class exists before any entry
     * is created.
     */
    public static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    /**
     * Pixel width shared by every DetailsCell in the second column and by that column's max-width
     * style.
     */
    private static final int SECOND_COLUMN_WIDGET_WIDTH = 700;

    /**
     * Single channel for both kinds of anchor clicks. Policy anchors publish POLICY_RULE targets
     * and device anchors publish DEVICE targets.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    private OptionsBox optionsBox;
    private VerticalPanel metricPanel;
    private DetailsTable chartTable;
    private StatusBarWidget usageBarWidget;
    private Label usedSpaceLabel;
    private Label capacityLabel;
    private DeviceTagGroupUsagePlot usagePlot;
    private Label groupUtilization;
    /**
     * Rebuilt on every setData call from the IDs of the group's elements.
     */
    private Set<String> groupDeviceIds;

    /**
     * Stored, already sorted, by setPolicyRules. Each setData call re-renders the policy anchors
     * from this list, so the rules survive data refreshes.
     */
    private List<PolicyRule> policyRules;
    private FlowPanel policyRulesField;
    private HTML generalMessage;
    private FlowPanel offlineDevicesField;
    private DetailsCell offlineDevicesCell;
    private FlowPanel drainDevicesField;
    private DetailsCell drainDevicesCell;
    private FlowPanel regenerateDevicesField;
    private DetailsCell regenerateDevicesCell;
    private FlowPanel unformattedDevicesField;
    private DetailsCell unformattedDevicesCell;
    private HTML devicesByMediaTypeLabel;

    public DeviceTagGroupListEntry(UserPrivileges userPrivileges) {
        super(userPrivileges);
        // The row itself does not react to clicks; interaction happens through the options box and
        // the anchors.
        super.setClickable(false);
        this.groupDeviceIds = new HashSet<>();
    }

    /**
     * The returned registration lets the caller detach the observer later.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    /**
     * Fills every row and details widget from one group snapshot. It also resets all per-call
     * accumulators, so repeated calls replace the previous content instead of adding to it. It
     * reads widgets assigned in createEntryRow, createColumn1 and createColumn2.
     */
    public void setData(DeviceTagGroupUnit dataObject) {
        groupDeviceIds.clear();
        // row
        setStorageUsedBar(dataObject);

        usedSpaceLabel.setText(NumberUnitFormatter.getDecimalBytesFormat().format(dataObject.getGroupUsedBytes()));
        capacityLabel.setText(NumberUnitFormatter.getDecimalBytesFormat().format(dataObject.getGroupCapacityBytes()));
        String minUtilizationText = NumberFormat.getPercentFormat().format(dataObject.getMinUtilization());
        String maxUtilizationText = NumberFormat.getPercentFormat().format(dataObject.getMaxUtilization());
        String zeroUtilizationText = NumberFormat.getPercentFormat().format(0.0);
        // Compares the formatted strings rather than the doubles, so anything that rounds to the
        // zero text counts as zero. For example, min 0.002 and max 0.004 both display as zero,
        // giving "0%".
        if (maxUtilizationText.equals(zeroUtilizationText)) {
            groupUtilization.setText("0%");
        } else if (minUtilizationText.equals(zeroUtilizationText)
          || maxUtilizationText.equals(zeroUtilizationText)) {
            // Reached when only the minimum rounds to zero. For example, min rounding to 0% and
            // max to 37% gives "< 37%".
            groupUtilization.setText("< " + maxUtilizationText);
        } else {
            // Equal rounded bounds collapse to one value, such as "40%". Otherwise the label shows
            // a dash range, such as "12%—40%".
            groupUtilization.setText((minUtilizationText.equals(maxUtilizationText))
                ? maxUtilizationText
                : (minUtilizationText + "—" + maxUtilizationText));
        }

        // plots
        PlotDataSet chartPlotDataSet = new PlotDataSet(MESSAGES.dataDistributionPlotTitle());
        PlotData capacityPlotData = new PlotData(MESSAGES.capacity().toLowerCase());
        PlotData usedPlotData = new PlotData(MESSAGES.used().toLowerCase());

        // Per-call accumulators. The ID lists stay null until a device of that mode appears, which
        // the later null-and-empty checks rely on.
        long unavailableBytes = 0;
        int onlineDevicesCount = 0;
        List<String> offlineDeviceIds = null;
        List<String> drainDeviceIds = null;
        List<String> regenerateDeviceIds = null;
        List<String> unformattedDeviceIds = null;

        int rotatingDisksCount = 0;
        int ssdCount = 0;

        // A null element list skips the loop. The plot then gets three empty series, the general
        // message reports 0 of 0, and every status cell is hidden.
        if (dataObject.getElements() != null) {
            for (DeviceTagGroupUnit.DeviceTagGroupElement deviceElement : dataObject.getElements()) {
              groupDeviceIds.add(deviceElement.getDeviceId());
                // A null status marks an unformatted device. Like OFFLINE, DRAIN and REGENERATE
                // devices, its capacity adds to unavailableBytes. Statuses not tested here are
                // neither counted as online nor as unavailable.
                if (deviceElement.getStatus() == null) {
                    if (unformattedDeviceIds == null) {
                        unformattedDeviceIds = new ArrayList<>();
                    }
                    unformattedDeviceIds.add(deviceElement.getDeviceId());
                    unavailableBytes += deviceElement.getCapacityBytes();
                } else if (deviceElement.getStatus() == DeviceDescriptor.DeviceStatus.ONLINE) {
                  onlineDevicesCount++;
                } else if (deviceElement.getStatus() == DeviceDescriptor.DeviceStatus.OFFLINE) {
                    if (offlineDeviceIds == null) {
                        offlineDeviceIds = new ArrayList<>();
                    }
                    offlineDeviceIds.add(deviceElement.getDeviceId());
                    unavailableBytes += deviceElement.getCapacityBytes();
                } else if (deviceElement.getStatus() == DeviceDescriptor.DeviceStatus.DRAIN) {
                  if (drainDeviceIds == null) {
                    drainDeviceIds = new ArrayList<>();
                  }
                  drainDeviceIds.add(deviceElement.getDeviceId());
                  unavailableBytes += deviceElement.getCapacityBytes();
                } else if (deviceElement.getStatus() == DeviceDescriptor.DeviceStatus.REGENERATE) {
                  if (regenerateDeviceIds == null) {
                    regenerateDeviceIds = new ArrayList<>();
                  }
                  regenerateDeviceIds.add(deviceElement.getDeviceId());
                  unavailableBytes += deviceElement.getCapacityBytes();
                }

                // Both SSD variants count as SSD. Any other hardware type is ignored for the
                // media-type summary.
                switch (deviceElement.getDeviceHardwareType()) {
                case ROTATING_DISK:
                    rotatingDisksCount++;
                    break;
                case SOLID_STATE_DISK:
                case SOLID_STATE_DISK_NVME:
                    ssdCount++;
                    break;
                default:
                    break;
                }

                String capacityStyle = APPStyle.getCss().line5();
                String usedStyle = APPStyle.getCss().line1();
                // A device flagged as unavailable draws both its capacity and used points in the
                // unavailable style. This is how magenta appears in the chart, since the third
                // series below carries no points.
                if (deviceElement.isUnavailableCapacity()) {
                    capacityStyle = usedStyle = APPStyle.getCss().line6();
                }
                capacityPlotData.addDataPoint(new DataPoint.Builder().y(deviceElement.getCapacityBytes())
                        .xLabel(deviceElement.getDeviceId())
                        .cssStyle(capacityStyle)
                        .build());
                // Empty devices plot zero used bytes, whatever getUsedBytes reports.
                usedPlotData.addDataPoint(new DataPoint.Builder()
                        .y(deviceElement.isEmpty() ? 0.0 : deviceElement.getUsedBytes())
                        .xLabel(deviceElement.getDeviceId())
                        .cssStyle(usedStyle)
                        .build());
            }
        }
        // Series order matches styleLine1, styleLine2 and styleLine3 in the plot setup, so
        // capacity is line5, used is line1, and the empty unavailable series is line6.
        chartPlotDataSet.addPlotData(MESSAGES.capacity(), capacityPlotData);
        chartPlotDataSet.addPlotData(MESSAGES.used(), usedPlotData);
        chartPlotDataSet.addPlotData(MESSAGES.unavailableCapacity(), new PlotData(MESSAGES.unavailableCapacity().toLowerCase()));
        usagePlot.setPlotData(chartPlotDataSet);

        // create y-axis labels with units
        SafeHtmlBuilder chartTableRightHeaderLabelBuilder = new SafeHtmlBuilder();
        // The plot hides its own y unit (hideUnitOfY), so the unit is shown here in the chart
        // table header. It is read after setPlotData so it reflects the new data's scale, and it
        // is escaped because it comes from the plot.
        chartTableRightHeaderLabelBuilder
                .appendHtmlConstant("<span style='font-weight: 600; font-size: 12px; line-height: 16px; color: "
                                + APPStyle.getCss().gray1() + "'>")
                .appendEscaped("(" + usagePlot.getYaxisUnit() + ")")
                .appendHtmlConstant("</span>");
        chartTable.setRightHeaderLabel(chartTableRightHeaderLabelBuilder.toSafeHtml());

        // general status row
        SafeHtmlBuilder generalHtmlBuilder = new SafeHtmlBuilder();
        // The total counts every element, whatever its status, so the "{1} devices" part includes
        // offline, draining, regenerating and unformatted devices.
        int numberAvailableDevices = dataObject.getElements() == null ? 0 : dataObject.getElements().size();
        generalHtmlBuilder.appendEscaped(MESSAGES.general(onlineDevicesCount, numberAvailableDevices));
        // The second sentence appears only when some capacity is unavailable. The mode list joins
        // OFFLINE, DRAIN and REGENERATE with commas, for example "OFFLINE, DRAIN". Unformatted
        // devices add bytes but no mode name, so with only unformatted devices the mode text is
        // empty.
        if (unavailableBytes > 0) {
            generalHtmlBuilder.appendHtmlConstant("<br>");
            StringBuilder devicesStatus = new StringBuilder();
            if (offlineDeviceIds != null && !offlineDeviceIds.isEmpty()) {
                devicesStatus.append(DeviceDescriptor.DeviceStatus.OFFLINE.name());
            }
            if (drainDeviceIds != null && !drainDeviceIds.isEmpty()) {
              devicesStatus.append((devicesStatus.length() == 0) ? DeviceDescriptor.DeviceStatus.DRAIN.name() : (", " + DeviceDescriptor.DeviceStatus.DRAIN));
            }
            if (regenerateDeviceIds != null && !regenerateDeviceIds.isEmpty()) {
              devicesStatus.append((devicesStatus.length() == 0) ? DeviceDescriptor.DeviceStatus.REGENERATE.name() : (", " + DeviceDescriptor.DeviceStatus.REGENERATE));
            }
            generalHtmlBuilder.appendEscaped(MESSAGES.unavailableCapacityMessage(NumberUnitFormatter.getDecimalBytesFormat().format(unavailableBytes),
                devicesStatus.toString()));
        }
        generalMessage.setHTML(generalHtmlBuilder.toSafeHtml());

        // Each status cell is shown only when its list has entries. Otherwise it is hidden and its
        // old anchors are cleared, so a device that changed mode does not linger from a previous
        // call.
        if (offlineDeviceIds != null
                && !offlineDeviceIds.isEmpty()) {
            offlineDevicesCell.setVisible(true);
            setAnchorLabelsForDeviceIds(offlineDevicesField, offlineDeviceIds);
        } else {
            offlineDevicesCell.setVisible(false);
            offlineDevicesField.clear();
        }

        if (drainDeviceIds != null
                && !drainDeviceIds.isEmpty()) {
            drainDevicesCell.setVisible(true);
            setAnchorLabelsForDeviceIds(drainDevicesField, drainDeviceIds);
        } else {
            drainDevicesCell.setVisible(false);
            drainDevicesField.clear();
        }

        if (regenerateDeviceIds != null
                && !regenerateDeviceIds.isEmpty()) {
            regenerateDevicesCell.setVisible(true);
            setAnchorLabelsForDeviceIds(regenerateDevicesField, regenerateDeviceIds);
        } else {
          regenerateDevicesCell.setVisible(false);
          regenerateDevicesField.clear();
        }

        if (unformattedDeviceIds != null
                && !unformattedDeviceIds.isEmpty()) {
            unformattedDevicesCell.setVisible(true);
            setAnchorLabelsForDeviceIds(unformattedDevicesField, unformattedDeviceIds);
        } else {
            unformattedDevicesCell.setVisible(false);
            unformattedDevicesField.clear();
        }

        // A group with no rotating or solid-state disks shows a dash, which keeps the plural
        // message from being used with two zero counts.
        if (rotatingDisksCount == 0 && ssdCount == 0) {
            devicesByMediaTypeLabel.setText("—");
        } else {
            devicesByMediaTypeLabel.setHTML(MESSAGES.devicesByMediaType(ssdCount, rotatingDisksCount));
        }

        // Re-applies the stored rules. This matters because setAnchorLabelsForPolicies rebuilds
        // the panel and rebinds click handlers each time.
        setAnchorLabelsForPolicies(policyRulesField, policyRules);
    }

    /**
     * Keeps the options box's expand button in step with the container state when expansion is
     * changed programmatically.
     */
    @Override
    public void setExpanded(boolean isExpanded) {
        super.setExpanded(isExpanded);
        optionsBox.setExpandButtonValue(isExpanded);
    }

    /**
     * Sorts the caller's list in place by name using alphanumeric order, then stores and renders
     * it at once. A null list is stored as is and renders as a dash.
     */
    public void setPolicyRules(List<PolicyRule> policyRules) {
        if (policyRules != null) {
            Collections.sort(policyRules, new Comparator<PolicyRule>() {
                @Override
                public int compare(PolicyRule pr1, PolicyRule pr2) {
                    return StringUtil.compareAlphanumeric(pr1.getName(), pr2.getName());
                }
            });
        }
        this.policyRules = policyRules;

        setAnchorLabelsForPolicies(policyRulesField, this.policyRules);
    }

    @Override
    protected Widget createOptionsBox() {
        optionsBox = new OptionsBox();
        optionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
        return optionsBox;
    }

    @Override
    protected Widget createEntryRow() {
        EntryRow.Builder builder = new EntryRow.Builder();

        // storage used bar
        usageBarWidget = new StatusBarWidget(200.0, 16.0);
        // The bar is 200 px wide. setStorageUsedBar scales its fractions by the same 200.0, so the
        // two values must change together.
        builder.addWidget(usageBarWidget, Integer.valueOf(200), 247, 16);
        // storage used value
        usedSpaceLabel = new Label();
        usedSpaceLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        builder.addLabel(usedSpaceLabel, 88, 16, 16);
        // storage capacity
        capacityLabel = new Label();
        capacityLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        builder.addLabel(capacityLabel, 106, 16, 16);
        // utilization range
        groupUtilization = new Label();
        builder.addLabel(groupUtilization, 87, 16, 4);

        return builder.build();
    }

    /**
     * Details layout: one table row holding two top-aligned columns, the chart on the left and the
     * status cells on the right.
     */
    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer detailsPanel = new DetailsContainer();
        FlexTableExtended horizontalContainer = new FlexTableExtended(0);
        detailsPanel.add(horizontalContainer);
        // row
        FlexTableExtended columnsRowPanel = new FlexTableExtended(0);
        horizontalContainer.setWidget(1,  0, columnsRowPanel);
        // column
        columnsRowPanel.setWidget(0,  0, createColumn1());
        columnsRowPanel.getCellFormatter().setVerticalAlignment(0, 0, HasAlignment.ALIGN_TOP);
        columnsRowPanel.setWidget(0, 1, createColumn2());
        columnsRowPanel.getCellFormatter().setVerticalAlignment(0, 1, HasAlignment.ALIGN_TOP);
        return detailsPanel;
    }

    private Widget createColumn1() {
        FlexTableExtended columnContainer = new FlexTableExtended(0);
        // metrics row
        int metricsRow = columnContainer.getRowCount();
        metricPanel = new VerticalPanel();
        metricPanel.getElement().getStyle().setMarginRight(32, Style.Unit.PX);
        metricPanel.getElement().getStyle().setPadding(16, Style.Unit.PX);
        metricPanel.getElement().getStyle().setPaddingTop(8, Style.Unit.PX);
        columnContainer.setWidget(metricsRow,  0, metricPanel);
        // chart table
        chartTable = createChartTable();
        metricPanel.add(chartTable);

        FlexTableExtended chartTableContent = new FlexTableExtended(0);
        // The x axis is ordinal because its values are device IDs. The three line styles must stay
        // aligned with the series order and per-point styles chosen in setData. Plot legends are
        // off because the footer legend bar below replaces them.
        usagePlot = new DeviceTagGroupUsagePlot(new PlotSetup.Builder(PlotSetup.ValueUnit.STORAGE_CAPACITY, 2)
                .zoomEnabled(true)
                .legendsEnabled(false)
                .hideUnitOfY(true)
                .hideUnitOfX(true)
                .multipleGraphDisplay(Plot.MultipleGraphDisplay.OVERLAID)
                .styleLine1(APPStyle.getCss().line5()) // default capacity
                .styleLine2(APPStyle.getCss().line1()) // default used
                .styleLine3(APPStyle.getCss().line6()) // unavailable capacity
                .xScaleType(Plot.ScaleType.ORDINAL)
                .yScaleType(Plot.ScaleType.LINEAR)
                .chartWidthPx(360)
                .chartHeightPx(210)
                .build());
        chartTableContent.setWidget(0,  0, usagePlot);
        // add x-axis label
        Label xAxisLabel = new Label(MESSAGES.xAxisTitle());
        xAxisLabel.addStyleName(APPStyle.getCss().label10_16_R_g());
        // Left padding places the axis title roughly under the plot area.
        xAxisLabel.getElement().getStyle().setPaddingLeft(173, Style.Unit.PX);
        chartTableContent.setWidget(1,  0, xAxisLabel);
        chartTable.setWidget(chartTableContent);
        // Footer legend colors stand for the plot line styles: gray for capacity, blue for used,
        // magenta for unavailable.
        chartTable.setFooter(new ChartTableLegendBar.Builder()
                .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.capacity()
                        .toLowerCase(), APPStyle.getCss().gray1()))
                .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.used()
                        .toLowerCase(), APPStyle.getCss().graphBlue1()))
                .addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.unavailableCapacity()
                        .toLowerCase(), APPStyle.getCss().graphMagenta()))
                .build());

        return columnContainer;
    }

    private Widget createColumn2() {
        FlexTableExtended columnContainer = new FlexTableExtended(0);
        columnContainer.getElement().getStyle().setPaddingTop(8, Style.Unit.PX);
        // Caps the column at the same width given to each DetailsCell.
        columnContainer.getElement().getStyle().setProperty("maxWidth", SECOND_COLUMN_WIDGET_WIDTH + "px");
        // row: policy rules
        columnContainer.getRowCount();
        // Created even when the policy row is not attached. setAnchorLabelsForPolicies writes to
        // it regardless of privileges, so it must never be null.
        policyRulesField = new FlowPanel();
        // The policy rules row is added only for users with full or read-only access to policy
        // rules. Rows after it take their index from getRowCount, so they shift up when it is
        // absent.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES
                , UserPrivileges.AccessType.FULL
                , UserPrivileges.AccessType.READONLY)) {
            columnContainer.setWidget(columnContainer.getRowCount() , 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.policyRulesLabel(), policyRulesField, SECOND_COLUMN_WIDGET_WIDTH));
        }
        // widget: general status message
        int generalMessageRow = columnContainer.getRowCount();
        generalMessage = new HTML();
        generalMessage.addStyleName(APPStyle.getCss().label12_16_M());
        generalMessage.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        generalMessage.getElement().getStyle().setPaddingBottom(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        generalMessage.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        columnContainer.setWidget(generalMessageRow, 0, generalMessage);
        // widget: offline devices
        int offlineDevicesRow = columnContainer.getRowCount();
        offlineDevicesField = new FlowPanel();
        offlineDevicesCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.offlineDivecesTitle(), offlineDevicesField, SECOND_COLUMN_WIDGET_WIDTH);
        // Status cells start hidden; setData shows the ones whose device list is non-empty.
        offlineDevicesCell.setVisible(false);
        columnContainer.setWidget(offlineDevicesRow, 0, offlineDevicesCell);
        // widget: draining devices
        int drainDevicesRow = columnContainer.getRowCount();
        drainDevicesField = new FlowPanel();
        drainDevicesCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.drainDivecesTitle(), drainDevicesField, SECOND_COLUMN_WIDGET_WIDTH);
        drainDevicesCell.setVisible(false);
        columnContainer.setWidget(drainDevicesRow, 0, drainDevicesCell);
        // widget: regenerate devices
        int regenerateDevicesRow = columnContainer.getRowCount();
        regenerateDevicesField = new FlowPanel();
        regenerateDevicesCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.regenerateDivecesTitle(), regenerateDevicesField, SECOND_COLUMN_WIDGET_WIDTH);
        regenerateDevicesCell.setVisible(false);
        columnContainer.setWidget(regenerateDevicesRow, 0, regenerateDevicesCell);
        // widget: unformatted devices
        int unformattedDevicesRow = columnContainer.getRowCount();
        unformattedDevicesField = new FlowPanel();
        unformattedDevicesCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.unformattedDivecesTitle(), unformattedDevicesField, SECOND_COLUMN_WIDGET_WIDTH);
        unformattedDevicesCell.setVisible(false);
        columnContainer.setWidget(unformattedDevicesRow, 0, unformattedDevicesCell);
        // widget: devices media type
        int mediaTypeRow = columnContainer.getRowCount();
        // An HTML widget, because the media-type message contains HTML entities.
        devicesByMediaTypeLabel = new HTML();
        columnContainer.setWidget(mediaTypeRow, 0,
                new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.devicesByMediaTypeTitle(), devicesByMediaTypeLabel, SECOND_COLUMN_WIDGET_WIDTH));

        return columnContainer;
    }

    /**
     * Computes two fractions of group capacity. The filler is current usage, and the progress is
     * usage plus current object loading; both are scaled to the 200 px bar. For example, usage 0.9
     * and loading 0.05 give a 180 px yellow filler and a 190 px progress bar.
     */
    private void setStorageUsedBar(final DeviceTagGroupUnit dataRow) {
        double fillerWidth = 0.0;
        double progressWidth = 0.0;
        // Zero capacity, or a group whose devices are all empty, leaves both fractions at 0. This
        // also avoids dividing by zero.
        if (dataRow.getGroupCapacityBytes() != 0L) {
            if (dataRow.hasNonEmptyDevice()) {
                fillerWidth = dataRow.getGroupUsage();
                progressWidth = ((double) dataRow.getCurrentObjectLoadingInBytes()) / ((double) dataRow.getGroupCapacityBytes());
            }
        }
        usageBarWidget.setFillerWidth(200.0d * fillerWidth);
        // set the right color for the status bar
        if (fillerWidth >= 0.95) {
            // Thresholds are fractions: 0.95 and above is red, 0.85 up to 0.95 is yellow, and
            // anything below uses the default color.
            usageBarWidget.setFillerColor(APPStyle.getCss().red());
        } else if (fillerWidth >= 0.85) {
            usageBarWidget.setFillerColor(APPStyle.getCss().yellow());
        } else {
            usageBarWidget.setFillerColorDefault();
        }
        usageBarWidget.setProgressFillerWidth(200.0d * (fillerWidth + progressWidth));
        // Only groups without any non-empty device show the fixed text "EMPTY". Otherwise the
        // usage fraction is shown as a percent.
        if (dataRow.hasNonEmptyDevice()) {
            usageBarWidget.setValueText(NumberFormat.getPercentFormat().format(fillerWidth));
        } else {
            usageBarWidget.setValueText("EMPTY");
        }
    }

    /**
     * Rebuilds the panel from scratch. It shows a dash for a null or empty list; otherwise it adds
     * one clickable anchor per rule in list order.
     */
    private void setAnchorLabelsForPolicies(final FlowPanel labelPanel, List<PolicyRule> policyRules) {
        labelPanel.clear();
        Label emptyTagsLabel = new Label("—");
        emptyTagsLabel.addStyleName(APPStyle.getCss().label12_16_M());

        if (policyRules == null || policyRules.isEmpty()) {
            labelPanel.add(emptyTagsLabel);
        } else {
            int itemCount = 0;
            for (final PolicyRule policyRule : policyRules) {
                itemCount++;
                // the anchor
                final Anchor anchorWidget = new Anchor(policyRule.getName() + ", ");
                anchorWidget.addStyleName(APPStyle.getCss().label12_16_M());
                anchorWidget.addStyleName(APPStyle.getCss().clickableLabel());
                // With rules "a" and "b", the anchors read "a, " and "b", so only the last one has
                // no trailing separator.
                if (itemCount == policyRules.size()) {
                    // the last entry gets no trailing separator
                    anchorWidget.setText(policyRule.getName());
                }
                labelPanel.add(anchorWidget);
                anchorWidget.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        // Navigation passes a name filter, "NAME:" followed by the rule name, so
                        // the policy view can select the rule by name.
                        goToTargetObservable
                        .notifyObservers(
                                new GoToTargetObserver.Target(GoToTargetObserver.TargetType.POLICY_RULE, PolicyFilter.Prefix.NAME.name() + ":" + policyRule.getName()));
                    }
                });
            }
        }
    }

    /**
     * Same layout as the policy anchors, but each click publishes a DEVICE target carrying the raw
     * device ID.
     */
    private void setAnchorLabelsForDeviceIds(final FlowPanel labelPanel, List<String> deviceIds) {
        labelPanel.clear();
        Label emptyTagsLabel = new Label("—");
        emptyTagsLabel.addStyleName(APPStyle.getCss().label12_16_M());

        if (deviceIds == null || deviceIds.isEmpty()) {
            labelPanel.add(emptyTagsLabel);
        } else {
            int itemCount = 0;
            for (final String deviceId : deviceIds) {
                itemCount++;
                // the anchor
                final Anchor anchorWidget = new Anchor(deviceId + ", ");
                anchorWidget.addStyleName(APPStyle.getCss().label12_16_M());
                anchorWidget.addStyleName(APPStyle.getCss().clickableLabel());
                if (itemCount == deviceIds.size()) {
                    // the last entry gets no trailing separator
                    anchorWidget.setText(deviceId);
                }
                labelPanel.add(anchorWidget);
                anchorWidget.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        goToTargetObservable.notifyObservers(
                                new GoToTargetObserver.Target(GoToTargetObserver.TargetType.DEVICE, deviceId));
                    }
                });
            }
        }
    }

    /**
     * Static because it uses only static messages and CSS. The title is the same string as the
     * plot data set's title.
     */
    private static DetailsTable createChartTable() {
        DetailsTable chartTable = new DetailsTable.Builder()
                .title(MESSAGES.dataDistributionPlotTitle())
                .hideHeaderLine(true)
                .build();
        chartTable.addStyleName(CSS.detailsTable());
        return chartTable;
    }

}
