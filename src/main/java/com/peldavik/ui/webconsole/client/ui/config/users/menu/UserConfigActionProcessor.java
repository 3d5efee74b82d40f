/*
 * Turns user configuration menu actions into dialogs and passes each dialog's result on to
 * observers registered through the add methods. setProcessor supplies the id-to-configuration map
 * that every action uses to filter ids and look up users, and it builds the set of superuser ids
 * from that map. processAction converts the menu key to an OperationTypeUserConfig, drops ids
 * missing from the map and opens the matching dialog. The access key and lifetime dialogs are
 * remembered and a refresh is requested, so setSecurityConfig and setAccessKeyCreated can later
 * push data into them.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.menu;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.config.users.dialog.AccessKeyActionDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.users.dialog.EditAccessKeyLifeTimeDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.users.dialog.EditUserConfigurationDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionKeys.OperationTypeUserConfig;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class UserConfigActionProcessor implements ActionProcessable {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Edit metadata")
    @Description("Label for menu item")
    String edit();
    @DefaultMessage("Add built-in database user")
    @Description("Label for menu item")
    String add();
    @DefaultMessage("Set password for built-in database user")
    @Description("Label for menu item")
    String setPassword();
    @DefaultMessage("Delete")
    @Description("Label for menu item")
    String delete();
    @DefaultMessage("Do you want to delete the following users?")
    @Description("Help information for delete user operation")
    String deleteHelpInfo();
    /**
     * Doubled single quotes stand for one literal quote in GWT message formats, so the role name
     * appears in quotes.
     */
    @DefaultMessage("Your selection includes all users with ''"
        + "SUPER_USER'"
        + "' role."
        + "This operation is "
        + "not allowed. At least one user with this role should be available. "
        + "Please correct your selection and try again.")
    @Description("Help information for delete user operation")
    String removeAllSuperUsers();
    @DefaultMessage("User must be member of at least one group in order to create access key")
    @Description("Help information for create access key")
    String addGroupMembership();
    @DefaultMessage("User must be member of a tenant in order to create access key")
    @Description("Help information for create access key")
    String addTenantMembership();
    @DefaultMessage("User")
    @Description("Actions menu title")
    String user();
    @DefaultMessage("Create access key")
    @Description("Actions button text")
    String createNewAccessKey();
    @DefaultMessage("Access key life time setting")
    @Description("Actions button text")
    String accessKeyLifetime();
    @DefaultMessage("Users")
    @Description("Target name")
    String target();
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Each observable relays one dialog outcome outward. Listeners subscribe through the matching
   * add method, which returns a registration that can remove them.
   */
  private final Observable<SetUserParameters> createUserObservable =
      Observable.createObservable();
  private final Observable<List<String>> deleteConfigObservable =
      Observable.createObservable();
  private final Observable<SetUserParameters> updateConfigObservable =
      Observable.createObservable();
  private final Observable<AccessKeyActionRequest> accessKeyActionRequestObservable =
      Observable.createObservable();
  /**
   * Fired with null as a bare signal that the security configuration should be refreshed.
   */
  private final Observable<Void> refreshSecurityConfigObservable =
      Observable.createObservable();
  private final Observable<SecurityConfig> updateLifeTimeObservable =
      Observable.createObservable();

  /**
   * Holds the ids of users whose role is SUPER_USER and is rebuilt by setProcessor. It is handed
   * to the edit dialogs and used by DELETE to keep at least one superuser.
   */
  private Set<String> superUsers;
  /**
   * Stored as given rather than copied, so later changes to the caller's map are seen by lookups
   * here.
   */
  private Map<String, UserConfiguration> userConfigMap;

  private TenantResolver tenantResolver;
  private UserPrivileges userPrivileges;
  /**
   * Holds the most recently opened dialog of each kind. setAccessKeyCreated and setSecurityConfig
   * forward to them and do nothing while they are still null.
   */
  private AccessKeyActionDialogBox accessKeyDialog;
  private EditAccessKeyLifeTimeDialogBox accessKeyLifeTimeDialog;

  public UserConfigActionProcessor(
      TenantResolver tenantResolver,
      UserPrivileges userPrivileges) {
    this.tenantResolver = tenantResolver;
    this.userPrivileges = userPrivileges;
    superUsers = Sets.newHashSet();
  }

  public HandlerRegistration addCreateUserObserver(Observer<SetUserParameters> observer) {
    return createUserObservable.registerObserver(observer);
  }

  public HandlerRegistration addDeleteConfigObserver(Observer<List<String>> observer) {
    return deleteConfigObservable.registerObserver(observer);
  }

  public HandlerRegistration addUpdateConfigObserver(Observer<SetUserParameters> observer) {
    return updateConfigObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestAccessKeyActionObserver(
      Observer<AccessKeyActionRequest> observer) {
    return accessKeyActionRequestObservable.registerObserver(observer);
  }

  public HandlerRegistration addRefreshSecurityConfigObserver(Observer<Void> observer) {
    return refreshSecurityConfigObservable.registerObserver(observer);
  }

  public HandlerRegistration addUpdateLifeTime(Observer<SecurityConfig> observer) {
    return updateLifeTimeObservable
        .registerObserver(observer);
  }

  /**
   * Replaces the map and rebuilds superUsers from its values; a null map leaves superUsers empty.
   */
  public void setProcessor(Map<String, UserConfiguration> userConfigMap) {
    this.userConfigMap = userConfigMap;
    superUsers.clear();
    if (userConfigMap != null) {
      for (UserConfiguration userConfig : userConfigMap.values()) {
        if (userConfig.getRole() != UserRole.SUPER_USER) {
          continue;
        }
        superUsers.add(userConfig.getId());
      }
    }
  }

  public void setAccessKeyCreated(AccessKeyCredentials accessKey) {
    if (this.accessKeyDialog != null) {
      this.accessKeyDialog.setAccessKeyCreated(accessKey);
    }
  }

  /**
   * The config may be null and is forwarded as is to whichever dialogs have been opened.
   */
  public void setSecurityConfig(@Nullable SecurityConfig securityConfig) {
    if (this.accessKeyDialog != null) {
      this.accessKeyDialog.setSecurityConfig(securityConfig);
    }
    if (this.accessKeyLifeTimeDialog != null) {
      this.accessKeyLifeTimeDialog.setSecurityConfig(securityConfig);
    }
  }

  @Override
  public void processAction(MenuKey operationType, String id) {
    // Wraps the single id in a set so both entry points share one path.
    processAction(operationType, Sets.newHashSet(id));
  }

  @Override
  public void processAction(MenuKey operationType, Set<String> ids) {
    // valueOf throws IllegalArgumentException for a name that is not a constant, so it runs only
    // after the isInEnum check. Keys that fail the check are ignored.
    if (Tools.isInEnum(operationType.getKey(), OperationTypeUserConfig.class)) {
      OperationTypeUserConfig type = OperationTypeUserConfig.valueOf(operationType.getKey());
      // Iterables.filter returns a lazy view, so copying it into a new set applies the filter
      // once, against the map as it is now.
      processOperationTypeUser(type, Sets.newHashSet(filterSelection(ids, type)));
    }
  }

  /**
   * Each branch opens one dialog and subscribes to its result. Nothing reaches the outer observers
   * until that dialog reports.
   */
  private void processOperationTypeUser(OperationTypeUserConfig operationType, Set<String> ids) {

    switch (operationType) {
    case CREATE_ACCESS_KEY:
      // only one can be selected
      String userId = new ArrayList<>(ids).get(0);
      UserConfiguration userConfig = userConfigMap.get(userId);
      // The dialog is kept in a field and created before the refresh below, so security config
      // delivered in response can reach it.
      this.accessKeyDialog = new AccessKeyActionDialogBox(
          userId,
          userConfig.getMemberOfTenantIds(),
          !Strings.isNullOrEmpty(userConfig.getPrimaryGroup()),
          userPrivileges,
          tenantResolver);
      // If a listener answers synchronously through setSecurityConfig, the field already points at
      // this new dialog.
      refreshSecurityConfigObservable.notifyObservers(null);
      this.accessKeyDialog
          .addAccessKeyActionRequest(new Observer<AccessKeyActionRequest>() {

            @Override
            public void update(AccessKeyActionRequest request) {
              accessKeyActionRequestObservable.notifyObservers(request);
            }
          });
      break;
    // Follows the access key pattern: the dialog is kept, a refresh is requested, and its updated
    // SecurityConfig is relayed to the updateLifeTime observers.
    case ACCESS_KEY_LIFIETIME:
      accessKeyLifeTimeDialog = new EditAccessKeyLifeTimeDialogBox();
      refreshSecurityConfigObservable.notifyObservers(null);
      accessKeyLifeTimeDialog.addUpdateLifeTime(new Observer<SecurityConfig>() {

        @Override
        public void update(SecurityConfig statsConfig) {
          updateLifeTimeObservable.notifyObservers(statsConfig);
        }
      });
      break;
    case NEW:
      // A new user has no existing configuration, so null is passed and the selected ids are not
      // used.
      EditUserConfigurationDialogBox newUserDialog = new EditUserConfigurationDialogBox(
          operationType, null, superUsers, tenantResolver, userPrivileges);
      newUserDialog.addUpdateConfigObserver(new Observer<SetUserParameters>() {
        @Override
        public void update(SetUserParameters configuration) {
          createUserObservable.notifyObservers(configuration);
        }
      });
      break;
    case SET_BUILT_IN_USER_PASSWORD:
      // Only the first id is used; the dialog opens on that user's stored configuration.
      String uuid = ids.iterator().next();
      EditUserConfigurationDialogBox passwordUpdateUserDialog = new EditUserConfigurationDialogBox(
          operationType,
          userConfigMap.get(uuid),
          superUsers,
          tenantResolver,
          userPrivileges);
      passwordUpdateUserDialog.addUpdateConfigObserver(new Observer<SetUserParameters>() {
        @Override
        public void update(SetUserParameters configuration) {
          updateConfigObservable.notifyObservers(configuration);
        }
      });
      break;
    case EDIT:
      // Handled like the password case but opened in EDIT mode, with results going to the update
      // observers.
      String userUuid = ids.iterator().next();
      EditUserConfigurationDialogBox editUserDialog = new EditUserConfigurationDialogBox(
          operationType,
          userConfigMap.get(userUuid),
          superUsers,
          tenantResolver,
          userPrivileges);
      editUserDialog.addUpdateConfigObserver(new Observer<SetUserParameters>() {
        @Override
        public void update(SetUserParameters configuration) {
          updateConfigObservable.notifyObservers(configuration);
        }
      });
      break;
    case DELETE:
      // Works on a copy so removing ids here leaves superUsers intact. With superusers a and b,
      // deleting {a} leaves [b] and opens the dialog, while deleting {a, b} leaves [] and only
      // shows the alert.
      List<String> supers = Lists.newArrayList(superUsers);
      Set<IdNamePair> deleteNames = Sets.newHashSet();
      for (String id : ids) {
        if (userConfigMap.containsKey(id)) {
          // Only ids found in the map are listed, each with an empty display name.
          deleteNames.add(new IdNamePair(id, ""));
        }
        if (supers.contains(id)) {
          supers.remove(id);
        }
      }
      if (supers.isEmpty()) {
        // info, we can't remove all superusers
        Window.alert(MESSAGES.removeAllSuperUsers());
      } else {
        DeleteOperationDialogBox deleteOperation = new DeleteOperationDialogBox(
            deleteNames,
            MESSAGES.delete(),
            MESSAGES.deleteHelpInfo(),
            MESSAGES.target());
        // The list the dialog reports is forwarded unchanged to the delete observers.
        deleteOperation.addDeleteObserver(new Observer<List<String>>() {
          @Override
          public void update(List<String> object) {
            deleteConfigObservable.notifyObservers(object);
          }
        });
      }
      break;
    default:
      // this should never happen
      throw new IllegalStateException("Unknown user config type operation: " + operationType);
    }
  }

  /**
   * A null operation returns the ids untouched. Otherwise the predicate keeps only ids present in
   * userConfigMap, since every listed operation returns true. It reads the map each time the
   * returned view is iterated.
   */
  private Iterable<String> filterSelection(
      Set<String> ids,
      final OperationTypeUserConfig operation) {
    if (operation == null) {
      return ids;
    }
    return Iterables.filter(ids, new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        UserConfiguration userConfig = userConfigMap.get(input);
        if (userConfig == null) {
          return false;
        }
        switch (operation) {
        case CREATE_ACCESS_KEY:
        case ACCESS_KEY_LIFIETIME:
        case NEW:
        case SET_BUILT_IN_USER_PASSWORD:
        case EDIT:
        case DELETE:
          return true;
        default:
          throw new IllegalStateException("Unknown user config type operation: " + operation);
        }
      }
    });
  }

}
