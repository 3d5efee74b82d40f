/*
 * Builds the editor for one NFS export group: a header with a delete button, then two tables, one
 * holding export entry widgets and one holding network entries, each with an add label that
 * appends a blank entry. setData turns an ExportGroup into entry widgets and keeps it as the
 * baseline. hasChanges compares the current entries against that baseline, extractConfig builds a
 * new ExportGroup from it plus the current entries, and validateAndGetMessage asks each entry in
 * turn. The readOnly field is shared state: every entry created later, whether by setData or by an
 * add label, takes its current value.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkConfigElement;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkScopeEntryWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.Export;
import com.peldavik.ui.webconsole.shared.configs.ExportGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Control to specify export groups for the NFS server.
 * Allow the user to edit a list of {@link Export} entries 
 * and to specify on which networks NFS clients can access the volumes.
 */
public class ExportGroupWidget extends Composite implements NfsConfigEntry, HasConfigurationForm<ExportGroup> {

  public interface WidgetMessages extends Messages {
    
    @DefaultMessage("Export group")
    @Description(value = "Header")
    String configTitle();
    
    @DefaultMessage("Remove configuration")
    @Description(value = "Item")
    String delete();
    
    @DefaultMessage("A group of NFS exports.")
    @Description(value = "Description")
    String description();
    
    @DefaultMessage("Exports")
    @Description(value = "Header")
    String exports();

    @DefaultMessage("Specify the NFS exports and its parameters")
    @Description(value = "Item")
    String exportsDescription();

    @DefaultMessage("Add export")
    @Description(value = "Button")
    String addExport();

    @DefaultMessage("Networks")
    @Description(value = "Header")
    String networkRestriction();

    @DefaultMessage("The networks configuration determines from which networks "
            + "NFS clients can access the export group. If empty, the export "
            + "group will be accessible from all networks.")
    @Description(value = "Description")
    String networkRestrictionDescription();

    @DefaultMessage("Add network")
    @Description(value = "Button")
    String addNetwork();
  }

  /**
   * Translations interface for strings used by this widget.
   */
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * This nested enum shadows the package-level ScopeKey inside this class, so both containers here
   * are keyed by these two constants. Each container uses a single cell.
   */
  enum ScopeKey {
    EXPORT, NETWORK
  }

  /**
   * Pixel margins that indent the two tables under the header and leave space below them.
   */
  private final static double FORM_PANEL_MARGIN_LEFT_PX = 41;
  private final static double FORM_PANEL_MARGIN_BOTTOM_PX = 71;

  private final static double ADD_LABEL_WIDTH_PX = 100;
  
  /**
   * Fires with a null payload when the delete button is clicked. The parent registers through
   * addRemoveClickObserver.
   */
  private final Observable<Void> deleteObservable = Observable.createObservable();

  private com.google.gwt.user.client.ui.Button deleteButton;
  
  private ScopesContainer<ScopeKey, RemovableScopeWidget> exportEntriesContainer;
  private ScopesContainer<ScopeKey, RemovableScopeWidget> networkEntriesContainer;

  private AddScopeEntryLabel addExportLabel;
  private AddScopeEntryLabel addNetworkLabel;

  /**
   * Read by the add-label click handlers and by setData when they create entries, so new entries
   * match the current mode.
   */
  private boolean readOnly;

  private VolumeResolver volumeResolver;
  
  /**
   * Starts as a freshly generated id, is replaced by a non-empty id from setData, and is always
   * written into extractConfig's result.
   */
  private String exportGroupId;
  /**
   * The last loaded group, or null for a group created in the UI. It is the baseline for
   * hasChanges and the builder seed for extractConfig.
   */
  private ExportGroup data;

