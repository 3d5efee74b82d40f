/*
 * Renders a GroupSummary as a single EntryRow inside a FlowPanel. setSummary chooses the sections
 * and their order from the group type given at construction. Each add method reads the summary's
 * counters and adds nothing when its values are zero. Warnings go into a FlexTableExtended grid,
 * states, usage and utilization become decorated HTML labels, and device types and hardware types
 * become icons set up by DeviceUtil. Rendering is skipped when the expanded flag matches the
 * previous call.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.DeviceUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import java.util.List;

/**
 * Displays the summary row of device groups.
 */
public class GroupSummaryWidget extends Composite {
    /* Messages */
    public interface WidgetMessages extends Messages {
        /**
         * Counts are passed in as strings already formatted by the caller, not as numbers.
         */
        @DefaultMessage("Online: {0}")
        String online(String numberOfOnlineDevices);

        @DefaultMessage("Offline:")
        String offline();

        @DefaultMessage("Defective:")
        String defective();

        @DefaultMessage("Unavailable: {0}")
        String unavailable(String numberOfUnavailableDevices);

        @DefaultMessage("Usage: {0}")
        String usage(String tenantUsage);

        @DefaultMessage("Utilization: {0}")
        String utilization(String utilization);

        @DefaultMessage("({0} are full)")
        String areFull(String numberOfNotUsable);

        @DefaultMessage("Unformatted: {0}")
        String unformatted(String number);

        @DefaultMessage("Errors:")
        String errors();

        @DefaultMessage("CRC")
        String crc();

        @DefaultMessage("IO")
        String io();

        @DefaultMessage("SMART")
        String smart();

        @DefaultMessage("Lifetime: < 20%")
        String lifetime();

        @DefaultMessage("Maintenance: {0}")
        String maintenance(String numberOfMaintenance);
    }

    /**
     * GWT.create builds the Messages implementation from the DefaultMessage annotations.
     */
    private static final WidgetMessages MESSAGES = GWT.create(
            WidgetMessages.class);

    /**
     * A nullable Boolean, so it stays null until the first setSummary call and that first call
     * always renders.
     */
    private Boolean isGroupExpanded;

    /**
     * Padding of each device state label
     */
    private static final int PADDING = 16;

    private FlowPanel container;
    private DeviceDescriptor.DeviceGroupType groupType;
    private int rowHeight;

    public GroupSummaryWidget(DeviceDescriptor.DeviceGroupType groupType,
            int rowHeight) {
        this.groupType = groupType;
        this.rowHeight = rowHeight;

        container = new FlowPanel();

        initWidget(container);
    }

