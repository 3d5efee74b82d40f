/*
 * A list box that offers each ServiceGroupType as an item, labelled with a localised message and
 * keyed by the enum constant's name. It starts with SERVER selected. The selected value is read
 * back with valueOf, so each item value must equal its constant's name. isGrouped treats every
 * choice except NONE as grouped.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

/**
 * Menu to switch between group types
 */
public class ServiceGroupSwitch extends ListBoxExtended {
    /**
     * GWT Messages interface; the DefaultMessage texts are used when no translation is provided.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("ungrouped")
        @Description("List item")
        String ungroup();

        @DefaultMessage("group by server")
        @Description("List item")
        String groupByServer();

        @DefaultMessage("group by service type")
        @Description("List item")
        String groupByServiceType();

        @DefaultMessage("group by failure domain")
        @Description("List item")
        String groupByFailureDomain();
    }
    /**
     * GWT.create generates the Messages implementation at compile time.
     */
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private final static ServiceDescriptor.ServiceGroupType DEFAULT_GROUP = ServiceDescriptor.ServiceGroupType.SERVER;

    public ServiceGroupSwitch() {
        for (ServiceDescriptor.ServiceGroupType groupType : ServiceDescriptor.ServiceGroupType.values()) {
            // The item value is name(), which is what getSelectedServiceGroupType later passes to
            // valueOf.
            addItem(convertToListText(groupType), groupType.name());
        }
        setSelectedValue(DEFAULT_GROUP.name());
    }

    public boolean isGrouped() {
        return !getSelectedValueAsString().equals(ServiceDescriptor.ServiceGroupType.NONE.name());
    }

    public ServiceDescriptor.ServiceGroupType getSelectedServiceGroupType() {
        // valueOf throws IllegalArgumentException if the selected value is not a constant name.
        return ServiceDescriptor.ServiceGroupType.valueOf(getSelectedValueAsString());
    }

    private static String convertToListText(ServiceDescriptor.ServiceGroupType groupType) {
        // Needs a case for every constant, because the constructor labels all values. A constant
        // without a case makes the constructor throw.
        switch (groupType) {
            case NONE:
                return MESSAGES.ungroup();
            case SERVER:
                return MESSAGES.groupByServer();
            case SERVICE_TYPE:
                return MESSAGES.groupByServiceType();
            case FAILURE_DOMAIN:
                return MESSAGES.groupByFailureDomain();
            default:
                throw new IllegalStateException("Unknown service group: " + groupType);
        }
    }
}
