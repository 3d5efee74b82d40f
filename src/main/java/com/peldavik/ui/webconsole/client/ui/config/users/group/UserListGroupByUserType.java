/*
 * Shows one collapsible group of the user list for a single user type, with a localized title for
 * that type and a count of its users. The group row's labels are built in createGroupRow. The
 * constructor sets the title on one of them right after the superclass constructor returns, so it
 * depends on that row already being built by then. Each setData call lets the superclass take the
 * new configuration first and then rewrites the count.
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
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration.UserType;

public class UserListGroupByUserType extends UserListGroup {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Superusers")
    String superUsers();
    @DefaultMessage("File system administrators")
    String filesystemUsers();
    @DefaultMessage("Hardware operators")
    String hardwareOperators();
    @DefaultMessage("Tenant administrators")
    String tenantAdmins();
    @DefaultMessage("Unprivileged users")
    String unprivilegedUser();
    /**
     * The argument fills {0}, so count(3) yields "Users: 3" by default.
     */
    @DefaultMessage("Users: {0}")
    String count(int x);
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Has no initializer, so a value assigned while the superclass constructor runs is kept rather
   * than reset to null.
   */
  private Label groupNameLabel;
  private Label groupSummaryLabel;

  public UserListGroupByUserType(
      String timeZoneID,
      UserType userType,
      Integer index,
      TenantResolver tenantResolver,
      UserDirectoryResolver userDirectoryResolver,
      UserPrivileges userPrivileges) {
    super(timeZoneID, index, tenantResolver, userDirectoryResolver, userPrivileges);
    groupNameLabel.setText(generateTitle(userType));
  }

  @Override
  public void setData(UserConfiguration data) {
    super.setData(data);
    // The count is read after super.setData so that getUsers is asked once the superclass has the
    // new configuration.
    this.groupSummaryLabel.setText(MESSAGES.count(getUsers().size()));
  }

  @Override
  protected Widget createGroupRow() {
    GroupRow.Builder builder = new GroupRow.Builder();

    // A click anywhere on the group panel toggles expansion by simulating a click on the inherited
    // options box's expand button.
    addGroupPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void object) {
        // expand / collapse group
        optionsBox.fireClickExpandButton();
      }
    });

    groupNameLabel = new Label();
    builder.addHeaderLabel(groupNameLabel, 316, 0, 16);
    groupSummaryLabel = new Label();
    builder.addDataContextLabel(groupSummaryLabel, 316, 0, 16);
    return builder.build();
  }

  /**
   * Maps every UserType constant to its localized heading. A constant without a case here throws
   * IllegalStateException, and a null type fails at the switch with NullPointerException.
   */
  private String generateTitle(UserType userType) {
    switch (userType) {
    case SUPER_USER:
      return MESSAGES.superUsers();
    case FILESYSTEM_ADMIN:
      return MESSAGES.filesystemUsers();
    case HARDWARE_OPERATOR:
      return MESSAGES.hardwareOperators();
    case TENANT_ADMIN:
      return MESSAGES.tenantAdmins();
    case UNPRIVILEGED_USER:
      return MESSAGES.unprivilegedUser();
    default:
      throw new IllegalStateException("Unknown user type: " + userType.name());
    }
  }

}
