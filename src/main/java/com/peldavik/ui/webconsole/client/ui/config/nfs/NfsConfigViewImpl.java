/*
 * Hosts the NFS configuration form: an export-group table, a virtual-IP table and a warning label
 * inside a ConfigurationForm. setData pushes an NfsConfig's groups into both tables and sets
 * read-only mode from the user's NFS_CONFIG privilege. When the superclass saves, isValid checks
 * virtual-IP groups, then export groups, and shows the first failure in the label.
 * saveConfiguration then sends a SetNfsConfigRequest with the current groups and the ids to delete
 * to the save observers. discardChanges only notifies refresh observers.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;
import com.peldavik.ui.webconsole.shared.configs.SetNfsConfigRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of the {@link NfsConfigView} The class defines (statically)
 * which configs are available.
 */
@Singleton
public class NfsConfigViewImpl extends ConfigurationForm implements NfsConfigView {

  /**
   * Receives the request built by extractNfsConfig each time the form saves.
   */
  private final Observable<SetNfsConfigRequest> saveObservable =
      Observable.createObservable();
  private final Observable<Void> refreshObservable = Observable.createObservable();

  /**
   * The last loaded config. While it is null, hasChanges compares both tables against their
   * defaults.
   */
  private NfsConfig data;
  
  private UserPrivileges userPrivileges;
  
  private FlowPanel nfsConfigPanel;
  private VirtualIpConfigTable virtualIpConfigTable;
  private ExportConfigTable exportConfigTable;

  private Label warningLabel;

  @Inject
  public NfsConfigViewImpl(UserPrivileges userPrivileges, VolumeResolver volumeResolver) {
    this.userPrivileges = userPrivileges;
    
    nfsConfigPanel = new FlowPanel();
    // The panel is registered with the superclass container first; the export table is then added
    // above the virtual-IP table and the warning label.
    super.addConfigContainerEntry(nfsConfigPanel);

    exportConfigTable = new ExportConfigTable(volumeResolver);
    nfsConfigPanel.add(exportConfigTable);

    virtualIpConfigTable = new VirtualIpConfigTable();
    nfsConfigPanel.add(virtualIpConfigTable);

    warningLabel = new Label();
    warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
    warningLabel.addStyleName(APPStyle.getCss().labelError());
    warningLabel.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
    nfsConfigPanel.add(warningLabel);

    // Leaves a newly built view in the default state with the save button enabled.
    setDefaults();
  }

  @Override
  public HandlerRegistration addSaveObserver(final Observer<SetNfsConfigRequest> observer) {
    return saveObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRefreshObserver(final Observer<Void> observer) {
    return refreshObservable.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    super.setSaveButtonEnabled(true);
    exportConfigTable.setDefaults();
    virtualIpConfigTable.setDefaults();
    warningLabel.setText("");
  }

  @Override
  public void setData(final NfsConfig data) {
    this.data = data;
    
    // Applied before the null check, so the privilege rule holds even for null data. Anything
    // short of FULL access makes the form read-only.
    setReadOnly(!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.NFS_CONFIG,
        UserPrivileges.AccessType.FULL));

    if (data == null) {
      setDefaults();
      return;
    }
    super.setSaveButtonEnabled(true);

    exportConfigTable.setData(data.getExportGroups());
    virtualIpConfigTable.setData(data.getVirtualIpGroups());

    warningLabel.setText("");
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // In read-only mode the form buttons are hidden, not just disabled.
    super.setButtonsVisible(!readOnly);

    exportConfigTable.setReadOnly(readOnly);
    virtualIpConfigTable.setReadOnly(readOnly);
  }

  @Override
  public boolean hasChanges() {
    // Without loaded data both tables are asked against their defaults.
    if (data == null) {
      // DATA is not set --> But maybe the user has setup some config hence we compare against
      // default
      return exportConfigTable.hasChanges() | virtualIpConfigTable.hasChanges();
    } else {
      boolean fileProtectionGroupsChanged = false;
      // When we have a configuration, we have to checks their content
      return fileProtectionGroupsChanged | exportConfigTable.hasChanges()
          | virtualIpConfigTable.hasChanges();
    }
  }

  @Override
  public void reset() {
    warningLabel.setText("");
  }

  @Override
  public void resetScroll() {
    Window.scrollTo(0, 0);
  }

  @Override
  public void clearAll() {
    super.clear();
  }

  @Override
  protected boolean isValid() {
    // Cleared first so that a message from an earlier failed attempt does not stay after a passing
    // validation.
    warningLabel.setText("");

    // Validate virtual ip groups
    ValidationResult virtualIpGroupValidationResult = virtualIpConfigTable.validate();
    // Only the first failing table's message is shown, with virtual-IP groups checked before
    // export groups.
    if (!virtualIpGroupValidationResult.isValid()) {
      warningLabel.setText(virtualIpGroupValidationResult.getInvalidMessage());
      return false;
    }

    // Validate export groups
    ValidationResult exportConfigValidationResult = exportConfigTable.validate();
    if (!exportConfigValidationResult.isValid()) {
      warningLabel.setText(exportConfigValidationResult.getInvalidMessage());
      return false;
    }
    
    return true;
  }

  @Override
  protected void saveConfiguration() {
    // The request is built at save time from the tables' current state.
    saveObservable.notifyObservers(extractNfsConfig());
  }

  @Override
  protected void discardChanges() {
    // Void observers receive null; reloading is left to the observer.
    refreshObservable.notifyObservers(null);
  }
  
  private SetNfsConfigRequest extractNfsConfig() {
    SetNfsConfigRequest.Builder configBuilder = new SetNfsConfigRequest.Builder();
    configBuilder.exportGroups(this.exportConfigTable.extractExportGroups());
    // Groups removed in the table are sent by id so they can be deleted alongside the updates.
    configBuilder.exportGroupsToDelete(this.exportConfigTable.getRemovedExportGroupIds());

    configBuilder.virtualIpGroups(this.virtualIpConfigTable.extractVirtualIpGroups());
    configBuilder.vipGroupsToDelete(this.virtualIpConfigTable.getRemovedVirtualIpGroupIds());

    return configBuilder.build();
  }

}
