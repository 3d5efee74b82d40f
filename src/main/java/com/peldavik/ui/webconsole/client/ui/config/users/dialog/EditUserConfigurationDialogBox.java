/*
 * Builds its fields according to the operation type given to the constructor. NEW gets a user-name
 * field, every operation except EDIT gets the two password fields, and every operation except
 * SET_BUILT_IN_USER_PASSWORD gets the e-mail, role, tenant and group entries. Fields that are not
 * built stay null, and validate tests for null to decide which checks apply. On save,
 * processYesClick validates, builds the SetUserParameters for the operation, notifies the update
 * observers and hides the dialog. If validation fails, the dialog instead shows the error text and
 * stays open.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionKeys.OperationTypeUserConfig;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserMetadata;
import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Creates a user (NEW), edits a user's e-mail, role, tenants and groups (EDIT) or sets the
 * password of a built-in user (SET_BUILT_IN_USER_PASSWORD). On save the result goes to the
 * update observers as {@link SetUserParameters}. The last super user can't lose that role.
 */
public class EditUserConfigurationDialogBox extends ConfirmationDialogBoxGeneric {

  /**
   * The texts are obtained through GWT.create, and the DefaultMessage values are the English
   * defaults.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("New user")
    @LocalizableResource.Description("Title of the dialog to create a user")
    String titleNew();

    @DefaultMessage("Edit user {0}")
    @LocalizableResource.Description("Title of the dialog to edit a user")
    String titleEdit(String userName);

    @DefaultMessage("Set password of {0}")
    @LocalizableResource.Description("Title of the dialog to set a built-in user's password")
    String titlePassword(String userName);

    @DefaultMessage("User name")
    @LocalizableResource.Description("Item label")
    String userName();

    @DefaultMessage("Password")
    @LocalizableResource.Description("Item label")
    String password();

    @DefaultMessage("Repeat password")
    @LocalizableResource.Description("Item label")
    String repeatPassword();

    @DefaultMessage("E-mail")
    @LocalizableResource.Description("Item label")
    String email();

    @DefaultMessage("Role")
    @LocalizableResource.Description("Item label")
    String role();

    @DefaultMessage("Add {0}")
    @LocalizableResource.Description("Link adding a tenant or group entry")
    String add(String feature);

    @DefaultMessage("Please enter a user name.")
    @LocalizableResource.Description("Error message")
    String userNameMissing();

    @DefaultMessage("Please enter a password.")
    @LocalizableResource.Description("Error message")
    String passwordMissing();

    @DefaultMessage("The passwords do not match.")
    @LocalizableResource.Description("Error message")
    String passwordsDiffer();

    @DefaultMessage("At least one super user must remain.")
    @LocalizableResource.Description("Error message")
    String lastSuperUser();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * The same label width is used by every dialog row and by every tenant or group entry, so their
   * values line up.
   */
  private static final int LABEL_WIDTH_PX = 160;
  private static final int NAME_AND_VALUE_GAP_PX = 8;

  private final Observable<SetUserParameters> updateConfigObservable =
      Observable.createObservable();
  private final OperationTypeUserConfig operationType;
  /**
   * Null only for NEW. The other operations read its id for the title and the parameters, so they
   * require a non-null user.
   */
  private final @Nullable UserConfiguration user;
  /**
   * Ids of the users that currently hold the super-user role; only the last-super-user check in
   * validate reads it.
   */
  private final Set<String> superUsers;
  private final TenantResolver tenantResolver;

  private final HTML errorMessage = new HTML();
  /**
   * These fields are created by the constructor or addMetadataEntries only for the operations that
   * use them, and stay null otherwise.
   */
  private TextBoxWithFocus userNameField;
  private PasswordTextBoxSecuredWithFocus passwordField;
  private PasswordTextBoxSecuredWithFocus repeatPasswordField;
  private TextBoxWithFocus emailField;
  private ListBox roleListBox;
  private UserFeaturesContainer featuresContainer;

