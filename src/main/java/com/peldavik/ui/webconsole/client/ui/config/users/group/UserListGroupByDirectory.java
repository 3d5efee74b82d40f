/*
 * A user list group whose header row names the user source directory and shows a user count.
 * Because the constructor uses groupNameLabel right after super, createGroupRow must already have
 * run during base construction, building both labels. The constructor then fills in the title from
 * the account type, and each setData call refreshes the count. A click on the group panel fires
 * the options box's expand button, so it follows the same expand logic as the button.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow.Builder;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration.AccountType;

public class UserListGroupByDirectory extends UserListGroup {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Both labels are assigned in createGroupRow during base construction. They must not get field
     * initializers, which would run afterwards and reset them to null.
     */
    private Label groupNameLabel;
    private Label groupSummaryLabel;

    public UserListGroupByDirectory(String groupId,
                                    AccountType accountType,
                                    Integer defaultNumberOfEntriesToShowForGroup,
                                    TenantResolver tenantResolver,
                                    UserDirectoryResolver directoryResolver,
                                    UserPrivileges userPrivileges) {
        super(groupId,
              defaultNumberOfEntriesToShowForGroup,
              tenantResolver,
              directoryResolver,
              userPrivileges);

        groupNameLabel.setText(generateTitle(accountType));
    }

    @Override
    public void setData(UserConfiguration user) {
        super.setData(user);
        // The count covers all stored users, not only rendered rows, and it is refreshed even when
        // super.setData ignored the user.
        groupSummaryLabel.setText(MESSAGES.count(getUsers().size()));
    }

    @Override
    protected Widget createGroupRow() {
        Builder groupRowBuilder = new Builder();
        this.addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void avoid) {
                // Depends on optionsBox existing when a click arrives, since it is created
                // separately in createOptionsBox.
                optionsBox.fireClickExpandButton();
            }
        });

        groupNameLabel = new Label();
        groupRowBuilder.addHeaderLabel(groupNameLabel, 316, 0, 16);

        groupSummaryLabel = new Label();
        groupRowBuilder.addDataContextLabel(groupSummaryLabel, 316, 0, 16);

        return groupRowBuilder.build();
    }

    private String generateTitle(AccountType accountType) {
        switch (accountType) {
            case BUILT_IN: return MESSAGES.internalDb();
            case KEYSTONE: return MESSAGES.keystone();
            case LDAP: return MESSAGES.ldap();
            case OIDC: return MESSAGES.oidc();
            case MULTIPLE_DIRECTORIES: return MESSAGES.sources();
            // Thrown for any account type that has no title, which makes construction fail.
            default: throw new IllegalStateException("Unknown directory type: " + accountType);
        }
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Built-in user database")
        String internalDb();

        @DefaultMessage("LDAP")
        String ldap();

        @DefaultMessage("OpenID connect service")
        String oidc();

        @DefaultMessage("Keystone")
        String keystone();

        @DefaultMessage("Users with multiple user source directories")
        String sources();

        @DefaultMessage("Users: {0}")
        String count(int userCount);
    }
}
