/*
 * Shows and edits the general settings in one form with three sections: the cluster name, the
 * switch for uploading client crash reports, and the audit log retention time. The fields start
 * from GeneralConfig defaults, then setData fills them from loaded data and sets read-only mode
 * from the user's privileges. hasChanges compares the fields with the loaded data, or with the
 * defaults for any part that was not loaded. Saving builds an UpdateGeneralConfiguration from the
 * fields and passes it to save observers, while discarding only notifies refresh observers, so
 * registered observers carry out both actions.
 */
package com.peldavik.ui.webconsole.client.ui.config.general;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.configs.AuditLogConfiguration;
import com.peldavik.ui.webconsole.shared.configs.ClientConfig;
import com.peldavik.ui.webconsole.shared.configs.ClusterConfiguration;
import com.peldavik.ui.webconsole.shared.configs.GeneralConfig;
import com.peldavik.ui.webconsole.shared.configs.UpdateGeneralConfiguration;

import javax.inject.Inject;

/**
 * Keeps the last loaded configuration in data and the current user input in three widgets; the
 * overridden ConfigurationForm methods read and write these two sides.
 */
public class GeneralConfigViewImpl extends ConfigurationForm implements GeneralConfigView {

  /**
   * GWT generates the implementation through GWT.create; each DefaultMessage is the text used when
   * no translation exists.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Client Crash Reports")
    @Description("Title")
    String clientConfigTitle();

    @DefaultMessage("https://crash-reports.example must be accessible from the " +
            "client machines to make automatic upload possible.")
    @Description("Message")
    String clientExplainingMessage();

    @DefaultMessage("Allow automatic upload of client crash information to Examplesoft support")
    @Description("Item label")
    String enableClientMinidump();

    @DefaultMessage("Clients need to be remounted to get the configuration applied.")
    @Description("Message")
    String preSaveInfo();

    @DefaultMessage("Device Manager")
    @Description("Title")
    String dmConfigTitle();

    @DefaultMessage("Device mode of newly created data devices")
    @Description("Item label")
    String setCreatedDataDeviceOnline();

    @DefaultMessage("Device mode of newly created metadata devices")
    @Description("Item label")
    String setCreatedMetadataDeviceOnline();

    @DefaultMessage("Check filesystem on mount")
    @Description("Item label")
    String fsckBeforeMountListBox();

    @DefaultMessage("Cluster")
    @Description("Title")
    String clusterConfigTitle();

    @DefaultMessage("Cluster name")
    @Description("Item label")
    String clusterName();

    @Messages.DefaultMessage("Audit log")
    @LocalizableResource.Description("Title")
    String auditLogConfigTitle();

    @Messages.DefaultMessage("Audit log record retention time")
    @LocalizableResource.Description("Title")
    String purgeEntriesAfter();
  }

  /**
   * Client bundle for this view's stylesheet; Css maps the class names in that file to Java
   * methods.
   */
  public interface Resources extends ClientBundle {
    @Source("css/GeneralConfigViewImpl.css")
    Css css();

    interface Css extends CssResource {
      String switchRight();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  /**
   * Read once in the static block and shared by every instance; setDefaults, reset, hasChanges and
   * extractConfig all fall back to it.
   */
  private static final GeneralConfig DEFAULT_CONFIG;

  static {
    // Injects the stylesheet once at class load so switchRight and related class names resolve
    // before any instance is built.
    CSS.ensureInjected();
    DEFAULT_CONFIG = GeneralConfig.getDefault();
  }

  private UserPrivileges userPrivileges;
  private SwitchEntry enableClientMinidumpSwitch;
  private TextBox clusterNameField;
  /**
   * Null until setData gets a non-null configuration, or after it gets null; hasChanges then
   * compares every field with the defaults.
   */
  private GeneralConfig data;
  /**
   * Fired with a null payload when the user discards changes.
   */
  private final Observable<Void> refreshObservable = Observable.createObservable();
  /**
   * Carries the update built from the form to whoever saves it.
   */
  private final Observable<UpdateGeneralConfiguration> saveObservable =
      Observable.createObservable();
  private RetentionTimeWidget purgeAuditLogWidget;

