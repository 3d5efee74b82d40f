/*
 * Keeps the main page header in step with navigation. On every place change it sets the module
 * title for the new place, reloads the license shown in the header, and restarts a timer that
 * reloads the license every 80 seconds after that. License data is also reloaded when another
 * component posts a license data change on the event bus. Changes tagged with this presenter's own
 * caller id are ignored. Every license load goes through one method, which first checks the user's
 * license privileges and then asks the shared license cache, handing the result to the view or the
 * RPC error handler.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.AlertDataCache;
import com.peldavik.ui.webconsole.client.data.DeviceDataCache;
import com.peldavik.ui.webconsole.client.data.LicenseDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.state.AuditLogListState;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.state.DataMoverListState;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.state.DeviceManagerConfigState;
import com.peldavik.ui.webconsole.client.state.DirectoryConfigState;
import com.peldavik.ui.webconsole.client.state.DnsConfigState;
import com.peldavik.ui.webconsole.client.state.EncryptionConfigState;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.state.GeneralConfigState;
import com.peldavik.ui.webconsole.client.state.HealthManagerConfigState;
import com.peldavik.ui.webconsole.client.state.LicenseConfigState;
import com.peldavik.ui.webconsole.client.state.MainPageState;
import com.peldavik.ui.webconsole.client.state.MaintenanceTaskListState;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.state.NfsConfigState;
import com.peldavik.ui.webconsole.client.state.NotificationRuleListState;
import com.peldavik.ui.webconsole.client.state.PolicyListState;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.state.S3ConfigState;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.SmtpConfigState;
import com.peldavik.ui.webconsole.client.state.UserConfigState;
import com.peldavik.ui.webconsole.client.state.VolumeListState;
import com.peldavik.ui.webconsole.client.ui.mainpage.ModuleHeaderView;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.SubMenuConfigsWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.License;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The controller for the the main page header.
 */
@Singleton
public class ModuleHeaderPresenter {

  /**
   * GWT.create binds the messages interface at compile time, so the titles come from localized
   * resources and fall back to the texts in the annotations.
   */
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Tags this presenter's cache requests and lets the data-change handler recognise, and skip,
   * events that carry the same id.
   */
  private final static String CALLER_ID = ModuleHeaderPresenter.class.getSimpleName();
  /**
   * Serves both as the timer period and as the license cache lifetime; 80000 ms is 80 seconds.
   */
  private final static int REFRESH_INTERVAL_MS = 80000;
  private ModuleHeaderView view;
  private final XssuiServiceAsync rpcService;
  private final RpcErrorHandler rpcErrorHandler;
  private final UserPrivileges userPrivileges;
  /**
   * Built once in the constructor but only started by the first place change, so no periodic
   * license loads happen before navigation begins.
   */
  private Timer updateStateTimer;
  private boolean menuOpen;
  private LicenseDataCache licenseDataCache;

