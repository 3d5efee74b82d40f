/*
 * Turns navigation requests into console page changes. Callers pass a Target with a destination
 * type and an optional name, and update maps it to a place object sent to the injected
 * PlaceController, or steps back in browser history. One shared instance is bound as a singleton.
 * For list pages the name becomes a filter, either raw or after a filter key and a colon, while
 * configuration pages ignore it. A type with no case in update throws IllegalStateException, so
 * each new TargetType needs a branch there.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.History;
import com.google.inject.Inject;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.state.AuditLogListState;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.state.DataMoverListState;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.state.DeviceManagerConfigState;
import com.peldavik.ui.webconsole.client.state.DirectoryConfigState;
import com.peldavik.ui.webconsole.client.state.EncryptionConfigState;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.state.GeneralConfigState;
import com.peldavik.ui.webconsole.client.state.HealthManagerConfigState;
import com.peldavik.ui.webconsole.client.state.LicenseConfigState;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.state.MaintenanceTaskListState;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.state.NotificationRuleListState;
import com.peldavik.ui.webconsole.client.state.PolicyListState;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.state.S3ConfigState;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.SmtpConfigState;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceFilter;
import com.peldavik.ui.webconsole.client.ui.tasks.TaskFilter;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import javax.annotation.Nullable;
import javax.inject.Singleton;

@Singleton
public class GoToTargetObserver implements Observer<GoToTargetObserver.Target> {

  /**
   * Performs every page change except HISTORY_BACK.
   */
  private final PlaceController placeController;

  /**
   * Destinations a Target can point at; the matching case in update decides which page opens and
   * which filter it gets.
   */
  public static enum TargetType {
    HISTORY_BACK,
    ALERTS,
    DEVICE,
    DEVICE_BY_STATUS,
    DEVICE_BY_TAG_GROUP,
    UNFORMATTED_DEVICE,
    VOLUME,
    TENANT,
    CLIENT,
    RULE,
    MAINTENANCE_TASK,
    DATA_MOVER_TASK,
    NETWORK,
    SMTP,
    S3,
    FILE_ENCRYPTION,
    USER_DIRECTORY,
    LICENSE,
    USER_CONFIG,
    CERT_CONFIG,
    CSR_CONFIG,
    NOTIFICATION,
    SERVICE,
    QUOTA,
    DASHBOARD,
    HEALTH_MANAGER,
    DEVICE_MANAGER,
    AUDIT_LOG,
    SNAPSHOT,
    POLICY_RULE_EFFECTIVE_FILTER,
    POLICY_RULE,
    ALERT_RULES,
    GENERAL_CONFIG,
    EXTERNAL_STORAGE_LOCATIONS
  }


  /**
   * The injector supplies the PlaceController; the class keeps no other state.
   */
  @Inject
  public GoToTargetObserver(PlaceController placeController) {
    this.placeController = placeController;
  }


  /**
   * Request object passed to update: a destination type plus a name that list pages use as a
   * filter; it may be null where the chosen branch does not read it.
   */
  public static class Target {
    private TargetType targetType;
    private String targetName;

    public Target(TargetType targetType, @Nullable String targetName) {
      this.targetType = targetType;
      this.targetName = targetName;
    }

    public TargetType getTargetType() {
      return targetType;
    }

    @Nullable
    public String getTargetName() {
      return targetName;
    }
  }

  @Override
  public void update(Target target) {
    // The target type must be non-null, because a switch on a null enum throws
    // NullPointerException.
    switch (target.getTargetType()) {
      case HISTORY_BACK:
        // Goes back one browser history entry instead of opening a place, so the name is not used.
        History.back();
        break;
      case DEVICE:
        // The filter is the prefix key, a colon and the name, so name "d1" gives "ID:d1";
        // UNFORMATTED_DEVICE builds the same filter.
        placeController.goTo(
            new DeviceListState().setFilter(
                DeviceFilter.Prefix.ID.name() + ":" + target.getTargetName()));
        break;
      case DEVICE_BY_TAG_GROUP:
        placeController
            .goTo(new DeviceListState().setFilter(
                DeviceFilter.Prefix.PLACEMENT_GROUP.name() + ":" + target.getTargetName()));
        break;
      case DEVICE_BY_STATUS:
        // Ignores the name and opens the device list grouped by status instead of filtered.
        placeController
            .goTo(new DeviceListState().setGroup(DeviceDescriptor.DeviceGroupType.STATUS.name()));
        break;
      case UNFORMATTED_DEVICE:
        placeController.goTo(
            new DeviceListState().setFilter(
                DeviceFilter.Prefix.ID.name() + ":" + target.getTargetName()));
        break;
      case MAINTENANCE_TASK:
        // Task lists use TaskFilter's ID prefix, so name "42" opens the maintenance list filtered
        // by "ID:42"; DATA_MOVER_TASK does the same on the data mover list.
        placeController.goTo(
            new MaintenanceTaskListState().setFilter(
                TaskFilter.Prefix.ID.name() + ":" + target.getTargetName()));
        break;
      case DATA_MOVER_TASK:
        placeController.goTo(
            new DataMoverListState().setFilter(
                TaskFilter.Prefix.ID.name() + ":" + target.getTargetName()));
        break;
      case VOLUME:
        // The name is passed as the whole filter, with no prefix; TENANT opens this same volume
        // list.
        placeController.goTo(new VolumeListState().setFilter(target.getTargetName()));
        break;
      case TENANT:
        placeController.goTo(new VolumeListState().setFilter(target.getTargetName()));
        break;
      case CLIENT:
        placeController.goTo(new ClientListState().setFilter(target.getTargetName()));
        break;
      case NETWORK:
        // The configuration pages from here through NOTIFICATION open without a filter, so the
        // name is not read.
        placeController.goTo(new NetworkConfigState());
        break;
      case GENERAL_CONFIG:
        placeController.goTo(new GeneralConfigState());
        break;
      case SMTP:
        placeController.goTo(new SmtpConfigState());
        break;
      case S3:
        placeController.goTo(new S3ConfigState());
        break;
      case HEALTH_MANAGER:
        placeController.goTo(new HealthManagerConfigState());
        break;
      case DEVICE_MANAGER:
        placeController.goTo(new DeviceManagerConfigState());
        break;
      case USER_DIRECTORY:
        placeController.goTo(new DirectoryConfigState());
        break;
      case FILE_ENCRYPTION:
        placeController.goTo(new EncryptionConfigState());
        break;
      case LICENSE:
        placeController.goTo(new LicenseConfigState());
        break;
      case USER_CONFIG:
        placeController.goTo(new UserConfigState());
        break;
      case CERT_CONFIG:
        placeController.goTo(new CertificateConfigState());
        break;
      case CSR_CONFIG:
        placeController.goTo(new CsrConfigState());
        break;
      case NOTIFICATION:
        placeController.goTo(new NotificationRuleListState());
        break;
      case SERVICE:
        placeController.goTo(new ServiceListState().setFilter(target.getTargetName()));
        break;
      case QUOTA:
        placeController.goTo(new QuotaListState().setFilter(target.getTargetName()));
        break;
      case DASHBOARD:
        placeController.goTo(new MainPageState());
        break;
      case AUDIT_LOG:
        placeController.goTo(new AuditLogListState().setFilter(target.getTargetName()));
        break;
      case POLICY_RULE:
        placeController.goTo(new PolicyListState().setFilter(target.getTargetName()));
        break;
      case POLICY_RULE_EFFECTIVE_FILTER:
        // Sets the effective-policy query instead of the list filter on the policy page that
        // POLICY_RULE also opens.
        placeController.goTo(new PolicyListState()
            .setEffectivePolicyQuery(target.getTargetName()));
        break;
      case ALERTS:
        placeController.goTo(new AlertListState().setFilter(target.getTargetName()));
        break;
      case ALERT_RULES:
        // ALERT_RULES opens the rule list unfiltered, while RULE below opens it filtered by the
        // name.
        placeController.goTo(new RuleListState());
        break;
      case RULE:
        placeController.goTo(new RuleListState().setFilter(target.getTargetName()));
        break;
      case EXTERNAL_STORAGE_LOCATIONS:
        placeController.goTo(new ExternalStorageConfigState().setFilter(target.getTargetName()));
        break;
      default:
        throw new IllegalStateException("Unknown target type: " + target.getTargetType());

    }
  }
}