  /**
   * Builds three sections in order (cluster, client crash reports, audit log), each a FlowPanel
   * registered through addConfigContainerEntry with a styled header label.
   */
  @Inject
  public GeneralConfigViewImpl(UserPrivileges userPrivileges) {
    this.userPrivileges = userPrivileges;

    FlowPanel clusterBox = new FlowPanel();
    clusterBox.addStyleName(APPStyle.getCss().configBox());
    addConfigContainerEntry(clusterBox);
    Label clusterHeaderLabel = new Label(MESSAGES.clusterConfigTitle());
    clusterHeaderLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    clusterBox.add(clusterHeaderLabel);

    // The label sits in row 0 and the text field in row 1, with bottom padding on the label cell
    // to space them apart.
    FlexTableExtended clusterConfigTable = new FlexTableExtended(0);
    clusterBox.add(clusterConfigTable);
    Label clusterNameLabel = new Label(MESSAGES.clusterName());
    clusterNameLabel.addStyleName(APPStyle.getCss().label12_18_M_g());
    clusterConfigTable.setWidget(0, 0, clusterNameLabel);
    clusterConfigTable.getCellFormatter().getElement(0, 0).getStyle()
        .setPaddingBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    clusterNameField = new TextBox();
    clusterNameField.addStyleName(APPStyle.getCss().inputField());
    clusterConfigTable.setWidget(1, 0, clusterNameField);

    FlowPanel clientBox = new FlowPanel();
    clientBox.addStyleName(APPStyle.getCss().configBox());
    addConfigContainerEntry(clientBox);
    Label clientHeaderLabel = new Label(MESSAGES.clientConfigTitle());
    clientHeaderLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    clientBox.add(clientHeaderLabel);

    enableClientMinidumpSwitch = new SwitchEntry(MESSAGES.enableClientMinidump());
    clientBox.add(enableClientMinidumpSwitch);

    // Two warnings follow the switch: one about reaching the upload host, and one saying clients
    // need a remount before the setting applies.
    SeverityMessage explainingMessage =
        new SeverityMessage(MESSAGES.clientExplainingMessage(), SeverityMessage.Level.WARNING);
    explainingMessage.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
    clientBox.add(explainingMessage);
    SeverityMessage preSaveInfo =
        new SeverityMessage(MESSAGES.preSaveInfo(), SeverityMessage.Level.WARNING);
    preSaveInfo.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
    clientBox.add(preSaveInfo);

    FlowPanel auditLogBox = new FlowPanel();
    auditLogBox.addStyleName(APPStyle.getCss().configBox());
    addConfigContainerEntry(auditLogBox);
    Label auditLogConfigTitle = new Label(MESSAGES.auditLogConfigTitle());
    auditLogConfigTitle.addStyleName(APPStyle.getCss().contentBoxHeader());
    auditLogBox.add(auditLogConfigTitle);
    purgeAuditLogWidget = new RetentionTimeWidget();
    auditLogBox.add(
        new ConfigEntry(MESSAGES.purgeEntriesAfter(), purgeAuditLogWidget, 0.0));

    // Runs after every field exists, since setDefaults writes to all three.
    setDefaults();
  }

  @Override
  public HandlerRegistration addSaveObserver(Observer<UpdateGeneralConfiguration> observer) {
    // Removing the returned registration stops that observer from receiving later saves.
    return saveObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
    return refreshObservable.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    // Uses the OrEmpty getter so a default with no name shows an empty field; setData passes
    // getClusterName as it is.
    clusterNameField.setText(DEFAULT_CONFIG.getClusterConfig().getClusterNameOrEmpty());
    enableClientMinidumpSwitch.setSwitchOn(DEFAULT_CONFIG.getClientConfig().isEnableMinidumpUploads());
    purgeAuditLogWidget.setHours(DEFAULT_CONFIG.getAuditLogConfig().getPurgEntriesAfterHours());
  }

