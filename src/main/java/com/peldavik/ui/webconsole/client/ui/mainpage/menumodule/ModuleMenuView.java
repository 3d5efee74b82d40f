/*
 * Declares the contract between the left main menu view and the code that drives it. The Module,
 * SubModule and Status enums name the entries and their health colors. Setter methods push counts,
 * statuses, links, the cluster name, support dump progress and the active selection into the view.
 * The add*Observer methods subscribe to user actions, each returning a HandlerRegistration for
 * unsubscribing, and the nested annotation marks the Guice binding for the implementing widget.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nullable;

/**
 * Left main menu interface.
 */
public interface ModuleMenuView {

  public enum Module {
    START_PAGE,
    MY_PELDAVIK,
    DEVICES,
    VOLUMES,
    POLICY_RULES,
    QUOTAS,
    CLIENTS,
    DATA_MOVER,
    TASKS,
    SERVICES,
    ALERTS,
    AUDIT_LOG,
    TENANTS,
    CONFIGS
  }

  /**
   * Submenu entries to be displayed when user clicks on the
   * configurations menu item.
   */
  public enum SubModule {
    /**
     * SubMenuConfigsWidget builds entries for every constant except CERTIFICATE_SIGNING_REQUESTS.
     */
    NETWORK, NFS, DNS, GENERAL, HEALTH_MANAGER, DEVICE_MANAGER, ALERT_RULES, NOTIFICATIONS, SMTP, S3,
    LICENSE, EXTERNAL_STORAGE, NETWORK_ENCRYPTION, FILE_ENCRYPTION, DIRECTORY_SERVICE, USER_DATABASE,
    CERTIFICATE_CONFIG, CERTIFICATE_SIGNING_REQUESTS
  }

  /**
   * MenuEntryWidget.setStatusIndicator maps GREEN to a transparent background and YELLOW, RED and
   * GRAY to colored fills.
   */
  public enum Status {
    GREEN, YELLOW, RED, GRAY
  }

  void setActiveModule(@Nullable Module module, @Nullable SubModule subModule);

  void setCount(Module module, String count);

  void setStatusIndicator(Module module, Status status);

  // sets the mouse-hover text for the device module entry.
  void setDeviceStatusTooltip(int devicesOffline);

  void setModuleMenuVisibility();

  public int getMenuWidth();

  void setLinksToServices(LinksToServices webConsoleUrl);

  /**
   * File name, size and progress are nullable, so implementations must handle a status reported
   * without them.
   */
  void setSupportDumpStatus(GetSupportDumpStatusResponse.Status status,
      @Nullable String dumpFileName, @Nullable Integer fileSize, @Nullable Integer progress);

  public void setClusterName(String clusterName);

  void setHealthStatus(HealthManagerStatus healthManagerStatus, boolean visibility);

  /**
   * @param actionableDevices number of devices the user should act on.
   */
  void setActionableDevices(int actionableDevices);

  void setAlerts(AlertsCounter alertsCounter);

  HandlerRegistration addEntryClickObserver(Observer<Module>observer);

  HandlerRegistration addConfigClickObserver(Observer<Module>observer);

  HandlerRegistration addSubMenuEntryClickObserver(Observer<SubModule>observer);

  HandlerRegistration addLogoutObserver(Observer<Void>observer);

  HandlerRegistration addChangePasswordObserver(Observer<UserParameter>observer);

  HandlerRegistration addRequestSupportDumpObserver(Observer<Integer> observer);

  HandlerRegistration addCancelSupportDumpObserver(Observer<Void> observer);

  // Annotation for binding the view with this interface
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ModuleMenuWidget {
  }
}
