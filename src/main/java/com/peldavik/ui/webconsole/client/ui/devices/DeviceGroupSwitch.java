/*
 * Drop-down for choosing how the device list is grouped, holding one entry per DeviceGroupType
 * with a localized label as text and the constant's name as value. It starts on STATUS, turns the
 * selected value back into a DeviceGroupType and reports whether the choice groups at all.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;

public class DeviceGroupSwitch extends ListBoxExtended {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final DeviceGroupType DEFAULT_GROUP = DeviceGroupType.STATUS;

    public DeviceGroupSwitch() {
        super();

        // Values are enum names so getSelectedDeviceGroupType can rebuild the constant with
        // valueOf; a group type without a label in convertToListText makes this constructor throw.
        for (DeviceGroupType groupType : DeviceGroupType.values()) {
            addItem(convertToListText(groupType), groupType.name());
        }
        setSelectedValue(DEFAULT_GROUP.name());
    }

    public boolean isGrouped() {
        // Both NONE variants count as ungrouped; every other group type returns true.
        return !getSelectedValueAsString().equals(DeviceGroupType.NONE.name()) && !getSelectedValueAsString().equals(DeviceGroupType.NONE_HIDE_DECOMMISSIONED.name());
    }

    public DeviceGroupType getSelectedDeviceGroupType() {
        // valueOf throws IllegalArgumentException for a value that is not a constant name; the
        // constructor only adds constant names.
        return DeviceGroupType.valueOf(getSelectedValueAsString());
    }

    private static String convertToListText(DeviceGroupType groupType) {
        switch (groupType) {
            case NONE:
                return MESSAGES.ungroup();
            case NONE_HIDE_DECOMMISSIONED:
                return MESSAGES.ungroupHideDecommissioned();
            case SERVER:
                return MESSAGES.byServer();
            case STATUS:
                return MESSAGES.byStatus();
            case TAG_GROUP:
                return MESSAGES.byTagGroup();
            case MEDIA_TYPE_NO_DECOMMISSIONED:
                return MESSAGES.byMediaType();
            default:
                throw new IllegalStateException("Unknown device group: " + groupType);
        }
    }

    /**
     * Labels for the list; MEDIA_TYPE_NO_DECOMMISSIONED uses byMediaType and TAG_GROUP uses
     * byTagGroup, whose text speaks of placement policy.
     */
    public interface WidgetMessages extends Messages {
        @Description("List item")
        @DefaultMessage("ungrouped")
        String ungroup();
        @Description("List item")
        @DefaultMessage("ungrouped (hide decommissioned)")
        String ungroupHideDecommissioned();
        @Description("List item")
        @DefaultMessage("group by server")
        String byServer();
        @Description("List item")
        @DefaultMessage("group by status")
        String byStatus();
        @Description("List item")
        @DefaultMessage("group by media type (hide decommissioned)")
        String byMediaType();
        @Description("List item")
        @DefaultMessage("group by placement policy")
        String byTagGroup();
    }
}