    /**
     * Updates the summary row with the new summary object.
     *
     * @param groupSummary
     *         The summary object
     */
    public void setSummary(GroupSummary groupSummary, boolean isGroupExpanded) {
        // Only the expanded flag decides whether to re-render. A call with a different summary but
        // the same flag returns without redrawing.
        if (this.isGroupExpanded != null
                && this.isGroupExpanded == isGroupExpanded) {
            // Do not render it again
            return;
        }
        // The flag is stored before the null check, so a null summary still clears the row and
        // records the new flag.
        this.isGroupExpanded = isGroupExpanded;

        // Clear old summary content
        container.clear();

        if (groupSummary == null) {
            // No summary available
            return;
        }

        // Add summary content
        EntryRow.Builder rowBuilder = new EntryRow.Builder();
        rowBuilder.setRowHeight(rowHeight);

        // Only SERVER adds device type icons, and only STATUS and TAG_GROUP add hardware types.
        // TAG_GROUP alone puts usage first, passes true so usage shows even at 0, and drops
        // utilization while the group is expanded.
        switch (groupType) {
        case MEDIA_TYPE_NO_DECOMMISSIONED : {
            addWarningParametersToRow(rowBuilder, groupSummary);
            addStatesToRow(rowBuilder, groupSummary);
            addUsageToRow(rowBuilder, groupSummary, false);
            addUnformatedCounterToRow(rowBuilder, groupSummary);
            addUtilizationToRow(rowBuilder, groupSummary);
            break;
        }
        case SERVER : {
            addDeviceTypesToRow(rowBuilder, groupSummary);
            addWarningParametersToRow(rowBuilder, groupSummary);
            addStatesToRow(rowBuilder, groupSummary);
            addUsageToRow(rowBuilder, groupSummary, false);
            addUnformatedCounterToRow(rowBuilder, groupSummary);
            addUtilizationToRow(rowBuilder, groupSummary);
            break;
        }
        case STATUS : {
            addHardwareTypesToRow(rowBuilder, groupSummary);
            addWarningParametersToRow(rowBuilder, groupSummary);
            addStatesToRow(rowBuilder, groupSummary);
            addUsageToRow(rowBuilder, groupSummary, false);
            addUnformatedCounterToRow(rowBuilder, groupSummary);
            addUtilizationToRow(rowBuilder, groupSummary);
            break;
        }
        case TAG_GROUP : {
            addUsageToRow(rowBuilder, groupSummary, true);
            addHardwareTypesToRow(rowBuilder, groupSummary);
            addWarningParametersToRow(rowBuilder, groupSummary);
            addStatesToRow(rowBuilder, groupSummary);
            addUnformatedCounterToRow(rowBuilder, groupSummary);
            if (!isGroupExpanded) {
                addUtilizationToRow(rowBuilder, groupSummary);
            }
            break;
        }
        case NONE :
        case NONE_HIDE_DECOMMISSIONED :
            addWarningParametersToRow(rowBuilder, groupSummary);
            addStatesToRow(rowBuilder, groupSummary);
            addUsageToRow(rowBuilder, groupSummary, false);
            addUnformatedCounterToRow(rowBuilder, groupSummary);
            addUtilizationToRow(rowBuilder, groupSummary);
            break;
        default :
            throw new IllegalStateException(
                    "Unsupported device group type: " + groupType);
        }

        // Add row to container
        container.add(rowBuilder.build());
    }