  /**
   * Creates an new empty widget.
   */
  public ExportGroupWidget(final VolumeResolver volumeResolver) {
    // A new group gets an id at once, so extractConfig can set one even when setData is never
    // called.
    this.exportGroupId = Tools.uuid();
    this.volumeResolver = volumeResolver;
    FlowPanel rootPanel = new FlowPanel();
    rootPanel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
    rootPanel.getElement().getStyle().setMarginBottom(
        APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);

    // Box headline
    FlexTableExtended box = new FlexTableExtended(0);
    Label headerLabel = new Label(MESSAGES.configTitle());
    headerLabel.addStyleName(APPStyle.getCss().tableBoxHeader());
    box.setWidget(0, 0, headerLabel);

    // Box description
    HTML infoLabel = new HTML(MESSAGES.description());
    infoLabel.addStyleName(APPStyle.getCss().label12_18_M_g());
    infoLabel.addStyleName(APPStyle.getCss().configTextField());
    box.setWidget(1, 0, infoLabel);

    // Delete button
    deleteButton = new Button(MESSAGES.delete());   
    deleteButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
    deleteButton.getElement().getStyle().setMarginLeft(104.0, Unit.PX);
    deleteButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Void observers receive null.
        deleteObservable.notifyObservers(null);
      }
    });
    box.setWidget(1, 1, deleteButton);

    rootPanel.add(box);

    FlowPanel tables = new FlowPanel();
    tables.getElement().getStyle().setMarginLeft(FORM_PANEL_MARGIN_LEFT_PX, Unit.PX);
    tables.getElement().getStyle().setMarginBottom(FORM_PANEL_MARGIN_BOTTOM_PX, Unit.PX);
    rootPanel.add(tables);

    ConfigTable exportTable =
        new ConfigTable(MESSAGES.exports(), MESSAGES.exportsDescription(), true);
    exportTable.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
    exportTable.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);

    tables.add(exportTable);

    // Export entries
    exportEntriesContainer = new ScopesContainer<ScopeKey, RemovableScopeWidget>(false);
    exportEntriesContainer.addScopeCell(ScopeKey.EXPORT);
    exportTable.addRow(exportEntriesContainer);

    addExportLabel = new AddScopeEntryLabel(MESSAGES.addExport()) {

      @Override
      protected void processClick() {
        // A null export creates a blank entry. readOnly here is the outer field, read at click
        // time rather than at construction.
        ExportEntryWidget entry = createExportEntryWidget(null, readOnly, volumeResolver);
        exportEntriesContainer.addScopeCellEntry(ScopeKey.EXPORT, entry);
        // Only entries added by the user get the flash style; entries loaded by setData do not.
        entry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
      }
    };
    addExportLabel.addStyleName(APPStyle.getCss().label14_18_R());
    addExportLabel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    addExportLabel.getElement().getStyle().setWidth(ADD_LABEL_WIDTH_PX, Unit.PX);

    exportTable.addRow(addExportLabel);

    // network configuration table

    ConfigTable networkTable =
        new ConfigTable(MESSAGES.networkRestriction(), MESSAGES.networkRestrictionDescription(),
            true);
    networkTable.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
    networkTable.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);

    tables.add(networkTable);

    // Network entries
    networkEntriesContainer = new ScopesContainer<ScopeKey, RemovableScopeWidget>(false);
    networkEntriesContainer.addScopeCell(ScopeKey.NETWORK);
    networkTable.addRow(networkEntriesContainer);

    addNetworkLabel = new AddScopeEntryLabel(MESSAGES.addNetwork()) {

      @Override
      protected void processClick() {
        NetworkScopeEntryWidget entry = createNetworkEntryWidget(null, readOnly);
        networkEntriesContainer.addScopeCellEntry(ScopeKey.NETWORK, entry);
        entry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
      }
    };

    addNetworkLabel.addStyleName(APPStyle.getCss().label14_18_R());
    addNetworkLabel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    addNetworkLabel.getElement().getStyle().setWidth(ADD_LABEL_WIDTH_PX, Unit.PX);

    networkTable.addRow(addNetworkLabel);

    // Composite requires initWidget exactly once before the widget is used, so it comes after the
    // whole tree is built.
    initWidget(rootPanel);
  }

  @Override
  public HandlerRegistration addRemoveClickObserver(final Observer<Void> observer) {
    return deleteObservable.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    // Removes all entries but leaves exportGroupId and data untouched.
    exportEntriesContainer.clearScopeCells();
    networkEntriesContainer.clearScopeCells();
  }

  @Override
  public void setData(final ExportGroup data) {
    // Stored before the null check, so a null input also resets the baseline that hasChanges and
    // extractConfig use.
    this.data = data;

    if (data == null) {
      setDefaults();
      return;
    }

    // A null or empty id keeps the id generated in the constructor.
    if (!Strings.isNullOrEmpty(data.getId())) {
      this.exportGroupId = data.getId();
    }
    
    // Check to set exports
    if (data.getExports() != null) {
      // Entries are appended to what the container already holds; nothing here removes existing
      // entries.
      for (Export export : data.getExports()) {
        exportEntriesContainer.addScopeCellEntry(
            ScopeKey.EXPORT, 
            createExportEntryWidget(export, readOnly, volumeResolver));
      }
    }

    // Check if network restrictions are set
    if (data.getRestrictToClientNetworks() != null) {
      // Each stored string is wrapped in a NetworkConfigElement for the entry widget.
      for (String cidrNetworkString : data.getRestrictToClientNetworks()) {
        networkEntriesContainer.addScopeCellEntry(ScopeKey.NETWORK,
            createNetworkEntryWidget(new NetworkConfigElement(cidrNetworkString), readOnly));
      }
    }
  }

  @Override
  public void setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
    // Existing entries are switched below; entries created later read the field.
    deleteButton.setEnabled(!readOnly);

    // The cast holds because this class only ever adds ExportEntryWidget instances to the EXPORT
    // cell.
    for (RemovableScopeWidget exportEntryWidget : exportEntriesContainer
        .getCellEntries(ScopeKey.EXPORT)) {
      ((ExportEntryWidget) exportEntryWidget).setReadOnly(readOnly);
    }

    addExportLabel.disableClick(readOnly);
    
    // Likewise, only NetworkScopeEntryWidget instances are added to the NETWORK cell.
    for (RemovableScopeWidget networkEntryWidget : networkEntriesContainer
        .getCellEntries(ScopeKey.NETWORK)) {
      ((NetworkScopeEntryWidget) networkEntryWidget).setReadOnly(readOnly);
    }
    
    addNetworkLabel.disableClick(readOnly);
  }

  @Override
  public String getConfigId() {
    return this.exportGroupId;
  }

  @Override
  public boolean hasChanges() {
    boolean hasChanges = false;
    // With no baseline, an empty form counts as unchanged and any single entry in either table
    // counts as a change.
    if (data == null) {
      // At least one of the panels is set
      hasChanges |=
          exportEntriesContainer.hasCellEntries(ScopeKey.EXPORT)
              || networkEntriesContainer.hasCellEntries(ScopeKey.NETWORK);
      return hasChanges;
    }

    for (RemovableScopeWidget widget : exportEntriesContainer.getCellEntries(ScopeKey.EXPORT)) {
      // Edits inside entries are detected here; adding or removing an export entry is caught by
      // comparing the entry count against data.getExports().
      hasChanges |= ((ExportEntryWidget) widget).hasChanges();
    }
    int origExportCount = data.getExports() == null ? 0 : data.getExports().size();
    // Example: two exports were loaded and the user removes one, so 1 != 2 flags a change even if
    // the remaining entry is untouched.
    hasChanges |= exportEntriesContainer.getCellEntries(ScopeKey.EXPORT).size() != origExportCount;

    if (data.getRestrictToClientNetworks() != null && !data.getRestrictToClientNetworks().isEmpty()) {
      Set<String> origNetworkRestrictions = new HashSet<>(data.getRestrictToClientNetworks());
      Set<String> actualNetworkRestrictions = new HashSet<>();
      for (RemovableScopeWidget widget : networkEntriesContainer
          .getCellEntries(ScopeKey.NETWORK)) {
        NetworkScopeEntryWidget networkWidget = (NetworkScopeEntryWidget) widget;
        String widgetNetworkConfig = networkWidget.getNetworkInCIDR();

        if (!origNetworkRestrictions.contains(widgetNetworkConfig)) {
          return true;
        }
        actualNetworkRestrictions.add(widgetNetworkConfig);      
      }
      if (origNetworkRestrictions.size() != actualNetworkRestrictions.size()) {
        return true;
      }
    } else if (networkEntriesContainer.hasCellEntries(ScopeKey.NETWORK)) {
      return true;
    }

    // The network checks can only return true early, so reaching here leaves the result to the
    // export checks.
    return hasChanges;
  }

  /**
   * Returns the {@link ExportGroup} data objects from the client-side only edit/create form in this Widget.
   */
  public ExportGroup extractConfig() {
    ExportGroup.Builder builder = new ExportGroup.Builder();
    if (data != null) {
      // Starting from the loaded group keeps any of its fields that this form does not edit.
      builder = data.toBuilder();
    }
    builder.id(exportGroupId);

    List<RemovableScopeWidget> exportEntries = exportEntriesContainer.getCellEntries(ScopeKey.EXPORT);
    final List<Export> editedExports = new ArrayList<>();
    for (RemovableScopeWidget widget : exportEntries) {
      editedExports.add(((ExportEntryWidget) widget).getExport());
    }    
    // Exports are kept in the order the entries appear in the container.
    builder.exports(editedExports);
    
    // Collected in a HashSet, so repeated CIDR strings collapse to one. The resulting list order
    // follows the set, not the order of the widgets.
    final Set<String> editedRestrictions = new HashSet<>();
    for (RemovableScopeWidget widget : networkEntriesContainer.getCellEntries(ScopeKey.NETWORK)) {
      NetworkScopeEntryWidget networkWidget = (NetworkScopeEntryWidget) widget;
      editedRestrictions.add(networkWidget.getNetworkInCIDR());
    }
    builder.restrictToClientNetworks(new ArrayList<>(editedRestrictions));

    return builder.build();
  }

  @Override
  public ValidationResult validateAndGetMessage() {
    // Exports are checked before networks, and the first invalid entry's result is returned, so
    // only one message surfaces.
    for (RemovableScopeWidget exportEntry :exportEntriesContainer.getCellEntries(ScopeKey.EXPORT)) {
      ValidationResult r = ((ExportEntryWidget) exportEntry).validateAndGetMessage();
      if (!r.isValid()) {
        return r;
      }
    }

    for (RemovableScopeWidget networkEntry : networkEntriesContainer.getCellEntries(ScopeKey.NETWORK)) {
      ValidationResult r = ((NetworkScopeEntryWidget) networkEntry).validateAndGetMessage();
      if (!r.isValid()) {
        return r;
      }
    }
    return ValidationResult.createValid();
  }
  
  /**
   * Intentionally a no-op; this entry has no operator.
   */
  @Override
  public void showOperator(boolean operatorVisible) {
    // Not needed here
  }
  
  @Override
  public void setOperatorValue(String operatorValue) {
    // Not needed here  
  }
  
  /**
   * readOnly is applied before setData. export is null when the add label creates a blank entry.
   */
  private static ExportEntryWidget createExportEntryWidget(@Nullable 
      Export export, final boolean readOnly, final VolumeResolver volumeResolver) {
    ExportEntryWidget exportWidget = new ExportEntryWidget(volumeResolver);
    exportWidget.setReadOnly(readOnly);
    exportWidget.setData(export);
    return exportWidget;
  }

  /**
   * networkConfigElement is null when the add label creates a blank entry.
   */
  private static NetworkScopeEntryWidget createNetworkEntryWidget(
      NetworkConfigElement networkConfigElement, final boolean readOnly) {
    NetworkScopeEntryWidget networkEntryWidget = new NetworkScopeEntryWidget();
    networkEntryWidget.setReadOnly(readOnly);
    networkEntryWidget.setData(networkConfigElement);
    return networkEntryWidget;
  }
}
