/*
 * A list box for choosing how users are grouped. The constructor adds one item per UserGroupType,
 * with localized text as the label and the enum name as the value, and selects DIRECTORY.
 * getSelectedUserGroupType turns the selected value back into the enum with valueOf.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.group;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration.UserGroupType;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule.AlertGroupType;

public class UserGroupSwitch extends ListBoxExtended {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final UserGroupType DEFAULT_GROUP = UserGroupType.DIRECTORY;

    public UserGroupSwitch() {
        for(UserGroupType userGroupType : UserGroupType.values()) {
            String listItemValue = convertToListText(userGroupType);
            addItem(listItemValue, userGroupType.name());
        }

        setSelectedValue(DEFAULT_GROUP.name());
    }

    public UserGroupType getSelectedUserGroupType() {
        return UserGroupType.valueOf(getSelectedValueAsString());
    }

    public boolean isGrouped() {
        // Grouping counts as off only when the selected value string equals the name NONE, here
        // taken from AlertGroupType.
        return !getSelectedValueAsString().equals(AlertGroupType.NONE.name());
    }

    private static String convertToListText(UserGroupType userGroupType) {
        switch(userGroupType) {
            case DIRECTORY: return MESSAGES.byUserDirectory();
            case USER_TYPE: return MESSAGES.byUserType();
            case NONE: return MESSAGES.ungroup();
            // Reached only if UserGroupType has a constant not handled above; the constructor
            // would then throw while building the list.
            default: throw new IllegalStateException("Unknown user group: " + userGroupType);
        }
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("ungroup")
        @Description("List item")
        String ungroup();

        @DefaultMessage("group by user source directory")
        @Description("List item")
        String byUserDirectory();

        @DefaultMessage("group by user type")
        @Description("List item")
        String byUserType();
    }
}