  public EditUserConfigurationDialogBox(OperationTypeUserConfig operationType,
      @Nullable UserConfiguration user, Set<String> superUsers, TenantResolver tenantResolver,
      UserPrivileges userPrivileges) {
    this.operationType = operationType;
    this.user = user;
    this.superUsers = superUsers;
    this.tenantResolver = tenantResolver;

    super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    if (operationType == OperationTypeUserConfig.NEW) {
      super.setText(MESSAGES.titleNew());
      userNameField = new TextBoxWithFocus();
      userNameField.addStyleName(APPStyle.getCss().inputField());
      addDialogEntry(MESSAGES.userName(), userNameField, LABEL_WIDTH_PX);
    } else if (operationType == OperationTypeUserConfig.SET_BUILT_IN_USER_PASSWORD) {
      super.setText(MESSAGES.titlePassword(user.getId()));
    } else {
      super.setText(MESSAGES.titleEdit(user.getId()));
    }

    // NEW and SET_BUILT_IN_USER_PASSWORD ask for the password twice; EDIT leaves the password
    // untouched.
    if (operationType != OperationTypeUserConfig.EDIT) {
      passwordField = new PasswordTextBoxSecuredWithFocus();
      passwordField.addStyleName(APPStyle.getCss().inputField());
      addDialogEntry(MESSAGES.password(), passwordField, LABEL_WIDTH_PX);
      repeatPasswordField = new PasswordTextBoxSecuredWithFocus();
      repeatPasswordField.addStyleName(APPStyle.getCss().inputField());
      addDialogEntry(MESSAGES.repeatPassword(), repeatPasswordField, LABEL_WIDTH_PX);
    }
    if (operationType != OperationTypeUserConfig.SET_BUILT_IN_USER_PASSWORD) {
      addMetadataEntries();
    }

    errorMessage.addStyleName(APPStyle.getCss().labelError());
    // Added last so the error text appears below all the other entries.
    addDialogEntry(errorMessage);
  }

  public HandlerRegistration addUpdateConfigObserver(Observer<SetUserParameters> observer) {
    return updateConfigObservable.registerObserver(observer);
  }

  private void addMetadataEntries() {
    emailField = new TextBoxWithFocus();
    emailField.addStyleName(APPStyle.getCss().inputField());
    addDialogEntry(MESSAGES.email(), emailField, LABEL_WIDTH_PX);

    roleListBox = new ListBox();
    // Items are added in UserRole.values() order, so each role's ordinal equals its list index;
    // the setSelectedIndex calls below depend on that.
    for (UserRole role : UserRole.values()) {
      // Each item's value is the enum name, which buildMetadata turns back into a role with
      // UserRole.valueOf.
      roleListBox.addItem(Tools.capitalizeFirstLettersForEnums(role), role.name());
    }
    addDialogEntry(MESSAGES.role(), roleListBox, LABEL_WIDTH_PX);

    featuresContainer = new UserFeaturesContainer();
    // Each feature gets its own cell with an add link. Clicking the link builds an empty entry for
    // that feature and focuses it.
    for (final UserFeature feature : UserFeature.values()) {
      featuresContainer.addScopeCell(feature,
          feature == UserFeature.PRIMARY_GROUP ? Integer.valueOf(1) : null);
      featuresContainer.addWidgetToScope(feature,
          new AddScopeEntryLabel(MESSAGES.add(Tools.capitalizeFirstLettersForEnums(feature))) {
            @Override
            protected void processClick() {
              addFeatureEntry(feature, null).setFocus(true);
            }
          });
    }
    addDialogEntry(featuresContainer);

    // An existing user's data fills the fields. A null e-mail shows as empty text, and a null role
    // leaves the list box selection unchanged.
    if (user != null) {
      emailField.setText(Strings.nullToEmpty(user.getEmail()));
      if (user.getRole() != null) {
        roleListBox.setSelectedIndex(user.getRole().ordinal());
      }
      addFeatureEntries(UserFeature.ADMIN_OF_TENANT, user.getAdminOfTenantIds());
      addFeatureEntries(UserFeature.MEMBER_OF_TENANT, user.getMemberOfTenantIds());
      addFeatureEntries(UserFeature.MEMBER_OF_GROUP, user.getGroups());
      // An empty primary group adds no entry, so that cell stays empty instead of holding a blank
      // row.
      if (!Strings.isNullOrEmpty(user.getPrimaryGroup())) {
        addFeatureEntry(UserFeature.PRIMARY_GROUP, user.getPrimaryGroup());
      }
    } else {
      // New users start with UNPRIVILEGED_USER selected.
      roleListBox.setSelectedIndex(UserRole.UNPRIVILEGED_USER.ordinal());
    }
  }

  private void addFeatureEntries(UserFeature feature, @Nullable List<String> values) {
    if (values != null) {
      for (String value : values) {
        addFeatureEntry(feature, value);
      }
    }
  }

  private UserFeatureEntryWidget.UsersTenantEntry addFeatureEntry(UserFeature feature,
      @Nullable String value) {
    // Tenant features get a TenantEntryWidget and group features a GroupEntryWidget; buildMetadata
    // casts each cell's entries back to the same class.
    UserFeatureEntryWidget entry = feature == UserFeature.ADMIN_OF_TENANT
        || feature == UserFeature.MEMBER_OF_TENANT
        ? new TenantEntryWidget(feature, tenantResolver, LABEL_WIDTH_PX, NAME_AND_VALUE_GAP_PX)
        : new GroupEntryWidget(feature, tenantResolver, LABEL_WIDTH_PX, NAME_AND_VALUE_GAP_PX);
    // Both widget classes must implement UsersTenantEntry, or this cast throws ClassCastException.
    UserFeatureEntryWidget.UsersTenantEntry valueEntry =
        (UserFeatureEntryWidget.UsersTenantEntry) entry;
    valueEntry.setData(value);
    featuresContainer.addScopeCellEntry(feature, entry);
    return valueEntry;
  }