  /**
   * Title texts for the header. Most module titles come from here, while a few config pages take
   * theirs from the submenu widget's message set or the shared message set.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Dashboard")
    @Description("Label for Dashboard")
    String dashboard();
    @DefaultMessage("My Peldavik")
    @Description("Label")
    String myPeldavik();
    @DefaultMessage("Devices")
    @Description("Label for Devices")
    String devices();
    @DefaultMessage("Volumes")
    @Description("Label for volumes")
    String volumes();
    @DefaultMessage("Policy rules")
    @Description("Label for policies")
    String policies();
    @DefaultMessage("Tasks")
    @Description("Label for tasks")
    String tasks();
    @DefaultMessage("Data Mover")
    @Description("Label for tasks")
    String dataMover();
    @DefaultMessage("Clients")
    @Description("Label for clients")
    String clients();
    @DefaultMessage("Services")
    @Description("Label for services")
    String services();
    @DefaultMessage("Configuration")
    @Description("Label for smtp configuration")
    String config();
    @DefaultMessage("Quotas")
    @Description("Label for quotas")
    String quotas();
    @DefaultMessage("Alerts")
    @Description("Label for rules")
    String alerts();
    @DefaultMessage("Tenants")
    @Description("Label for tenant domain configuration")
    String tenantDomainConfig();
    @DefaultMessage("Audit Log")
    @Description("Label for audit log")
    String auditLog();
    @DefaultMessage("Password is changed")
    @Description("Message for succsessfully updated password.")
    String passwordUpdated();
    @DefaultMessage("Client Certificate Permissions")
    @Description("Label for certificate configuration")
    String certificateConfig();
    @DefaultMessage("Certificate Signing Requests")
    @Description("Label for CSR configuration")
    String csrConfig();
    @DefaultMessage("Notification Rules")
    @Description("Label for notification configuration")
    String notificationRules();
    @DefaultMessage("Alerting Rules")
    @Description("Label for CSR configuration")
    String alertRules();
    @DefaultMessage("File Encryption")
    @Description("Label for CSR configuration")
    String encryption();
  }

  /**
   * Only the view, RPC error handler, privileges and license cache are kept. The timer and both
   * bus handlers are wired here, so the presenter reacts to events from the moment it is created.
   */
  @Inject
  public ModuleHeaderPresenter(ModuleHeaderView view, final EventBus bus,
                               GoToTargetObserver observer,
                               XssuiServiceAsync rpcService,
                               RpcErrorHandler rpcErrorHandler,
                               UserPrivileges privileges,
                               final DeviceDataCache deviceDataCache,
                               final AlertDataCache alertDataCache,
                               LicenseDataCache licenseDataCache,
                               final NotificationBar notificationBar,
                               PlaceController placeController) {
    this.view = view;
    this.rpcService = rpcService;
    this.rpcErrorHandler = rpcErrorHandler;
    this.userPrivileges = privileges;
    this.licenseDataCache = licenseDataCache;
    // The cache lifetime is set to the same 80 seconds as the timer period, so cached license data
    // lasts one refresh cycle.
    licenseDataCache.setCacheLifeTimeInMs(REFRESH_INTERVAL_MS);
    updateStateTimer = new Timer() {
      @Override
      public void run() {
        updateModuleHeader();
      }
    };
    bus.addHandler(PlaceChangeEvent.TYPE,
      new PlaceChangeEvent.Handler() {
        @Override
        public void onPlaceChange(PlaceChangeEvent event) {
          // GWT's Timer cancels any pending schedule before scheduling again, so each navigation
          // restarts the 80 second countdown rather than adding a second repeating timer.
          updateStateTimer.scheduleRepeating(REFRESH_INTERVAL_MS);
          // Loads the license at once, so the header does not wait a full interval after
          // navigation.
          updateModuleHeader();
          // The license request is asynchronous, so the title is usually set before the license
          // result reaches the view.
          onNewPlace(event.getNewPlace());
        }
      });

    bus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {
      @Override
      public void onDataChange(DataChangeEvent event) {
        // Events tagged with this presenter's CALLER_ID are ignored, so only license changes
        // reported by other components cause a reload here.
        if (event.getCallerId().equals(CALLER_ID)) {
          return;
        }

        // Only license changes matter to the header; other data types are ignored.
        if (event.getDataType() == DataChangeEvent.DataType.LICENSE) {
          requestLicense();
        }
      }
    });