  @Override
  public void setData(GeneralConfig data) {
    // Stores the data before the null check so hasChanges knows whether to compare against
    // defaults or loaded values. Read-only mode follows user privileges even when data is null.
    this.data = data;
    // Privileges are checked again on every load, so each setData call recomputes read-only mode.
    setReadOnly(!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.GENERAL_CONFIG,
        UserPrivileges.AccessType.FULL));
    if (data == null) {
      return;
    }
    // Sections missing from the data leave their fields unchanged, so earlier values or defaults
    // remain visible.
    if (data.getClientConfig() != null) {
      enableClientMinidumpSwitch.setSwitchOn(data.getClientConfig().isEnableMinidumpUploads());
    }
    if (data.getClusterConfig() != null) {
      clusterNameField.setText(data.getClusterConfig().getClusterName());
    }
    if (data.getAuditLogConfig() != null) {
      purgeAuditLogWidget.setHours(data.getAuditLogConfig().getPurgEntriesAfterHours());
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Hides the save and discard buttons as well, so read-only users cannot submit.
    super.setButtonsVisible(!readOnly);
    enableClientMinidumpSwitch.setEnabled(!readOnly);
    clusterNameField.setEnabled(!readOnly);
    purgeAuditLogWidget.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    // Without loaded data, changes are measured against the defaults; an empty custom retention
    // always counts as a change.
    if (data == null) {
      // The null test on the retention hours comes before the comparison, so the comparison never
      // gets a null value.
      return !clusterNameField.getText()
          .equals(DEFAULT_CONFIG.getClusterConfig().getClusterNameOrEmpty())
          || enableClientMinidumpSwitch.getValue() != DEFAULT_CONFIG.getClientConfig()
              .isEnableMinidumpUploads()
          || purgeAuditLogWidget.getHours() == null
          || purgeAuditLogWidget.getHours() != DEFAULT_CONFIG.getAuditLogConfig()
          .getPurgEntriesAfterHours();
    }
    ClusterConfiguration clusterConfig = data.getClusterConfig();
    ClientConfig clientConfig = data.getClientConfig();
    AuditLogConfiguration auditLogConfig = data.getAuditLogConfig();

    // Each section's result is ORed in, so one differing field is enough; a section missing from
    // the loaded data is compared with the defaults, as in the no-data branch.
    boolean changes = false;
    if (clusterConfig == null) {
      changes |= !clusterNameField.getText()
          .equals(DEFAULT_CONFIG.getClusterConfig().getClusterNameOrEmpty());
    } else {
      // A null stored cluster name matches an empty text field, so clearing the field on a
      // nameless cluster is not a change.
      changes |= clusterConfig.getClusterName() != null ? !clusterConfig.getClusterName()
          .equals(clusterNameField.getText()) : !clusterNameField.getText().isEmpty();
    }
    if (clientConfig == null) {
      changes |= enableClientMinidumpSwitch.getValue() != DEFAULT_CONFIG.getClientConfig()
          .isEnableMinidumpUploads();
    } else {
      // A plain boolean comparison, because the switch value and the stored flag are compared
      // directly.
      changes |= clientConfig.isEnableMinidumpUploads() != enableClientMinidumpSwitch.getValue();
    }
    if (auditLogConfig == null) {
      changes |= purgeAuditLogWidget.getHours() == null
          || purgeAuditLogWidget.getHours() != DEFAULT_CONFIG.getAuditLogConfig()
          .getPurgEntriesAfterHours();
    } else {
      // getHours may return null here when the custom box is empty, which counts as a
      // change.
      changes |= purgeAuditLogWidget.getHours() == null
          || auditLogConfig.getPurgEntriesAfterHours() != purgeAuditLogWidget.getHours();
    }
    return changes;
  }

  @Override
  public void reset() {
    // Clears the cluster name to empty rather than the default name, unlike setDefaults.
    clusterNameField.setText("");
    // The switch and the retention widget go back to the defaults, the same as in setDefaults.
    enableClientMinidumpSwitch.setSwitchOn(DEFAULT_CONFIG.getClientConfig().isEnableMinidumpUploads());
    purgeAuditLogWidget.setHours(DEFAULT_CONFIG.getAuditLogConfig().getPurgEntriesAfterHours());
  }

  @Override
  public void resetScroll() {
    // Scrolls the browser window to its top-left corner.
    Window.scrollTo(0, 0);
  }

  @Override
  public void clearAll() {
    // Delegates to the ConfigurationForm clear method without touching data, so hasChanges still
    // compares with the last loaded configuration.
    super.clear();
  }

  @Override
  protected boolean isValid() {
    // No client-side validation; any input may be saved.
    return true;
  }

  @Override
  protected void saveConfiguration() {
    // The update always wraps a complete configuration taken from the current fields.
    UpdateGeneralConfiguration.Builder update = new UpdateGeneralConfiguration.Builder();
    update.generalConfig(extractConfig());
    // The view does not apply or store the update; observers receive it, and data keeps its old
    // value until setData is called again.
    saveObservable.notifyObservers(update.build());
  }

  @Override
  protected void discardChanges() {
    // Discarding asks observers to reload instead of restoring fields locally.
    refreshObservable.notifyObservers(null);
  }

  /**
   * Builds a full configuration from the form, with every section present even if the loaded data
   * lacked one.
   */
  private GeneralConfig extractConfig() {
    GeneralConfig.Builder config = new GeneralConfig.Builder();
    // The cluster name is saved as the raw field text, so an empty field is sent as an empty
    // string. When the custom retention box is empty, getHours returns null and the default
    // retention hours are saved instead, even though hasChanges reported that state as a change.
    config.clientConfig(
        new ClientConfig.Builder().enableMinidumpUploads(enableClientMinidumpSwitch.getValue())
            .build())
        .clusterConfig(
        new ClusterConfiguration.Builder().clusterName(clusterNameField.getText()).build())
        .auditLogConfig(new AuditLogConfiguration.Builder()
            .purgeEntriesAfterHours(
                purgeAuditLogWidget.getHours() == null ? DEFAULT_CONFIG.getAuditLogConfig().getPurgEntriesAfterHours()
                    : purgeAuditLogWidget.getHours()).build());
    // Each builder gets a fresh value, so the result does not share any section objects with data.
    return config.build();
  }
}
