/*
 * Renders the alert list tab either as flat rows or as collapsible groups keyed by status or
 * subject, and passes user actions upward through observables. setData takes the alert list, a
 * grouping mode and per-group expansion counts. It rebuilds the group-to-item selection map and
 * the expansion state, and creates widgets only when the list container is empty. It then pushes
 * fresh data and checkbox states into the groups or rows that already exist. setDetails later
 * applies the set of expanded alert ids. Selection, expansion, the two widget maps and the header
 * options box are shared between these paths and the listener callbacks wired in renderAlerts and
 * addGroupObservers; handleViewReset empties the widget maps so the next setData renders again.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.AlertRawDataCache;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.ui.alerts.group.AlertGroup;
import com.peldavik.ui.webconsole.client.ui.alerts.group.AlertGroupSwitch;
import com.peldavik.ui.webconsole.client.ui.alerts.group.AlertListGroup;
import com.peldavik.ui.webconsole.client.ui.alerts.group.AlertListGroupByStatus;
import com.peldavik.ui.webconsole.client.ui.alerts.group.AlertListGroupBySubject;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionEnabler;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionKeys;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionsProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedResources;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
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
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class AlertListViewImpl extends GenericListViewImpl implements AlertListView {
  
  /**
   * Localized strings created by GWT deferred binding and shared by every instance.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  /**
   * Row limit handed to group widgets: for status grouping only the group whose id equals the INFO
   * severity name gets it, while every subject group gets it.
   */
  private static final int DEFAULT_LINES_NUMBER_FOR_INFO = 30;
  
  /**
   * Client bundle whose stylesheet supplies the class name applied to the alert action menu.
   */
  public interface Resources extends ClientBundle {
    @Source("css/AlertListViewImpl.css")
    Css css();

    interface Css extends CssResource {
      String alertMenu();      
    }
  }
  
  // Observables
  private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
  /**
   * Fires with the derived id of one alert whose expand control was used, from flat rows and from
   * group widgets alike.
   */
  private final Observable<String> expandAlertObservable = Observable.createObservable();
  /**
   * Fires on collapse-all with the group ids that alertExpansion reset in grouped mode, or with
   * null for the flat list.
   */
  private final Observable<List<String>> collapseAllObservable =
      Observable.createObservable();
  /**
   * Fires with the group switch's selected value as a string; the view does not regroup itself,
   * the new mode comes back through setData.
   */
  private final Observable<String> groupByObservable = Observable.createObservable();
  /**
   * Relays navigation targets raised by rows and groups without changing them.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
  /**
   * Relays silence requests built by the actions processor to the parent.
   */
  private final Observable<List<SilenceAlertRequest>> silenceAlertObservable =
      Observable.createObservable();
 
  /**
   * Flat-mode rows keyed by derived alert id; filled only by renderAlerts and emptied by
   * handleViewReset.
   */
  private Map<String, AlertListEntry> alertListEntriesMap;
  /**
   * Group widgets keyed by group id, filled by renderGroups and read by setData, setDetails,
   * setAllSelected and the group callbacks.
   */
  private final Map<String, AlertGroup> renderedGroupMap;
  
  // Models
  private AlertRawDataCache rawDataCache;
  private TenantResolver tenantResolver;
  private VolumeResolver volumeResolver;
  private ClientRepository clientRepository;
  private ServiceRepository serviceRepository;
  private ExternalStorageResolver externalStorageResolver;
  private UserPrivileges userPrivileges;
  
  // Widgets
  private AlertGroupSwitch groupSwitch;
  /**
   * Holds which alert ids are selected inside which groups; setData replaces its group-to-item map
   * on every call.
   */
  private final ListSelection alertSelection;
  /**
   * Holds which groups and items are expanded, tracked per grouping mode name.
   */
  private final ListExpansion alertExpansion;
  private AlertActionsProcessor alertActionsProcessor;
  /**
   * Header box with the select-all checkbox and collapse-all button; it is assigned only in
   * createAllAlertsOptionBox, so generateListHeader must have run before setData, setDetails or
   * the privilege event dereference it.
   */
  private OptionsBox allAlertsOptionsBox;

  static {
    // Injects the stylesheet once at class load so the name returned by CSS.alertMenu() matches an
    // applied rule.
    CSS.ensureInjected();
  }
  
  /**
   * Stores the injected resolvers and cache, creates the selection and expansion models and the
   * two widget maps, then adds the group switch and the action menu to the tools area in that
   * order.
   */
  @Inject
  public AlertListViewImpl(EventBus eventBus, TenantResolver tenantResolver,
      VolumeResolver volumeResolver, ClientRepository clientRepository,
      ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver,
      AlertRawDataCache rawDataCache, UserPrivileges userPrivileges) {
    super(eventBus);

    this.rawDataCache = rawDataCache;
    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    this.clientRepository = clientRepository;
    this.serviceRepository = serviceRepository;
    this.externalStorageResolver = externalStorageResolver;
    this.userPrivileges = userPrivileges;

    alertSelection = new ListSelection();
    alertExpansion = new ListExpansion();
    alertListEntriesMap = Maps.newHashMap();
    renderedGroupMap = Maps.newHashMap();
    
    // Engine, which is executing given action on given alert || alerts
    alertActionsProcessor = new AlertActionsProcessor();
    // Silence requests go to the parent first, then every selection is cleared in the model, in
    // the widgets and in the header checkbox.
    alertActionsProcessor.addSilenceAlertObserver(new Observer<List<SilenceAlertRequest>>() {
      @Override
      public void update(List<SilenceAlertRequest> silenceAlertRequests) {
        // Notify parent
        silenceAlertObservable.notifyObservers(silenceAlertRequests);
        // Unselect all alerts 
        setAllSelected(false);
      }
    });
    
    groupSwitch = new AlertGroupSwitch();
    groupSwitch.addStyleName(SharedResources.CSS.groupSwitch());
    // A grouping change only notifies observers and drops focus; nothing is rebuilt until the
    // caller sends data again.
    groupSwitch.addChangeHandler(new ChangeHandler() {
      public void onChange(ChangeEvent event) {
        groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
        // Force focus off
        groupSwitch.setFocus(false);
      }
    });
    super.addToolsWidget(groupSwitch);
    
    final ActionMenu alertMenu = createAlertActionMenu();
    alertMenu.addStyleName(CSS.alertMenu());
    // The chosen menu key is applied to every selected id at once. Only the selection model is
    // cleared afterwards, so visible checkboxes take the cleared state the next time setData or
    // setAllSelected pushes it.
    alertMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        alertActionsProcessor.processAction(event.getValue(), alertSelection.getSelection());
        alertSelection.selectAll(false);
      }
    });
    super.addToolsWidget(alertMenu);   
    
    // Observe personal preferences of class UserPrivileges
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        // Without FULL access the menu is removed; this handler never adds it back. The expand
        // button needs FULL or READONLY access, the select box needs FULL.
        if(!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERTS,
                                              UserPrivileges.AccessType.FULL)) {
          // Hide menu
          removeToolsWidget(alertMenu);
        }
        // Hide/show "expand" button in list header
        allAlertsOptionsBox.enableExpandButton(
            userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERTS,
                                              UserPrivileges.AccessType.FULL,
                                              UserPrivileges.AccessType.READONLY));
        // Hide/show selection button in list header
        allAlertsOptionsBox.enableSelectionBox(
            userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERTS,
                                              UserPrivileges.AccessType.FULL));
      }
    });
  }
  
  @Override
  public HandlerRegistration addExpandObserver(Observer<String> observer) {
    return expandAlertObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer) {
    return collapseAllObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer) {
    return expandGroupObservable.registerObserver(observer);
  }
  
  @Override
  public HandlerRegistration addGoToTargetObserver(GoToTargetObserver observer) {
    return goToTargetObservable.registerObserver(observer);
  }
  
  @Override
  public HandlerRegistration addGroupByObserver(Observer<String> observer) {
    return groupByObservable.registerObserver(observer);
  }
  
  @Override
  public HandlerRegistration addSilenceAlertObserver(Observer<List<SilenceAlertRequest>> observer) {
    return silenceAlertObservable.registerObserver(observer);
  }
  
  /**
   * Called on each data refresh, whether or not widgets already exist. Example: alerts a1 and a2
   * in group g1 and a3 in g2 yield {g1:{a1,a2}, g2:{a3}} for selection and {g1,g2} for expansion.
   */
  @Override
  public void setData(final List<FiringRule> alertsList,
                      String groupingMode,
                      Map<String, Integer> groupExpansionMap) {
    // Set new data value for the group switch
    groupSwitch.setSelectedValue(groupingMode);
    
    // The type is read back from the switch after setting it, so the rest of the method follows
    // whatever mode the switch actually selected.
    FiringRule.AlertGroupType groupType = groupSwitch.getSelectedAlertGroupType();
    Map<String, Set<String>> groupIdWithItemIdSetMap = new HashMap<String, Set<String>>();
    Set<String> groupIdSet = new HashSet<String>();
    String currentGroupId;
    Set<String> currentGroupItemIdSet;
    // Duplicate derived ids within one group collapse into a single set entry.
    for(FiringRule alert : alertsList) {      
      currentGroupId = alert.extractGroupIdByGroupType(groupType);
      groupIdSet.add(currentGroupId);
      currentGroupItemIdSet = groupIdWithItemIdSetMap.get(currentGroupId);
      if(currentGroupItemIdSet == null) {
        currentGroupItemIdSet = new HashSet<String>();
        groupIdWithItemIdSetMap.put(currentGroupId, currentGroupItemIdSet);
      }
      currentGroupItemIdSet.add(alert.getDerivedAlertId());
    }
    // Wrapped as unmodifiable before the selection model receives it.
    groupIdWithItemIdSetMap = Collections.unmodifiableMap(groupIdWithItemIdSetMap);
    alertSelection.setData(groupIdWithItemIdSetMap);

    // Set new data value for the expansion object
    groupIdSet = Collections.unmodifiableSet(groupIdSet);
    // Expansion combines the current group ids with the row counts supplied by the caller.
    alertExpansion.setData(groupIdSet, groupExpansionMap);
    // Force state of visual select box in the header of the list
    allAlertsOptionsBox.setSelectionBoxValue(alertSelection.getAllState());

    // It is case if table is 'empty'
    if(super.listContainerIsEmpty()) {
      // With nothing rendered and no alerts, the label is added and the method returns, skipping
      // the widget refresh and the processor update. The label then occupies the container, so
      // later calls render nothing until a reset.
      if(alertsList.isEmpty()) {
        // If there is no active || silenced alerts, message will be shown      
        super.addListWidget(new Label(MESSAGES.noAlerts()));
        return;
      }
      
      // Render alerts/groups of alerts (render data which is in the cache) 
      if(groupSwitch.isGrouped()) {
        // Widgets are created here only on the first call after a reset; later calls fall through
        // to the refresh below.
        renderGroups(groupType, alertsList);
      }
      else {
        renderAlerts(alertsList);
      }
    }
      
    // Refreshes existing widgets on every call, including the call that just rendered them.
    switch (groupType) {
    case STATUS:
    case SUBJECT:
      // Data model cache by group_key
      // Force state of visual select boxes of groups
      boolean groupExpanded;
      // Each group's row count from alertExpansion sets its panel, and the panel reports back
      // whether it ended up expanded. That result is stored again, and the header button shows
      // whether anything is expanded in this mode.
      for(Map.Entry<String, AlertGroup> groupEntry : renderedGroupMap.entrySet()) {
        // Collect default value and set and necessary state of group itself and all items which
        // belongs to it
        groupExpanded = groupEntry.getValue().setGroupPanelExpanded(
            alertExpansion.determineNumberOfEntriesToShowInGroup(groupEntry.getKey()));
        // Return value is state of group 'expanded/collapsed'. Check whether it differs from
        // default state and force expand button in the headline and save it in the state manager
        alertExpansion.setExpandedGroup(groupType.name(), groupEntry.getKey(), groupExpanded);
        allAlertsOptionsBox.setExpandButtonValue(
            alertExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
        
        // The group checkbox takes the model's state for the group, which may be partial when only
        // some items are selected.
        groupEntry.getValue().setGroupSelected(alertSelection.getGroupState(groupEntry.getKey()));
      }
      // Update data with new data models
      AlertGroup currentGroup;
      // Alerts whose group was not rendered, such as a new group id appearing after the first
      // render, are skipped until the view is reset.
      for(FiringRule alert : alertsList) {
        if(alertsList == null) {
          continue;
        }
        currentGroup = renderedGroupMap.get(alert.extractGroupIdByGroupType(groupType));
        if(currentGroup == null) {
          continue;
        }
        
        // Each alert's data and checkbox are pushed into its group, matched by derived id.
        currentGroup.setData(alert);
        currentGroup.setItemSelected(alert.getDerivedAlertId(),
                                     alertSelection.isItemSelected(alert.getDerivedAlertId()));
      }
      break;
    // Flat mode updates only alerts that already have a row; ids that are new since rendering are
    // skipped.
    case NONE:
      // Force state of visual select boxes of alerts
      for(FiringRule alert : alertsList) {
        if(alert == null || 
           alertListEntriesMap.containsKey(alert.getDerivedAlertId()) == false) {
          continue;
        }
        alertListEntriesMap.get(alert.getDerivedAlertId()).setData(alert);
        alertListEntriesMap.get(alert.getDerivedAlertId()).setSelected(
            alertSelection.isItemSelected(alert.getDerivedAlertId()));
      }
      break;
    default:
      // Reached only if the enum gains a value this view does not handle.
      throw new IllegalStateException("Unknown alert group type: " + groupType);
    }
    
    // Update actions
    alertActionsProcessor.setProcessor(rawDataCache.getDataMap());
  }

  /**
   * Receives the derived ids of expanded alerts. Groups get the whole set and pick out their own
   * ids. Flat rows in the set are expanded and filled from the raw data cache, while all other
   * rows are collapsed.
   */
  @Override
  public void setDetails(Set<String> expansionSet) {
    // Save expansion state
    alertExpansion.setExpandedItems(expansionSet);
    
    FiringRule.AlertGroupType groupType = groupSwitch.getSelectedAlertGroupType();
    switch (groupType) {
    case STATUS:
    case SUBJECT:
      // Set new models for alert groups
      AlertGroup currentGroup;
      for(Map.Entry<String, AlertGroup> groupEntry : renderedGroupMap.entrySet()) {
        currentGroup = groupEntry.getValue();
        if(currentGroup == null) {
          continue;
        }
        currentGroup.setDetails(expansionSet);
      }
      // In grouped mode the header button asks about both groups and items of the current mode.
      allAlertsOptionsBox.setExpandButtonValue(
          alertExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
      break;
    case NONE:
      // Update expansion state of alert entries
      AlertListEntry alertListEntry;
      for(Map.Entry<String, AlertListEntry> alertEntry : alertListEntriesMap.entrySet()) {
        // Check existence of alert list entry
        alertListEntry = alertEntry.getValue();
        if(alertListEntry == null) {
          continue;
        }
        if(expansionSet.contains(alertEntry.getKey())) {
          alertListEntry.setExpanded(true);
          // Details are looked up in the cache by derived id at the moment the row expands.
          alertListEntry.setDetails(rawDataCache.getAlertByDerivedId(alertEntry.getKey())); 
        }
        else {
          alertListEntry.setExpanded(false);
        }
      }
      // The flat list has no groups, so only item expansion decides the header button.
      allAlertsOptionsBox.setExpandButtonValue(alertExpansion.isAnyItemExpanded());
      break;
    default:
      throw new IllegalStateException("Unknown alert group type: " + groupType);
    }
  }
  
  /**
   * Creates one group widget per distinct group id in the order the ids first appear in the list,
   * appends it to the list container, records it, and adds each alert to its group. Alerts with a
   * null group id are skipped.
   */
  private void renderGroups(FiringRule.AlertGroupType groupType, List<FiringRule> alertsList) {
    AlertGroup currentGroup;
    String currentGroupId;
    for(FiringRule alert : alertsList) {
      // Determine group id of alert
      currentGroupId = alert.extractGroupIdByGroupType(groupType);
      if(currentGroupId == null) {
        continue;
      }
      
      // Investigate whether there is a group, otherwise create new one and render it 
      currentGroup = renderedGroupMap.get(currentGroupId);
      if(currentGroup == null) {       
        switch (groupType) {
        // The INFO group gets the default row limit; every other status group gets null instead.
        case STATUS:
          // Create group
          AlertListGroupByStatus alertStatus = new AlertListGroupByStatus(currentGroupId,
                                                                          alert.determineStatus(),
                                                                          currentGroupId.equals(FiringRule.Severity.INFO.name()) ?
                                                                          Integer.valueOf(DEFAULT_LINES_NUMBER_FOR_INFO) :
                                                                          null, volumeResolver,
                                                                                tenantResolver,
                                                                                clientRepository,
                                                                                serviceRepository,
                                                                                externalStorageResolver,
                                                                                userPrivileges);
          // Add observers
          addGroupObservers(groupType, alertStatus);
          // Add to parent widget
          super.addListWidget(alertStatus);
          currentGroup = alertStatus;
          break;
        // Every subject group receives the same default row limit.
        case SUBJECT:
          // Create group
          AlertListGroupBySubject alertSubject = new AlertListGroupBySubject(currentGroupId,
                                                                             alert.determineSubject(),
                                                                             DEFAULT_LINES_NUMBER_FOR_INFO,
                                                                             volumeResolver,
                                                                             tenantResolver,
                                                                             clientRepository,
                                                                             serviceRepository,
                                                                             externalStorageResolver,
                                                                             userPrivileges);
          // Add observers
          addGroupObservers(groupType, alertSubject);
          // Add to parent widget
          super.addListWidget(alertSubject);
          currentGroup = alertSubject;
          break;
        case NONE:
          break;
        default:
          throw new IllegalStateException("Unknown alert group type: " + groupType.name());
        }
        // Don't forget to keep reference
        renderedGroupMap.put(currentGroupId, currentGroup);
      }
      // Runs for new and existing groups alike, so each alert is added exactly once per call.
      currentGroup.addAlert(alert);
    }
  }
  
  /**
   * Creates new {@link AlertListEntry} widgets and appends them to a container which is added
   * to the list.
   */
  private void renderAlerts(List<FiringRule> alertList) {
    // All rows sit in one container, which is added to the list as a single widget.
    FlowPanel alertsContainer = new FlowPanel();
    alertsContainer.addStyleName(APPStyle.getCss().ungroupedContainer());
    super.addListWidget(alertsContainer);
    
    // Rows alternate odd and even background classes starting with odd; rows 0, 1 and 2 get odd,
    // even, odd.
    boolean isEven = false;
    for (int i = 0; i < alertList.size(); i++) {
      final FiringRule alert = alertList.get(i);
      final AlertListEntry alertEntry = new AlertListEntry(volumeResolver, tenantResolver,
          clientRepository, serviceRepository, externalStorageResolver, userPrivileges);
      // A repeated derived id replaces the map entry, but both rows stay in the container.
      alertListEntriesMap.put(alert.getDerivedAlertId(), alertEntry);
      alertsContainer.add(alertEntry);
      alertEntry.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !isEven);
      alertEntry.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), isEven);
      isEven = !isEven;

      // The alert is captured per row, so each callback reports that row's own id.
      alertEntry.addExpandObserver(new Observer<Void>() {
        @Override
        public void update(Void observableData) {
          expandAlertObservable.notifyObservers(alert.getDerivedAlertId());
        }      
      });
      // After each row toggle the header checkbox is recomputed from the whole selection model.
      alertEntry.addAlertSelected(new Observer<IdAndBoolean>() {
        @Override
        public void update(IdAndBoolean observableData) {
          alertSelection.selectItem(observableData.getId(), observableData.getValue());
          allAlertsOptionsBox.setSelectionBoxValue(alertSelection.getAllState());
        }
      });
      alertEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
        @Override
        public void update(GoToTargetObserver.Target target) {
          goToTargetObservable.notifyObservers(target);
        }
      });
      // A row's own menu acts on that single alert, whatever else is selected.
      alertEntry.addMenuActionObserver(new Observer<MenuKey>() {
        @Override
        public void update(MenuKey menuKey) {
          alertActionsProcessor.processAction(menuKey, alert.getDerivedAlertId());
        } 
      });
      // Open and closed menu state is passed to the inherited holdRefreshListObservable.
      alertEntry.addMenuOpenObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean menuOpened) {
          holdRefreshListObservable.notifyObservers(menuOpened);
        }
      });
    }
  }
  
  /**
   * Wires one group widget's events into the shared selection and expansion models and the view's
   * outgoing observables; groupType is captured for expansion bookkeeping.
   */
  private void addGroupObservers(final FiringRule.AlertGroupType groupType,
                                 final AlertListGroup groupEntry) {
    groupEntry.addGroupSelectedObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean observableData) {  
        // The group toggle updates the model first. The group checkbox, header checkbox and every
        // item checkbox in the group are then set from the model.
        alertSelection.selectGroup(groupEntry.getGroupId(), observableData);
        groupEntry.setGroupSelected(alertSelection.getGroupState(groupEntry.getGroupId()));
        allAlertsOptionsBox.setSelectionBoxValue(alertSelection.getAllState());
        // Investigate if all group items are on select state
        for(FiringRule alert : groupEntry.getAlerts()) {
          groupEntry.setItemSelected(alert.getDerivedAlertId(),
                                        alertSelection.isItemSelected(alert.getDerivedAlertId())); 
        }
      }
    });    
    // The value is the number of rows the group now shows, and any count above zero counts as
    // expanded. The count and the group's default are recorded, and the parent receives the full
    // list of groups not in their default state.
    groupEntry.addExpandGroupPanelObserver(new Observer<Integer>() {
      @Override
      public void update(Integer observableData) {
        alertExpansion.setExpandedGroup(groupType.name(),
                                        groupEntry.getGroupId(),
                                        observableData > 0);
        alertExpansion.updateNonDefaultStateGroupMapEntry(groupType.name(),
                                                          groupEntry.getGroupId(),
                                                          groupEntry.getDefaultLinesNumber(),
                                                          observableData);
        expandGroupObservable.notifyObservers(alertExpansion.getNonDefaultStateGroups());
      }
    });
    groupEntry.addAlertSelected(new Observer<IdAndBoolean>() {
      @Override
      public void update(IdAndBoolean observableData) {
        alertSelection.selectItem(observableData.getId(), observableData.getValue());
        // The group is looked up by id, so its checkbox reflects the model's state after the item
        // toggle, including partial.
        renderedGroupMap.get(groupEntry.getGroupId()).setGroupSelected(
            alertSelection.getGroupState(groupEntry.getGroupId()));
        allAlertsOptionsBox.setSelectionBoxValue(alertSelection.getAllState());
      }
    });
    groupEntry.addAlertExpandObserver(new Observer<String>() {
      @Override
      public void update(String observableData) {
        expandAlertObservable.notifyObservers(observableData);
      }
    });
    groupEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
      @Override
      public void update(GoToTargetObserver.Target target) {
        goToTargetObservable.notifyObservers(target);
      }    
    });
    groupEntry.addMenuOpenObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean menuOpened) {
        holdRefreshListObservable.notifyObservers(menuOpened);
      }
    });
    // A menu action inside a group targets only the alert whose id came with the key.
    groupEntry.addAlertMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
      @Override
      public void update(IdAndValue<MenuKey> observableData) {
        alertActionsProcessor.processAction(observableData.getValue(), observableData.getId());
      }      
    });
  }
  
  /**
   * Builds four columns with widths 91, 164, 215 and 700. The first holds the options box, which
   * is created here. The time label carries the browser timezone offset, and that column sorts by
   * time and starts active only when time sorting is the default.
   */
  @Override
  protected ListTabHeader generateListHeader() {
    return new ListTabHeaderBuilder()
        .addCell("", 91, createAllAlertsOptionBox())
        .addCell(MESSAGES.status(), 164)
        .addCell(MESSAGES.columnTime() + " (" + Tools.getBrowserTimezoneOffset() + ")", 215,
            new HeaderSortState.Builder()
                .sortKey(AlertListState.SORTBY_TIME.getSortKey())
                .isActive(AlertListState.SORTBY_TIME == AlertListState.DEFAULT_SORT)
                .isAscending(AlertListState.SORTBY_TIME.isAscending()).build())
        .addCell(MESSAGES.alertMessage(), 700)
        .createTableHeader();
  }

  /**
   * Only the widget maps are cleared; selection and expansion models are kept and refilled by the
   * next setData.
   */
  @Override
  protected void handleViewReset() {
    alertListEntriesMap.clear();
    renderedGroupMap.clear();
  }

  /**
   * Updates the model first, then grouped widgets, flat rows and the header. Group checkboxes take
   * the parsed boolean, while item checkboxes are read back from the model.
   */
  @Override
  protected void setAllSelected(boolean selected) {
    alertSelection.selectAll(selected);
    if(groupSwitch.isGrouped()) {
      for(AlertGroup group : renderedGroupMap.values()) {
        group.setGroupSelected(CheckboxState.parse(selected));  
        for(FiringRule alert : group.getAlerts()) {
          group.setItemSelected(alert.getDerivedAlertId(),
                                alertSelection.isItemSelected(alert.getDerivedAlertId()));
        } 
      }
    }
    // Touches only rows that renderAlerts created; in grouped mode the map holds whatever earlier
    // flat rendering left.
    for (Map.Entry<String, AlertListEntry> entry : alertListEntriesMap.entrySet()) {
      entry.getValue().setSelected(selected);
    }
    allAlertsOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
  }
  
  @Override
  protected String filterHelpText() {
    // Reuses the filter's help text for this list.
    return AlertFilter.MESSAGES.filterHelpText();
  }

  /**
   * Entries are rebuilt from the current selection and the raw data cache each time the menu
   * generates them. Acknowledge has its own enable check, and the hour, day and week silence
   * entries share one.
   */
  private ActionMenu createAlertActionMenu() {
    return new ActionMenu(MESSAGES.alert(), true) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        AlertActionEnabler alertEnabler = AlertActionEnabler.getEnabler(
            alertSelection.getSelection(), rawDataCache.getDataMap());
        List<MenuEntry> list = Lists.newArrayList();
        list.add(new MenuEntry(
            AlertActionKeys.OperationTypeAlert.ACKNOWLEDGE,
            AlertActionsProcessor.MESSAGES.acknowledge(),
            alertEnabler.hasAcknowledgedSelection()));
        list.add(new MenuEntry(
            AlertActionKeys.OperationTypeAlert.ONE_HOUR,
            AlertActionsProcessor.MESSAGES.silence(AlertActionsProcessor.MESSAGES.hour()),
            alertEnabler.hasSilencedSelection()));
        list.add(new MenuEntry(
            AlertActionKeys.OperationTypeAlert.ONE_DAY,
            AlertActionsProcessor.MESSAGES.silence(AlertActionsProcessor.MESSAGES.day()),
            alertEnabler.hasSilencedSelection()));
        list.add(new MenuEntry(
            AlertActionKeys.OperationTypeAlert.ONE_WEEK,
            AlertActionsProcessor.MESSAGES.silence(AlertActionsProcessor.MESSAGES.week()),
            alertEnabler.hasSilencedSelection()));
        return list;
      }
    };
  }  
  
  /**
   * Creates the header box and stores it in the field used throughout the view; it starts in the
   * collapse form.
   */
  private Widget createAllAlertsOptionBox() {
    allAlertsOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
    allAlertsOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
    
    allAlertsOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean expanded) {
        // Collapse all only
        if(expanded == false) {
          // Only collapse is handled: the button is forced back off, and an expand value does
          // nothing.
          FiringRule.AlertGroupType groupType = groupSwitch.getSelectedAlertGroupType();
          allAlertsOptionsBox.setExpandButtonValue(false);
          // Grouped mode collapses the groups and their items for the current mode and sends the
          // reset ids; flat mode collapses items and sends null.
          if(groupSwitch.isGrouped()) {
            // Collapse all + reset map + notify upper level (data source/state)
            List<String> resetGroups = alertExpansion.collapseGroupWithItems(groupType.name());
            collapseAllObservable.notifyObservers(resetGroups);
          } else {
            // Collapse the items of the ungrouped list
            alertExpansion.collapseItems();
            // Notify upper level (data source/state) with null
            collapseAllObservable.notifyObservers(null);
          }
        }
      }      
    });
    
    // The header checkbox drives the same path as clearing after a silence action.
    allAlertsOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean observableData) {
        setAllSelected(observableData);
      }    
    });
    return allAlertsOptionsBox;
  }

  /**
   * GWT Messages interface; each default message is used when no translation overrides it.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Active since")
    @Description("Label for column header for trigger time.")
    String columnTime();

    @DefaultMessage("Alert message")
    @Description("Label for column header for active alerts.")
    String alertMessage();
    
    @DefaultMessage("group by subject")
    @Description("Label for a checkbox to group results by rule subject.")
    String groupBySubject();
          
    @DefaultMessage("Alert")
    @Description("Label for button.")
    String alert();
    
    @DefaultMessage("Currently there are no alerts active or silenced")
    @Description("Label for header")
    String noAlerts();
    
    @DefaultMessage("State")
    @Description("Label for header")
    String status();
  }

}