    // The injected observer is passed straight to the view; this presenter never calls it itself.
    view.addGoToTargetObserver(observer);

  }


  private void updateModuleHeader() {
    requestLicense();
  }

  /**
   * Checks the place type branch by branch and sets the title from the first branch that matches.
   * For most list and config states the branch also needs the user's access to be granted. If
   * access is denied, or the place matches no branch, the title is left as it was. For example, a
   * DeviceListState without access falls through every branch and the previous module's title
   * stays.
   */
  private void onNewPlace(Place newPlace) {
    // Every navigation marks the menu as closed.
    menuOpen = false;
    // The dashboard, My Peldavik, data mover and maintenance task places set their titles without
    // any access check.
    if (newPlace instanceof MainPageState) {
      view.setModuleTitleLabel(MESSAGES.dashboard());
    } else if (newPlace instanceof MyPeldavikPageState) {
      view.setModuleTitleLabel(MESSAGES.myPeldavik());
    } else if (newPlace instanceof DeviceListState
               && ((DeviceListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.devices());
    } else if (newPlace instanceof VolumeListState
               && ((VolumeListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.volumes());
    } else if (newPlace instanceof PolicyListState
               && ((PolicyListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.policies());
    } else if (newPlace instanceof DataMoverListState) {
      view.setModuleTitleLabel(MESSAGES.dataMover());
    } else if (newPlace instanceof MaintenanceTaskListState) {
      view.setModuleTitleLabel(MESSAGES.tasks());
    } else if (newPlace instanceof ClientListState
               && ((ClientListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.clients());
    } else if (newPlace instanceof ServiceListState
               && ((ServiceListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.services());
    } else if (newPlace instanceof RuleListState
               && ((RuleListState) newPlace).isAccessGranted(this.userPrivileges)) {
      // RuleListState is shown with the "Alerting Rules" title, unlike AlertListState, which uses
      // the "Alerts" title.
      view.setModuleTitleLabel(MESSAGES.alertRules());
    } else if (newPlace instanceof CertificateConfigState
               && ((CertificateConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.certificateConfig());
    } else if (newPlace instanceof CsrConfigState
                     && ((CsrConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.csrConfig());
    } else if (newPlace instanceof QuotaListState
               && ((QuotaListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.quotas());
    } else if (newPlace instanceof AlertListState
               && ((AlertListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.alerts());
    } else if (newPlace instanceof AuditLogListState
               && ((AuditLogListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.auditLog());
    } else if (newPlace instanceof EncryptionConfigState
               && ((EncryptionConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(MESSAGES.encryption());
    } else if (newPlace instanceof UserConfigState
               && ((UserConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      // These config pages take their titles from other message sets rather than from
      // WidgetMessages.
      view.setModuleTitleLabel(SubMenuConfigsWidget.MESSAGES.userDirectory());
    } else if (newPlace instanceof DirectoryConfigState
               && ((DirectoryConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(SharedMessages.MESSAGES.directoryService());
    } else if (newPlace instanceof NetworkConfigState
               && ((NetworkConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(SubMenuConfigsWidget.MESSAGES.network());
    } else if (newPlace instanceof NfsConfigState
               && ((NfsConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(SubMenuConfigsWidget.MESSAGES.nfs());
    } else if (newPlace instanceof NotificationRuleListState
               && ((NotificationRuleListState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(SubMenuConfigsWidget.MESSAGES.notifications());
    } else if (newPlace instanceof ExternalStorageConfigState
               && ((ExternalStorageConfigState) newPlace).isAccessGranted(this.userPrivileges)) {
      view.setModuleTitleLabel(SubMenuConfigsWidget.MESSAGES.externalStorage());
    } else if ((newPlace instanceof SmtpConfigState
                && ((SmtpConfigState) newPlace).isAccessGranted(this.userPrivileges))
               || (newPlace instanceof S3ConfigState
                   && ((S3ConfigState) newPlace).isAccessGranted(this.userPrivileges))
               || (newPlace instanceof HealthManagerConfigState
                   && ((HealthManagerConfigState) newPlace).isAccessGranted(this.userPrivileges))
               || (newPlace instanceof GeneralConfigState
                   && ((GeneralConfigState) newPlace).isAccessGranted(this.userPrivileges))
               || (newPlace instanceof DeviceManagerConfigState
                   && ((DeviceManagerConfigState) newPlace).isAccessGranted(this.userPrivileges))
               || (newPlace instanceof LicenseConfigState
                   && ((LicenseConfigState)newPlace).isAccessGranted(userPrivileges))
               || (newPlace instanceof DnsConfigState
            	   && ((DnsConfigState)newPlace).isAccessGranted(userPrivileges))) {
      view.setModuleTitleLabel(MESSAGES.config());
    }
  }

  /**
   * Returns without requesting anything unless the privileges give the LICENSE feature full or
   * read-only access. Users without license rights therefore never trigger the request, and the
   * header's license display is left untouched.
   */
  private void requestLicense() {
    if (!userPrivileges.hasAccessToFeature(
        UserPrivileges.UiFeature.LICENSE,
        UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY)) {
      return;
    }

    // CALLER_ID identifies this presenter to the cache, and an empty string is passed as the third
    // argument.
    licenseDataCache.sendRequest(false, CALLER_ID, "",
                                 new AbstractDataModel.ResponseCallback<License>() {
          @Override
          public void onSuccess(License result) {
            // The view receives the license as returned; the presenter keeps no copy of it.
            view.setLicense(result);
          }

          @Override
          public void onFailure(Throwable error) {
            rpcErrorHandler.handleRpcError(error);
          }

          @Override
          public void onCancelled() {
          }
        });
  }

}
