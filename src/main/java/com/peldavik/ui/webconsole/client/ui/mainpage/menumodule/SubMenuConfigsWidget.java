/*
 * Builds the configuration submenu as one flow panel of four titled groups (System, Components,
 * Security, Monitoring) divided by styled empty labels, creating each clickable entry through
 * createSubmenuEntry. That helper registers the entry in a SubModule-keyed map and republishes its
 * clicks as the matching SubModule to observers added through addSubmenuClickedObserver. The map
 * and its click wiring are filled only during construction. setActive uses the map so that at most
 * one entry is highlighted. An event-bus handler sets the visibility of the file encryption entry
 * and the certificate group from the user's privileges.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;

import java.util.Map;

public class SubMenuConfigsWidget extends Composite implements SubMenuGroup {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Configurations menu")
    @LocalizableResource.Description("Title for configurations menu")
    String clickableBar();

    @DefaultMessage("Volume")
    @LocalizableResource.Description("Label for volume configuration item")
    String volumes();

    @DefaultMessage("General")
    @LocalizableResource.Description("Label for general configuration item")
    String general();

    @DefaultMessage("Networks")
    @LocalizableResource.Description("Label for network configuration item")
    String network();

    @DefaultMessage("NFS Gateway Services")
    @LocalizableResource.Description("Label for NFS configuration item")
    String nfs();

    @DefaultMessage("DNS Server")
    @LocalizableResource.Description("Label for DNS configuration item")
    String dns();

    @DefaultMessage("Health Manager")
    @LocalizableResource.Description("Label for health manager configuration item")
    String healthManager();

    @DefaultMessage("Devices")
    @LocalizableResource.Description("Label for health manager configuration item")
    String deviceManager();

    @DefaultMessage("Alerting Rules")
    @LocalizableResource.Description("Label for alert rule configuration item")
    String alertRules();

    @DefaultMessage("Notification Rules")
    @LocalizableResource.Description("Label for notifications setup")
    String notifications();

    @DefaultMessage("SMTP")
    @LocalizableResource.Description("Label for smtp configuration item")
    String smtp();

    @DefaultMessage("License")
    @LocalizableResource.Description("Label for license configuration item")
    String license();

    @DefaultMessage("Client Certificate Permissions")
    @LocalizableResource.Description("Label for certificate configuration item")
    String certificateConfiguration();

    @DefaultMessage("Certificate Signing Requests")
    @LocalizableResource.Description("Label for CSR configuration item")
    String csrConfiguration();

    @DefaultMessage("S3 Gateway Services")
    @LocalizableResource.Description("Label for S3 configuration item")
    String s3();

    @DefaultMessage("System")
    @LocalizableResource.Description("Label for group")
    String systemGroup();

    @DefaultMessage("Components")
    @LocalizableResource.Description("Label for group")
    String componentsGroup();

    @DefaultMessage("Security")
    @LocalizableResource.Description("Label for group")
    String securityGroup();

    @DefaultMessage("Monitoring")
    @LocalizableResource.Description("Label for group")
    String monitoringGroup();

    @DefaultMessage("File Encryption")
    @LocalizableResource.Description("Label for item")
    String fileEncryption();

    @DefaultMessage("User Directory Services")
    @LocalizableResource.Description("Label for item")
    String directoryService();

    @DefaultMessage("User Directory")
    @LocalizableResource.Description("Label for item")
    String userDirectory();

    @DefaultMessage("External Storage Locations")
    @LocalizableResource.Description("Label for item")
    String externalStorage();
  }

  /**
   * Static, so every instance and outside caller shares the same generated message set.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private final Observable<ModuleMenuView.SubModule> subMenuEntryObservable = Observable.createObservable();
  /**
   * One entry per SubModule; a second createSubmenuEntry call for the same key would replace the
   * earlier widget in the map while both stay on screen.
   */
  private final Map<ModuleMenuView.SubModule, SubMenuEntryWidget> entries = Maps.newHashMap();
  /**
   * Kept as fields so the privileges handler can toggle their visibility after construction.
   */
  private SubMenuEntryWidget fileEncryption;
  private FlowPanel certificatesGroup;

  public SubMenuConfigsWidget(final UserPrivileges userPrivileges, EventBus eventBus) {
    FlowPanel widget = new FlowPanel();
    widget.addStyleName(APPStyle.getCss().submenueEntryContainer());

    // System
    widget.add(createGroupLabel(MESSAGES.systemGroup()));
    // Entries appear in the order they are added here, which differs from the declaration order of
    // the SubModule enum.
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.GENERAL, MESSAGES.general()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.LICENSE, MESSAGES.license()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.NETWORK, MESSAGES.network()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.DEVICE_MANAGER, MESSAGES.deviceManager()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.EXTERNAL_STORAGE, MESSAGES.externalStorage()));
    widget.add(createGroupSeparator());

    // Components
    widget.add(createGroupLabel(MESSAGES.componentsGroup()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.HEALTH_MANAGER, MESSAGES.healthManager()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.S3, MESSAGES.s3()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.NFS, MESSAGES.nfs()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.DNS, MESSAGES.dns()));
    widget.add(createGroupSeparator());

    // Security
    widget.add(createGroupLabel(MESSAGES.securityGroup()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.NETWORK_ENCRYPTION, MESSAGES.network()));
    fileEncryption = createSubmenuEntry(ModuleMenuView.SubModule.FILE_ENCRYPTION, MESSAGES.fileEncryption());
    widget.add(fileEncryption);
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.USER_DATABASE, MESSAGES.userDirectory()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.DIRECTORY_SERVICE,
            SharedMessages.MESSAGES.directoryService()));
    // Wrapping the certificate entry in its own panel lets the privileges handler hide it with a
    // single call.
    certificatesGroup = new FlowPanel();
    widget.add(certificatesGroup);
    certificatesGroup.add(createSubmenuEntry(ModuleMenuView.SubModule.CERTIFICATE_CONFIG,
            MESSAGES.certificateConfiguration()));
    widget.add(createGroupSeparator());

    // Monitoring
    widget.add(createGroupLabel(MESSAGES.monitoringGroup()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.SMTP, MESSAGES.smtp()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.ALERT_RULES, MESSAGES.alertRules()));
    widget.add(createSubmenuEntry(ModuleMenuView.SubModule.NOTIFICATIONS, MESSAGES.notifications()));

    initWidget(widget);

    // Both restricted items stay visible until the first UserPrivilegesSetEvent arrives. The
    // handler reads userPrivileges each time it runs, so every later event applies the current
    // privileges again.
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {

      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        fileEncryption.setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.FEATURE_ENCRYPTION,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY));
        certificatesGroup.setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.FEATURE_SERVICE_CERTIFICATES,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY));
      }
    });
  }

  @Override
  public HandlerRegistration addSubmenuClickedObserver(Observer<ModuleMenuView.SubModule> observer) {
    return subMenuEntryObservable.registerObserver(observer);
  }

  @Override
  public void setActive(ModuleMenuView.SubModule subModule, boolean active) {
    // Every entry is cleared first, so a null or unknown subModule, such as
    // CERTIFICATE_SIGNING_REQUESTS which has no entry here, leaves nothing highlighted. Calling
    // with active false also clears them all.
    for (SubMenuEntryWidget entry : entries.values()) {
      entry.setActive(false);
    }
    SubMenuEntryWidget entry = entries.get(subModule);
    if (entry != null) {
      entry.setActive(active);
    }
  }

  /**
   * subModule is final so the anonymous observer can capture it; clicking the SMTP entry, for
   * example, notifies subMenuEntryObservable with SubModule.SMTP.
   */
  private SubMenuEntryWidget createSubmenuEntry(final ModuleMenuView.SubModule subModule, String entryName) {
    SubMenuEntryWidget subMenuWidget = new SubMenuEntryWidget(entryName);
    subMenuWidget.addClickObserver(new Observer<Void>() {

      @Override
      public void update(Void value) {
        subMenuEntryObservable.notifyObservers(subModule);
      }
    });
    // Registration in the map is what lets setActive find this entry later.
    entries.put(subModule, subMenuWidget);
    return subMenuWidget;
  }

  private Label createGroupSeparator() {
    // The text is empty; the separator's look comes entirely from its style class.
    Label separator = new Label("");
    separator.addStyleName(APPStyle.getCss().subMenuGroupSeparator());
    return separator;
  }

  /**
   * Group titles are plain labels that are not stored in the map, so they have no click wiring and
   * setActive never touches them.
   */
  private Label createGroupLabel(String label) {
    Label grouplabel = new Label(label);
    grouplabel.addStyleName(APPStyle.getCss().subMenuGroupTitle());
    return grouplabel;
  }
}