  @Override
  protected void processYesClick() {
    // On error the message is shown, nothing is sent to the observers and the dialog stays open.
    String error = validate();
    if (error != null) {
      errorMessage.setText(error);
      return;
    }
    SetUserParameters parameters;
    switch (operationType) {
      case NEW:
        // The user name is trimmed, but the password is sent exactly as typed.
        parameters = SetUserParameters.createNewUserSet(userNameField.getText().trim(),
            passwordField.getText(), buildMetadata());
        break;
      case SET_BUILT_IN_USER_PASSWORD:
        parameters = SetUserParameters.createUpdatePasswordSet(user.getId(),
            passwordField.getText());
        break;
      default:
        // Reached only for EDIT.
        parameters = SetUserParameters.createUpdateMetadataSet(user.getId(), buildMetadata());
        break;
    }
    // Observers receive the parameters before the dialog is hidden.
    updateConfigObservable.notifyObservers(parameters);
    hide();
  }

  @Nullable
  private String validate() {
    // Checks run in field order and return at the first failure, focusing the field concerned. A
    // name made only of spaces counts as missing.
    if (userNameField != null && userNameField.getText().trim().isEmpty()) {
      userNameField.setFocus(true);
      return MESSAGES.userNameMissing();
    }
    if (passwordField != null) {
      if (passwordField.getText().isEmpty()) {
        passwordField.setFocus(true);
        return MESSAGES.passwordMissing();
      }
      // repeatPasswordField is always created together with passwordField, so it is non-null here.
      if (!passwordField.getText().equals(repeatPasswordField.getText())) {
        repeatPasswordField.setFocus(true);
        return MESSAGES.passwordsDiffer();
      }
    }
    // Stops the only super user from being demoted. Example: superUsers is {admin}, admin is being
    // edited and a non-super role is selected, so the lastSuperUser error is returned. The check
    // is skipped when there are two super users, for NEW (user is null) and for a password change
    // (roleListBox is null).
    if (roleListBox != null && user != null && superUsers.size() == 1
        && superUsers.contains(user.getId())
        && !UserRole.SUPER_USER.name().equals(roleListBox.getSelectedValue())) {
      return MESSAGES.lastSuperUser();
    }
    return null;
  }

  private UserMetadata buildMetadata() {
    // Runs only for NEW and EDIT, the operations whose constructor built emailField, roleListBox
    // and featuresContainer.
    UserMetadata.Builder builder = new UserMetadata.Builder()
        .email(emailField.getText().trim())
        .role(UserRole.valueOf(roleListBox.getSelectedValue()));
    // Entries are read feature by feature in a fixed order: admin tenants, member tenants, groups,
    // then primary group.
    for (UserFeatureEntryWidget entry : featuresContainer.getCellEntriesAsWidgets(
        UserFeature.ADMIN_OF_TENANT)) {
      addIfSet(builder, UserFeature.ADMIN_OF_TENANT, ((TenantEntryWidget) entry).getTenant());
    }
    for (UserFeatureEntryWidget entry : featuresContainer.getCellEntriesAsWidgets(
        UserFeature.MEMBER_OF_TENANT)) {
      addIfSet(builder, UserFeature.MEMBER_OF_TENANT, ((TenantEntryWidget) entry).getTenant());
    }
    for (UserFeatureEntryWidget entry : featuresContainer.getCellEntriesAsWidgets(
        UserFeature.MEMBER_OF_GROUP)) {
      addIfSet(builder, UserFeature.MEMBER_OF_GROUP, ((GroupEntryWidget) entry).getGroup());
    }
    for (UserFeatureEntryWidget entry : featuresContainer.getCellEntriesAsWidgets(
        UserFeature.PRIMARY_GROUP)) {
      addIfSet(builder, UserFeature.PRIMARY_GROUP, ((GroupEntryWidget) entry).getGroup());
    }
    return builder.build();
  }

  private static void addIfSet(UserMetadata.Builder builder, UserFeature feature,
      @Nullable String value) {
    // Null or empty values, such as an entry added with the link but left blank, are skipped so no
    // empty id is saved.
    if (Strings.isNullOrEmpty(value)) {
      return;
    }
    switch (feature) {
      case ADMIN_OF_TENANT:
        builder.addAdminOfTenantId(value);
        break;
      case MEMBER_OF_TENANT:
        builder.addMemberOfTenantId(value);
        break;
      case MEMBER_OF_GROUP:
        builder.addMemberOfGroup(value);
        break;
      default:
        // From buildMetadata, only PRIMARY_GROUP reaches this branch.
        builder.primaryGroup(value);
        break;
    }
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }
}