    /**
     * Adds the warning related parameters to the row builder.
     */
    private void addWarningParametersToRow(EntryRow.Builder rowBuilder,
            GroupSummary groupSummary) {
        // If none of the parameters has a value > 0 the row is empty
        if (groupSummary.getOfflineCounter() == 0
                && groupSummary.getDefectiveCounter() == 0
                && groupSummary.getCrcErrorCounter() == 0
                && groupSummary.getIoErrorCounter() == 0
                && groupSummary.getSmartErrorCounter() == 0
                && groupSummary.getLifetimeExpiresCounter() == 0) {
            return;
        }

        // The warnings are displayed in a grid layout
        FlexTableExtended warningContainer = new FlexTableExtended(0);
        warningContainer.addStyleName(APPStyle.getCss().groupRowSummaryWarningGrid());
        rowBuilder.addWidget(warningContainer, null, 0, PADDING);

        // Add each warning parameter item to the grid layout
        int column = 0;
        if (groupSummary.getOfflineCounter() != 0) {
            Label offlineTitle = new Label(MESSAGES.offline());
            warningContainer.setWidget(0, column, offlineTitle);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabel());

            // After a widget is set at a column, the row's cell count is that column plus 1, so
            // the value goes into the next cell. For example, title at 0 puts the value at 1.
            column = warningContainer.getCellCount(0);
            Label offlineValue = new Label(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                    .format(groupSummary.getOfflineCounter()));
            warningContainer.setWidget(0, column, offlineValue);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabelValue());
        }

        if (groupSummary.getDefectiveCounter() != 0) {
            // Offset is utilized if there are labels before the current column
            column = column != 0 ? column + 3 : column;
            // The offset leaves two empty cells between sections. With offline present, its value
            // sits at 1, so the defective title goes to 4 and its value to 5. Errors would then
            // start at 8 and lifetime at 12.
            Label defectiveTitle = new Label(MESSAGES.defective());
            warningContainer.setWidget(0, column, defectiveTitle);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabel());

            column = warningContainer.getCellCount(0);
            Label defectiveValue = new Label(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                    .format(groupSummary.getDefectiveCounter()));
            warningContainer.setWidget(0, column, defectiveValue);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabelValue());
        }

        // The error names are joined, so CRC and SMART errors with no IO error show "CRC, SMART".
        if (groupSummary.getCrcErrorCounter() != 0
                || groupSummary.getIoErrorCounter() != 0
                || groupSummary.getSmartErrorCounter() != 0) {
            List<String> errors = Lists.newArrayList();
            if (groupSummary.getCrcErrorCounter() > 0) {
                errors.add(MESSAGES.crc());
            }
            if (groupSummary.getIoErrorCounter() > 0) {
                errors.add(MESSAGES.io());
            }
            if (groupSummary.getSmartErrorCounter() > 0) {
                errors.add(MESSAGES.smart());
            }

            // Offset is utilized if there are labels before the current column
            column = column != 0 ? column + 3 : column;
            Label errorsTitle = new Label(MESSAGES.errors());
            warningContainer.setWidget(0, column, errorsTitle);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabel());

            column = warningContainer.getCellCount(0);
            Label errorsValue = new Label(Joiner.on(", ").join(errors));
            warningContainer.setWidget(0, column, errorsValue);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabelValue());
        }

        // This section shows only the title, with no count value. Note that it uses the same
        // column offset as the others.
        if (groupSummary.getLifetimeExpiresCounter() > 0) {
            // Offset is utilized if there are labels before the current column
            column = column != 0 ? column + 3 : column;
            Label lifetimeTitle = new Label(MESSAGES.lifetime());
            warningContainer.setWidget(0, column, lifetimeTitle);
            warningContainer.getCellFormatter().addStyleName(0, column,
                    APPStyle.getCss().groupRowSummaryWarningLabel());
        }
    }

    /**
     * Adds the state related parameters to the row builder. ({@code online,
     * maintenance and unavailable})
     */
    private void addStatesToRow(EntryRow.Builder rowBuilder,
            GroupSummary groupSummary) {
        // Offline is not shown here, because it appears in the warning grid.
        if (groupSummary.getOnlineCounter() != 0) {
            HTML stateItem = new HTML(MESSAGES
                    .online(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                            .format(groupSummary.getOnlineCounter())));
            EntryRow.decorateLabelAsGroupContext(stateItem);
            rowBuilder.addWidget(stateItem, null, 0, PADDING);
        }

        if (groupSummary.getUnavailableCounter() != 0) {
            HTML stateItem = new HTML(MESSAGES
                    .unavailable(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                            .format(groupSummary
                                    .getUnavailableCounter())));
            EntryRow.decorateLabelAsGroupContext(stateItem);
            rowBuilder.addWidget(stateItem, null, 0, PADDING);
        }

        if (groupSummary.getMaintenanceCounter() != 0) {
            HTML stateItem = new HTML(MESSAGES
                    .maintenance(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                            .format(groupSummary
                                    .getMaintenanceCounter())));
            EntryRow.decorateLabelAsGroupContext(stateItem);
            rowBuilder.addWidget(stateItem, null, 0, PADDING);
        }
    }

    /**
     * Adds the usage parameter to the row builder.
     */
    private void addUsageToRow(EntryRow.Builder rowBuilder,
            GroupSummary groupSummary, boolean isTagGroup) {
        // Outside tag groups, the usage section is added only when maxUsage is above 0.
        if (!isTagGroup && groupSummary.getMaxUsage() == 0) {
            // Outside of tag groups the usage is only displayed if higher than 0
            return;
        }

        String used = "\u2014";
        // Convert to string values calculate final string
        String minUsage =
                NumberFormat.getPercentFormat()
                        .format(groupSummary.getMinUsage());
        String maxUsage =
                NumberFormat.getPercentFormat()
                        .format(groupSummary.getMaxUsage());
        // Values are compared as formatted strings. Two values that format to the same percentage
        // therefore show as a single value, and a min that formats like 0 counts as zero.
        String zeroUsage = NumberFormat.getPercentFormat().format(0);

        // This branch is only reachable for tag groups, because other groups returned earlier.
        if (groupSummary.getMaxUsage() == 0) {
            // All devices have 0 % usage
            used = "0%";
        } else {
            // Displays one single value e.g. 22% or a range for different usages
            used = minUsage.equals(maxUsage) ? maxUsage : minUsage + "\u2014" + maxUsage;
            // Outside tag groups, a min that formats as zero is shown as "< max" instead of a
            // range, for example "< 40%".
            if (!isTagGroup && minUsage.equals(zeroUsage)) {
                // Display used as < x%
                used = "< " + maxUsage;
            }
        }

        // Add not usable devices
        if (groupSummary.getFullDeviceCounter() != 0) {
            // The message is appended with no space, so 40% with 2 full devices reads "40%(2 are
            // full)".
            used = used.concat(MESSAGES.areFull(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                    .format(groupSummary.getFullDeviceCounter())));
        }

        HTML usageItem = new HTML(MESSAGES.usage(used));
        EntryRow.decorateLabelAsGroupContext(usageItem);
        rowBuilder.addWidget(usageItem, null, 0, PADDING);
    }

    /**
     * Adds the unformatted parameter to the row builder.
     */
    private void addUnformatedCounterToRow(EntryRow.Builder rowBuilder,
            GroupSummary groupSummary) {
        if (groupSummary.getUnformattedDeviceCounter() == 0) {
            return;
        }

        HTML unformattedItem = new HTML(MESSAGES
                .unformatted(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                        .format(groupSummary
                                .getUnformattedDeviceCounter())));
        EntryRow.decorateLabelAsGroupContext(unformattedItem);
        rowBuilder.addWidget(unformattedItem, null, 0, PADDING);
    }

    /**
     * Adds the utilization parameter to the row builder.
     */
    private void addUtilizationToRow(EntryRow.Builder rowBuilder,
            GroupSummary groupSummary) {
        // Both values are zero only when no data device had non-zero utilization, and then the
        // section is left out.
        if (groupSummary.getMinUtilization() == 0 && groupSummary.getMaxUtilization() == 0) {
            return;
        }
        String used = "\u2014";
        // Convert to string values calculate final string
        String minUsage =
                NumberFormat.getPercentFormat()
                        .format(groupSummary.getMinUtilization());
        String maxUsage =
                NumberFormat.getPercentFormat()
                        .format(groupSummary.getMaxUtilization());
        String zeroUsage = NumberFormat.getPercentFormat().format(0);

        // When min formats as zero, the text is "≤ max". When only max formats as zero, the
        // em-dash placeholder stays.
        if (minUsage.equals(zeroUsage) || maxUsage.equals(zeroUsage)) {
            if (minUsage.equals(zeroUsage)) {
                used = "≤ " + maxUsage;
            }
        } else if (minUsage.equals(maxUsage)) {
            used = maxUsage;
        } else  {
            used = minUsage + "\u2014" + maxUsage;
        }

        HTML usageItem = new HTML(MESSAGES.utilization(used));
        EntryRow.decorateLabelAsGroupContext(usageItem);
        rowBuilder.addWidget(usageItem, null, 0, PADDING);
    }

    /**
     * Add the device types to the row builder.
     */
    private void addDeviceTypesToRow(EntryRow.Builder rowBuilder, GroupSummary groupSummary) {
        // The icon table is wrapped in a SimplePanel, which is added to the row with a width
        // argument of 70.
        SimplePanel panelWithoutConstraint = new SimplePanel();
        FlexTableExtended deviceTypeTable = new FlexTableExtended(0);
        panelWithoutConstraint.add(deviceTypeTable);
        deviceTypeTable.setCellPaddingRightPx(2);

        // Panel with a min width for better readability
        rowBuilder.addWidget(panelWithoutConstraint, 70, 0, PADDING);

        // The column only advances for types that are present, so icons pack to the left in the
        // order data, metadata, directory.
        int currentColumn = 0;
        if (groupSummary.getDataType() != null) {
            SimplePanel dataType = new SimplePanel();
            deviceTypeTable.setWidget(0, currentColumn, dataType);

            DeviceUtil.setupDeviceTypeIcon(dataType, DeviceContent.ContentType.DATA_DEVICE,
                    false, groupSummary.getDataType().isRegistered(), groupSummary
                            .getDataType().isAvailable(), groupSummary
                            .getDataType().isHasCounter());

            currentColumn++;
        }

        if (groupSummary.getMetadataType() != null) {
            SimplePanel metadataType = new SimplePanel();
            deviceTypeTable.setWidget(0, currentColumn, metadataType);

            DeviceUtil.setupDeviceTypeIcon(metadataType,
                    DeviceContent.ContentType.METADATA_DEVICE,
                    false, groupSummary.getMetadataType()
                            .isRegistered(), groupSummary.getMetadataType()
                            .isAvailable(), groupSummary.getMetadataType()
                            .isHasCounter());

            currentColumn++;
        }
        if (groupSummary.getDirectoryType() != null) {
            SimplePanel directoryType = new SimplePanel();
            deviceTypeTable.setWidget(0, currentColumn, directoryType);

            // Only the directory icon is passed the isPrimary flag. The data and metadata icons
            // always get false.
            DeviceUtil.setupDeviceTypeIcon(directoryType, DeviceContent.ContentType.DIR_DEVICE,
                    groupSummary.getDirectoryType().isPrimary(), groupSummary
                            .getDirectoryType().isRegistered(), groupSummary
                            .getDirectoryType().isAvailable(), groupSummary
                            .getDirectoryType().isHasCounter());
        }
    }

    /**
     * Add the hardware types of the devices to the row builder.
     */
    private void addHardwareTypesToRow(EntryRow.Builder rowBuilder, GroupSummary groupSummary) {
        // Types appear in a fixed order, rotating, SSD, NVMe, shingled, and a type with zero count
        // is skipped.
        if (groupSummary.getRotatingDiskCounter() != 0) {
            addHardwareType(rowBuilder, DeviceDescriptor
                    .DeviceHardwareType.ROTATING_DISK, groupSummary.getRotatingDiskCounter());
        }
        if (groupSummary.getSsdCounter() != 0) {
            addHardwareType(rowBuilder, DeviceDescriptor
                    .DeviceHardwareType.SOLID_STATE_DISK, groupSummary.getSsdCounter());
        }
        if (groupSummary.getNvmeCounter() != 0) {
            addHardwareType(rowBuilder, DeviceDescriptor
                    .DeviceHardwareType.SOLID_STATE_DISK_NVME, groupSummary.getNvmeCounter());
        }
        if (groupSummary.getShingledDiskCounter() != 0) {
            addHardwareType(rowBuilder, DeviceDescriptor
                    .DeviceHardwareType.SHINGLED_DISK, groupSummary.getShingledDiskCounter());
        }
    }

    /**
     * Add hardware type and counter to row builder.
     */
    private static void addHardwareType(EntryRow.Builder rowBuilder, DeviceDescriptor
            .DeviceHardwareType type, int count) {
        // Each hardware type adds two row items, an icon followed by its count.
        HTML typeItem = new HTML();
        EntryRow.decorateLabelAsGroupContext(typeItem);
        DeviceUtil.setupDeviceHardwareTypeIcon(typeItem, type);
        // The font size is set inline after the icon setup.
        typeItem.getElement().getStyle().setFontSize(13, Style.Unit.PX);
        rowBuilder.addHtml(typeItem, null, 0, 0);

        // The count uses String.valueOf, unlike the other counts in this widget, which go through
        // DECIMAL_SEPARATOR_NUMBER_FORMAT.
        Label typeCounter = new Label(String.valueOf(count));
        EntryRow.decorateLabelAsGroupContext(typeCounter);
        rowBuilder.addLabel(typeCounter, null, 4, PADDING);
    }
}
