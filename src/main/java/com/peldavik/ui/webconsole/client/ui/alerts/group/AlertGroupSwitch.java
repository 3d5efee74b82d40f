/*
 * List box with one entry per FiringRule.AlertGroupType, each stored under the constant's name so
 * the selected value maps straight back to the enum; STATUS is selected at construction.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.group;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

/**
 * List box for choosing how alerts are grouped.
 */
public class AlertGroupSwitch extends ListBoxExtended {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final FiringRule.AlertGroupType DEFAULT_GROUP = FiringRule.AlertGroupType.STATUS;

    public AlertGroupSwitch() {
        super();
        // Entries follow the enum's declaration order, and every constant needs a case in
        // convertToListText or this constructor throws.
        for(FiringRule.AlertGroupType groupType: FiringRule.AlertGroupType.values()) {
            addItem(convertToListText(groupType), groupType.name());
        }
        setSelectedValue(AlertGroupSwitch.DEFAULT_GROUP.name());
    }

    public boolean isGrouped(){
        // Only NONE counts as ungrouped, so STATUS and SUBJECT both return true.
        return !getSelectedValueAsString().equals(FiringRule.AlertGroupType.NONE.name());
    }

    public FiringRule.AlertGroupType getSelectedAlertGroupType(){
        // valueOf round-trips because each item's value was set to groupType.name(); it throws if
        // the selection holds any other string.
        return FiringRule.AlertGroupType.valueOf(getSelectedValueAsString());
    }

    private static String convertToListText(FiringRule.AlertGroupType groupType) {
        switch (groupType) {
            case NONE:
                return MESSAGES.ungroup();
            case STATUS:
                return MESSAGES.byStatus();
            case SUBJECT:
                return MESSAGES.bySubject();
        }
        // Reached only for a constant without a case above.
        throw new IllegalStateException("Unknown alert group: " + groupType);
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("ungroup")
        @Description("List item")
        String ungroup();

        @DefaultMessage("group by status")
        @Description("List item")
        String byStatus();

        @DefaultMessage("group by subject")
        @Description("List item")
        String bySubject();

    }
}
