/*
 * Displays external storage locations as a list of rows, each with a checkbox, an expand toggle
 * and its own action menu, above a toolbar menu and an optional license usage bar. The presenter
 * feeds data in through setData, setDetails, setUsages and setLicense, and learns of user actions
 * through the four add*Observer registrations. Three maps keyed by location id (row widgets,
 * locations, usages) plus the selection and expansion models are the state shared by the data
 * setters, the row observers and the action processor. The header must be generated before
 * setData, setAllSelected or the privileges event run, because only that step assigns
 * allLocationsOptionsBox, which all three dereference.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.ui.config.license.LicenseUsageTable;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionKeys.OperationTypeExternalStorage;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton.Extention;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource.Type;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One injected instance serves the external storage list tab; the generic list view base class
 * supplies the list container, tools area and refresh-hold observable used here.
 */
@Singleton
public class ExternalStorageLocationListViewImpl extends GenericListViewImpl
    implements ExternalStorageLocationListView {

  /**
   * Localizable strings for this view; GWT.create generates the implementation, and each
   * DefaultMessage is the text used when no translation exists.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Name")
    @Description("Table header")
    String titlePanelLabelName();

    @DefaultMessage("Location type")
    @Description("Table header")
    String titlePanelLabelType();

    @DefaultMessage("Usage")
    @Description("Table header")
    String titleUsage();

    @DefaultMessage("Comment")
    @Description("Table header")
    String titlePanelLabelComment();

    @DefaultMessage("No external storage locations")
    @Description("Dialog message")
    String noLocations();

    @DefaultMessage("License usage by external storage")
    @Description("Label")
    String licenseUsage();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Every location goes into this one group, because ListSelection is keyed by group id while this
   * list has no grouping.
   */
  private static final String GROUP_ID = "NONE";

  /**
   * The four observables below re-publish row, menu and header events to the presenter; the
   * add*Observer methods expose them.
   */
  private final Observable<ExternalStorageLocation> updateConfigObservable = Observable.createObservable();
  private final Observable<List<String>> deleteConfigObservable = Observable.createObservable();
  private final Observable<String> expandDetailsObservable = Observable.createObservable();
  private final Observable<List<String>> collapseAllObservable = Observable.createObservable();

  /**
   * Filled only by renderLocations, so it holds rows only for locations present when the list was
   * first built.
   */
  private Map<String, ExternalStorageLocationListEntry> locationListEntriesMap;
  /**
   * Added to or overwritten by setData; entries are removed only in handleViewReset.
   */
  private Map<String, ExternalStorageLocation> locationMap;
  /**
   * Rebuilt on every setUsages call and read by the toolbar menu's enabler and the action
   * processor.
   */
  private Map<String, EntityUsage> usageMap;

  private final ListSelection locationSelection;
  private final ListExpansion locationExpansion;
  private OptionsBox allLocationsOptionsBox;

  private ExternalStorageLocationActionProcessor actionProcessor;
  private UserPrivileges userPrivileges;
  /**
   * Starts empty in the tools area; setLicense clears and refills it on each call.
   */
  private FlowPanel quotaBar;

  /**
   * Wires the action processor's results to this view's observables, builds the toolbar menu and
   * reacts to privilege changes.
   */
  @Inject
  public ExternalStorageLocationListViewImpl(EventBus eventBus, UserPrivileges userPrivileges) {
    super(eventBus);
    this.userPrivileges = userPrivileges;
    this.locationListEntriesMap = new HashMap<String, ExternalStorageLocationListEntry>();
    this.locationMap = new HashMap<String, ExternalStorageLocation>();
    this.usageMap = new HashMap<String, EntityUsage>();
    this.locationSelection = new ListSelection();
    this.locationExpansion = new ListExpansion();
    this.actionProcessor = new ExternalStorageLocationActionProcessor(userPrivileges);

    // After an update or delete, the selection is cleared so a later toolbar action cannot act on
    // ids from the old selection.
    this.actionProcessor.addUpdateConfigObserver(new Observer<ExternalStorageLocation>() {
      @Override
      public void update(ExternalStorageLocation value) {
        updateConfigObservable.notifyObservers(value);
        setAllSelected(false);
      }
    });
    this.actionProcessor.addDeleteConfigObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> value) {
        deleteConfigObservable.notifyObservers(value);
        setAllSelected(false);
      }
    });

    // Toolbar menu actions apply to the whole current selection, whereas a row's menu passes only
    // that row's id.
    final ActionMenu actionMenu = createActionMenu();
    actionMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        actionProcessor.processAction(event.getValue(), locationSelection.getSelection());
      }
    });
    super.addToolsWidget(actionMenu);

    quotaBar = new FlowPanel();
    super.addToolsWidget(quotaBar);
    
    // Selecting needs FULL access, while expanding needs FULL or READONLY; without FULL the
    // toolbar menu is hidden entirely.
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        allLocationsOptionsBox.enableSelectionBox(userPrivileges
            .hasAccessToFeature(UiFeature.EXTERNAL_STORAGE_LOCATION, AccessType.FULL));
        allLocationsOptionsBox.enableExpandButton(userPrivileges.hasAccessToFeature(
            UiFeature.EXTERNAL_STORAGE_LOCATION, AccessType.FULL, AccessType.READONLY));

        actionMenu.setVisible(userPrivileges
            .hasAccessToFeature(UiFeature.EXTERNAL_STORAGE_LOCATION, AccessType.FULL));
      }
    });
  }

  /**
   * Each returned registration can be used to remove the observer again.
   */
  @Override
  public HandlerRegistration addExpandDetailsObserver(Observer<String> observer) {
    return expandDetailsObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer) {
    return collapseAllObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addUpdateConfigObserver(Observer<ExternalStorageLocation> observer) {
    return updateConfigObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addDeleteConfigObserver(Observer<List<String>> observer) {
    return deleteConfigObservable.registerObserver(observer);
  }

  /**
   * Rebuilds the selection model from the new ids, resets expansion, and then builds or refreshes
   * the rows. Duplicate ids collapse into one selection entry because a set is used.
   */
  @Override
  public void setData(List<ExternalStorageLocation> locations) {
    Map<String, Set<String>> locationIdsByGroup = new HashMap<String, Set<String>>();
    Set<String> groupIds = new HashSet<String>();
    for (ExternalStorageLocation location : locations) {
      String groupKey = GROUP_ID;
      groupIds.add(groupKey);
      Set<String> groupLocationIds = locationIdsByGroup.get(groupKey);
      if (groupLocationIds == null) {
        groupLocationIds = new HashSet<String>();
        locationIdsByGroup.put(groupKey, groupLocationIds);
      }
      groupLocationIds.add(location.getId());
    }
    locationSelection.setData(Collections.unmodifiableMap(locationIdsByGroup));
    // Passing nulls clears the expansion state, so the header expand button is only correct again
    // after the next setDetails.
    locationExpansion.setData(null, null);
    // The header checkbox is recomputed from the rebuilt selection rather than kept from before.
    allLocationsOptionsBox.setSelectionBoxValue(locationSelection.getAllState());

    // Rows are built only when the container is empty. For example, an empty list on that first
    // call shows the "no locations" label and returns early, so locationMap and the processor are
    // not updated.
    if (listContainerIsEmpty()) {
      if (locations.isEmpty()) {
        addListWidget(new Label(MESSAGES.noLocations()));
        return;
      }
      renderLocations(locations);
    }
    // Null elements are skipped here, but the grouping loop above reads the id of every element
    // first.
    for (ExternalStorageLocation location : locations) {
      if (location == null) {
        continue;
      }
      // Only ids that already have a row are refreshed; a location without one is just recorded in
      // locationMap. Reapplying the selection keeps each row's checkbox in step with the model.
      if (locationListEntriesMap.containsKey(location.getId())) {
        locationListEntriesMap.get(location.getId()).setData(location);
        locationListEntriesMap.get(location.getId()).setSelected(
            locationSelection.isItemSelected(location.getId()));
      }
      locationMap.put(location.getId(), location);
    }
    // The processor receives the whole map so it can resolve the selected ids to full locations.
    actionProcessor.setProcessor(locationMap);
  }

  @Override
  public void setDetails(Set<String> expandedIds) {
    locationExpansion.setExpandedItems(expandedIds);
    for (Entry<String, ExternalStorageLocationListEntry> entry : locationListEntriesMap.entrySet()) {
      ExternalStorageLocationListEntry value = entry.getValue();
      if (value == null) {
        continue;
      }
      if (expandedIds.contains(entry.getKey())) {
        value.setExpanded(true);
        value.setDetails(locationMap.get(entry.getKey()));
      } else {
        value.setExpanded(false);
      }
    }
    // The header expand button shows whether at least one row is still expanded.
    allLocationsOptionsBox.setExpandButtonValue(locationExpansion.isAnyItemExpanded());
  }

  @Override
  public void setUsages(List<EntityUsage> usages) {
    usageMap.clear();
    for (EntityUsage usage : usages) {
      if (Strings.isNullOrEmpty(usage.getEntity().getIdentifier())) {
        continue;
      }
      usageMap.put(usage.getEntity().getIdentifier(), usage);
    }
    // Every row is given an entry, including null when no usage matched, so old values on a row
    // are replaced.
    for (Entry<String, ExternalStorageLocationListEntry> entry : locationListEntriesMap.entrySet()) {
      final EntityUsage usage = usageMap.get(entry.getKey());
      entry.getValue().setUsage(usage);
    }
    actionProcessor.setUsage(usageMap);
  }

  @Override
  public void setLicense(Quota quota) {
    quotaBar.clear();
    QuotaResource storageQuota = quota.getQuota(QuotaResource.Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE);
    if(storageQuota != null && storageQuota.getValue() > 1){
      FlexTableExtended quotaTable = new FlexTableExtended(0);
      quotaTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
      Label label = new Label(MESSAGES.licenseUsage());
      label.addStyleName(APPStyle.getCss().label14_18_R());
      label.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
      label.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
      // Column 0 holds the caption and column 1 the bar built from the quota and its current usage
      // value.
      quotaTable.setWidget(0, 0, label);
      quotaTable.setWidget(0, 1, 
          LicenseUsageTable.createQuotaBar(storageQuota, 
            quota.getCurrentUsageValue(Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE)));
      quotaBar.add(quotaTable);
    }
  }

  @Override
  protected ListTabHeader generateListHeader() {
    return new ListTabHeaderBuilder()
        // Untitled first column holds the options box for all locations
        .addCell("", 91, createAllLocationsOptionBox())
        .addCell(
            MESSAGES.titlePanelLabelName(),
            404,
            new HeaderSortState.Builder()
                .sortKey(ExternalStorageConfigState.SORTBY_NAME.getSortKey())
                .isActive(
                    ExternalStorageConfigState.SORTBY_NAME == ExternalStorageConfigState.DEFAULT_SORT)
                .isAscending(ExternalStorageConfigState.SORTBY_NAME.isAscending()).build())
        .addCell(
            MESSAGES.titlePanelLabelType(),
            265,
            new HeaderSortState.Builder()
                .sortKey(ExternalStorageConfigState.SORTBY_TYPE.getSortKey())
                .isActive(
                    ExternalStorageConfigState.SORTBY_TYPE == ExternalStorageConfigState.DEFAULT_SORT)
                .isAscending(ExternalStorageConfigState.SORTBY_TYPE.isAscending()).build())
        .addCell(MESSAGES.titleUsage(), 200)
        .addCell(MESSAGES.titlePanelLabelComment(), 200).createTableHeader();
  }

  @Override
  protected void handleViewReset() {
    locationMap.clear();
    usageMap.clear();
    locationListEntriesMap.clear();
  }

  @Override
  protected void setAllSelected(boolean newSelectedState) {
    locationSelection.selectAll(newSelectedState);

    if (userPrivileges.hasAccessToFeature(UiFeature.EXTERNAL_STORAGE_LOCATION, AccessType.FULL)) {
      for (Entry<String, ExternalStorageLocationListEntry> entry : locationListEntriesMap
          .entrySet()) {
        entry.getValue().setSelected(newSelectedState);
      }
    }
    allLocationsOptionsBox.setSelectionBoxValue(CheckboxState.parse(newSelectedState));
  }

  @Override
  protected String filterHelpText() {
    return ExternalStorageLocationFilter.MESSAGES.filterHelpText();
  }

  /**
   * Rows alternate background classes. For example, row 0 has isOddRow false and gets the odd
   * class, row 1 gets the even class, and so on. Each observer captures that iteration's location,
   * so its events carry the right id. A repeated id keeps both widgets in the panel, but the map
   * points only to the later one.
   */
  private void renderLocations(List<ExternalStorageLocation> tenants) {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().ungroupedContainer());

    addListWidget(panel);

    boolean isOddRow = false;
    for (int i = 0; i < tenants.size(); i++) {
      final ExternalStorageLocation location = tenants.get(i);

      ExternalStorageLocationListEntry entry = new ExternalStorageLocationListEntry(userPrivileges);
      locationListEntriesMap.put(location.getId(), entry);
      panel.add(entry);

      entry.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !isOddRow);
      entry.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), isOddRow);
      isOddRow = !isOddRow;

      // The row does not expand itself; the presenter is asked and answers through setDetails.
      entry.addExpandObserver(new Observer<Void>() {
        @Override
        public void update(Void value) {
          expandDetailsObservable.notifyObservers(location.getId());
        }
      });
      // Updating the model first lets the header checkbox show all, none or partial selection.
      entry.addSelected(new Observer<IdAndBoolean>() {
        @Override
        public void update(IdAndBoolean value) {
          locationSelection.selectItem(value.getId(), value.getValue());
          allLocationsOptionsBox.setSelectionBoxValue(locationSelection.getAllState());
        }
      });
      entry.addMenuActionObserver(new Observer<MenuKey>() {
        @Override
        public void update(MenuKey value) {
          actionProcessor.processAction(value, location.getId());
        }
      });
      // Passes the row menu's open or closed state to the inherited observable that holds list
      // refreshes.
      entry.addMenuOpenObserver(new Observer<Boolean>() {
        @Override
        public void update(final Boolean opened) {
          holdRefreshListObservable.notifyObservers(opened);
        }
      });
    }
  }

  /**
   * The entries are rebuilt each time the menu generates them, so their enabled flags reflect the
   * selection, locations and usages at that moment. The two "add" entries are always enabled,
   * while edit and delete depend on the enabler's checks.
   */
  private ActionMenu createActionMenu() {
    ActionMenu externalStorageMenu = new ActionMenu(
        ExternalStorageLocationActionProcessor.MESSAGES.location(), true) {

      protected List<MenuEntry> generateMenuEntries() {
        ExternalStorageLocationActionEnabler enabler = ExternalStorageLocationActionEnabler
            .getEnabler(locationSelection.getSelection(), locationMap, usageMap);

        List<MenuEntry> entries = Lists.newArrayList();
        entries.add(new MenuEntry(
            OperationTypeExternalStorage.NEW_EXTERNAL_STORAGE,
            ExternalStorageLocationActionProcessor.MESSAGES.addExternalStorage()
                + SharedMessages.MESSAGES.elipsis(), true));
        entries.add(new MenuEntry(
            OperationTypeExternalStorage.NEW_PELDAVIK_CLUSTER,
            ExternalStorageLocationActionProcessor.MESSAGES.addPeldavikClusterl()
                + SharedMessages.MESSAGES.elipsis(), true));
        entries.add(new MenuEntry(OperationTypeExternalStorage.EDIT,
            ExternalStorageLocationActionProcessor.MESSAGES.edit() + SharedMessages.MESSAGES.elipsis(),
            enabler.hasSingleSelection()));
        entries.add(new MenuEntry(OperationTypeExternalStorage.DELETE,
            ExternalStorageLocationActionProcessor.MESSAGES.delete() + SharedMessages.MESSAGES.elipsis(),
            enabler.hasNoreferencesSelection()));
        return entries;
      }
    };
    return externalStorageMenu;
  }

  /**
   * Assigns the field that the constructor's privilege handler, setData, setDetails and
   * setAllSelected later dereference.
   */
  private final Widget createAllLocationsOptionBox() {
    allLocationsOptionsBox = new OptionsBox(Extention.COLLAPSE);
    allLocationsOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());

    allLocationsOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean isSelected) {
        setAllSelected(isSelected);
      }
    });
    // Only the collapse direction is handled here. A true value, meaning expand, does nothing, and
    // a false value collapses every row and tells the presenter with a null argument rather than a
    // list of ids.
    allLocationsOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean isExpanded) {
        if (!isExpanded) {
          allLocationsOptionsBox.setExpandButtonValue(false);
          locationExpansion.collapseItems();
          collapseAllObservable.notifyObservers(null);
        }
      }
    });
    return allLocationsOptionsBox;
  }

}
