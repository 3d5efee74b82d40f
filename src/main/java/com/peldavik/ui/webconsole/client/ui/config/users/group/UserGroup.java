/*
 * Operations a user list group offers: loading and updating users, expanding details for chosen
 * user ids, sizing the group panel, and setting the group's and each user's selection state.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.group;

import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.util.Collection;
import java.util.Set;

public interface UserGroup {

    void setData(UserConfiguration user);
    void setDetails(Set<String> userIds);
    // returns true if the group panel shows at least one entry, otherwise false
    boolean setGroupPanelExpanded(Integer numberOfEntriesToShow);
    void setGroupSelected(CheckboxState state);
    void setItemSelected(String userId, boolean isSelected);

    void addUser(UserConfiguration user);

    String getGroupId();
    Collection<UserConfiguration> getUsers();
}
