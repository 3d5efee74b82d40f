/*
 * Shows the device list tab: it takes device or tag-group renderables from the caller and draws
 * them through an InfiniteScrollEngine, which builds group and entry widgets only as the user
 * scrolls to them. setData must run first for each data set. It applies the grouping choice,
 * rebuilds selection and expansion state, and renders. The later setters (details, usage rates,
 * charts, metrics, logs, policy rules) touch only widgets found in the rendered maps and copy what
 * they set into DeviceViewCacheMap, so a widget built again after scrolling can be refilled.
 * Clicks on the group switch, menus, checkboxes and expand buttons become notifications on the
 * Observable fields, which callers subscribe to through the add...Observer methods.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource.Description;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.XssuiLocalStorage;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceEntryData.PlotSet;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListEntry.PlotSetName;
import com.peldavik.ui.webconsole.client.ui.devices.group.DeviceListGroupByMediaType;
import com.peldavik.ui.webconsole.client.ui.devices.group.DeviceListGroupByServer;
import com.peldavik.ui.webconsole.client.ui.devices.group.DeviceListGroupByStatus;
import com.peldavik.ui.webconsole.client.ui.devices.group.DeviceListGroupByTag;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionEnabler;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDevice;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDeviceStatus;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeLEDStatus;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedResources;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton.Extention;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.Group;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.InfiniteScrollEngine;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.UngroupedListPage;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.Renderable;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.LEDStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.StatusGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceUsageRate;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;

/**
 * Methods such as getListContainer, addToolsWidget, removeToolsWidget, filterBoxIsEmpty, reset,
 * resetScroll, addListWidget and the holdRefreshListObservable field are not declared here, so
 * they come from GenericListViewImpl.
 */
public class DeviceListViewImpl extends GenericListViewImpl implements DeviceListView {

  /**
   * Localized strings for labels. The header cell titles also serve as lookup keys: setData
   * fetches header cells by these same message strings.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * The CSS bundle is created once per class and injected in the static block below, so its class
   * names exist on the page before any instance adds them to widgets.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  /**
   * Prefix for pageable ids. The engine is built with it, and the collapse handler prepends it to
   * a group id when trimming a group, so both places name the same pageable widget.
   */
  private static final String DEVICE_PAGEABLE_PREFIX = "device_pageable:::-";

  /**
   * Thresholds read by isGroupByDefaultExpanded. With more than 10 groups, every group starts
   * collapsed. With 10 or fewer, a group with more than 30 devices starts collapsed, e.g. 31
   * devices collapsed, 30 expanded.
   */
  private static final int GROUPS_LIMIT_TO_BE_COLLAPSED = 10;
  private static final int ITEMS_LIMIT_FOR_GROUP_TO_BE_COLLAPSED = 30;

  /**
   * Outgoing event channels. Each one is fed by a widget or DeviceActionProcessor callback inside
   * this class and exposed to callers only through the matching add...Observer method.
   */
  private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
  private final Observable<String> expandItemObservable = Observable.createObservable();
  private final Observable<List<String>> collapseAllObservable = Observable.createObservable();
  private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable =
      Observable.createObservable();
  private final Observable<List<CreateTaskRequest>> createTaskObservable =
      Observable.createObservable();
  private final Observable<Void> getMetadataServicesObservable = Observable.createObservable();
  private final Observable<String> groupByObservable = Observable.createObservable();
  private final Observable<Target> goToTargetObservable = Observable.createObservable();

  /**
   * Per-id store of the last details, plots, metrics, log event, usage rate and policy rules
   * pushed into entries; renderAndSetItemEntry reads it to refill entries built again by the
   * scroll engine.
   */
  private final DeviceViewCacheMap deviceViewCacheMap;
  /**
   * Widgets currently on screen, keyed by group id, device id or tag-group renderable id. The
   * engine's remove and re-render hooks prune or clear them, so updates for items scrolled away
   * are skipped.
   */
  private final Map<String, Group> renderedGroupMap;
  private final Map<String, DeviceListEntry> renderedDeviceListEntryMap;
  private final Map<String, DeviceTagGroupListEntry> renderedDeviceTagGroupListEntryMap;
  /**
   * The last list passed to setData, kept so that scroll events and group expansion can re-render
   * without the caller resending it.
   */
  private List<Renderable> dataToRender;

  private DeviceGroupSwitch groupSwitch;
  private OptionsBox allItemsOptionsBox;

  private DeviceRepository deviceRepository;
  private DeviceActionProcessor deviceActionProcessor;
  private UserPrivileges userPrivileges;
  private VolumeResolver volumeResolver;

  /**
   * Selection and expansion state is kept by id, apart from the widgets, so it survives widgets
   * being destroyed and recreated while scrolling.
   */
  private final ListSelection itemSelection;
  private final ListExpansion itemExpansion;

  private InfiniteScrollEngine<Renderable> infiniteScrollEngine;
  private ListTabHeaderBuilder header;

  static {
    // Injects the stylesheet once when the class loads.
    CSS.ensureInjected();
  }

  @Inject
  public DeviceListViewImpl(
      final EventBus eventBus,
      final DeviceRepository deviceRepository,
      final UserPrivileges userPrivileges,
      final VolumeResolver volumeResolver) {
    // The constructor wires the widgets to the observables. The rendered maps and state holders
    // are created before the engine, whose anonymous subclass reads them whenever its hooks run.
    super(eventBus);
    this.deviceRepository = deviceRepository;
    this.volumeResolver = volumeResolver;
    this.userPrivileges = userPrivileges;
    itemSelection = new ListSelection();
    itemExpansion = new ListExpansion();
    deviceViewCacheMap = new DeviceViewCacheMap();
    renderedDeviceListEntryMap = new HashMap<>();
    renderedDeviceTagGroupListEntryMap = new HashMap<>();
    renderedGroupMap = new HashMap<>();

    // The engine subclass resolves item and group ids through groupSwitch, which is assigned only
    // later in this constructor, so the engine must not call those hooks before the constructor
    // finishes.
    infiniteScrollEngine = createInfiniteScrollEngine();

    deviceActionProcessor = new DeviceActionProcessor(deviceRepository);

    // Forwards DeviceActionProcessor results to outside observers. Any update or task creation
    // then clears the whole selection, because the selected devices have been acted on.
    deviceActionProcessor.addUpdateDeviceObserver(
        new Observer<List<UpdateDeviceRequest>>() {
          @Override
          public void update(List<UpdateDeviceRequest> requests) {
            updateDeviceObservable.notifyObservers(requests);
            // deselect all devices if any action was performed on them
            setAllSelected(false);
          }
        });

    deviceActionProcessor.addCreateTaskObserver(
        new Observer<List<CreateTaskRequest>>() {
          @Override
          public void update(List<CreateTaskRequest> createTaskRequests) {
            createTaskObservable.notifyObservers(createTaskRequests);
            // deselect all devices if any action was performed on them
            setAllSelected(false);
          }
        });

    // Pure pass-through: the processor asks for metadata services, and the caller is expected to
    // answer through updateActionMenuProcessor.
    deviceActionProcessor.addGetMetadataServicesObserver(
        new Observer<Void>() {
          @Override
          public void update(Void aVoid) {
            getMetadataServicesObservable.notifyObservers(aVoid);
          }
        });

    // Navigation requests from the processor reach the same goToTargetObservable as those from
    // device and tag-group entries.
    deviceActionProcessor.addGoToTargetObserver(
        new Observer<Target>() {
          @Override
          public void update(Target target) {
            goToTargetObservable.notifyObservers(target);
          }
        });

    // The group switch carries two style names, the shared one and this view's own, so the local
    // stylesheet can refine the shared look.
    groupSwitch = new DeviceGroupSwitch();
    groupSwitch.addStyleName(SharedResources.CSS.groupSwitch());
    groupSwitch.addStyleName(CSS.groupSwitch());
    groupSwitch.addChangeHandler(
        new ChangeHandler() {
          @Override
          public void onChange(ChangeEvent event) {
            // Only reports the chosen grouping as a string; the view itself regroups only when the
            // caller answers with setData. Focus is dropped so the control does not stay
            // highlighted after the choice.
            groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
            groupSwitch.setFocus(false);
          }
        });

    super.addToolsWidget(groupSwitch);

    // The toolbar action menu runs on the current selection. In tag-group mode,
    // getSeletedDeviceIds turns the selected groups into their device ids first.
    final ActionMenu deviceMenu = createDeviceActionMenu();
    deviceMenu.addValueChangeHandler(
        new ValueChangeHandler<MenuKey>() {
          @Override
          public void onValueChange(ValueChangeEvent<MenuKey> event) {
            deviceActionProcessor.processAction(event.getValue(), getSeletedDeviceIds());
          }
        });
    super.addToolsWidget(deviceMenu);

    // Privileges may arrive after construction, so the header box and menu are adjusted when the
    // privileges event fires. allItemsOptionsBox must already exist by then, since the handler
    // uses it without a null check.
    eventBus.addHandler(
        UserPrivilegesSetEvent.TYPE,
        new UserPrivilegesSetEvent.Handler() {
          @Override
          public void onSet(UserPrivilegesSetEvent event) {
            // Selecting items needs FULL or LIMITED_ACTIONS access, while expanding also allows
            // READONLY. A read-only user can open details but not select devices.
            allItemsOptionsBox.enableSelectionBox(
                userPrivileges.hasAccessToFeature(
                    UiFeature.DEVICES, AccessType.FULL, AccessType.LIMITED_ACTIONS));
            allItemsOptionsBox.enableExpandButton(
                userPrivileges.hasAccessToFeature(
                    UiFeature.DEVICES,
                    AccessType.FULL,
                    AccessType.LIMITED_ACTIONS,
                    AccessType.READONLY));
            // Users without FULL or LIMITED_ACTIONS lose the toolbar device menu entirely. Users
            // with LIMITED_ACTIONS keep it, but see only the LED entries, because the other
            // entries need FULL.
            if (!userPrivileges.hasAccessToFeature(
                UiFeature.DEVICES, AccessType.FULL, AccessType.LIMITED_ACTIONS)) {
              removeToolsWidget(deviceMenu);
            }
          }
        });
  }

  /**
   * Each registration method returns the HandlerRegistration of the underlying Observable, so
   * callers can detach their own observer.
   */
  @Override
  public HandlerRegistration addExpandItemObserver(final Observer<String> observer) {
    return expandItemObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addExpandGroupObserver(final Observer<List<String>> observer) {
    return expandGroupObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addCollapseAllObserver(final Observer<List<String>> observer) {
    return collapseAllObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addGroupBy(final Observer<String> observer) {
    return groupByObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addUpdateDeviceObserver(
      final Observer<List<UpdateDeviceRequest>> observer) {
    return updateDeviceObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addCreateTaskObserver(final Observer<List<CreateTaskRequest>> observer) {
    return createTaskObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addGetMetadataServicesObserver(final Observer<Void> observer) {
    return getMetadataServicesObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addGoToTargetObserver(final Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  /**
   * Main entry point for new list content. It applies the grouping and header titles, rebuilds
   * selection and expansion from the renderables, then renders. On an empty list it shows a
   * placeholder instead. isNewData tells the engine to recompute its layout from the repository
   * before rendering.
   */
  @Override
  public void setData(
      final List<Renderable> dataToRender,
      final String groupBySelect,
      final Map<String, Integer> entriesToShowByGroup,
      final boolean isNewData) {
    // The switch value must be set before anything below, because every later step derives group
    // ids and header text from getSelectedDeviceGroupType.
    groupSwitch.setSelectedValue(groupBySelect);
    this.dataToRender = dataToRender;

    // Tag groups use balance and group space titles and have no mode column.
    if (groupSwitch.getSelectedDeviceGroupType() == DeviceGroupType.TAG_GROUP) {
      // Tag-group rows reuse the type, used-space and total-space columns under different titles.
      // The cells are still looked up by their original device titles, so the lookup keys stay the
      // same whichever title is shown.
      header.setCellVisibility(MESSAGES.titlePanelLabelModeStatus(), false);
      header.getCell(MESSAGES.titlePanelLabelDeviceType()).setCellTitle(MESSAGES.titlePanelLabelBalance());
      header.getCell(MESSAGES.titlePanelUsedSpaceLabel()).setCellTitle(MESSAGES.usedSpaceLabelGroup());
      header.getCell(MESSAGES.titlePanelTotalSpaceLabel()).setCellTitle(MESSAGES.totalSpaceLabelGroups());
    } else {
      header.setCellVisibility(MESSAGES.titlePanelLabelModeStatus(), true);
      header.getCell(MESSAGES.titlePanelLabelDeviceType()).setCellTitle(MESSAGES.titlePanelLabelDeviceType());
      header.getCell(MESSAGES.titlePanelUsedSpaceLabel()).setCellTitle(MESSAGES.titlePanelUsedSpaceLabel());
      header.getCell(MESSAGES.titlePanelTotalSpaceLabel()).setCellTitle(MESSAGES.titlePanelTotalSpaceLabel());
    }

    // Builds group id -> renderable ids. For example, with renderables a and b deriving group g1
    // and c deriving g2, the map is {g1:{a,b}, g2:{c}}. Duplicate ids collapse inside each set.
    final Map<String, Set<String>> deviceIdsByGroup = new HashMap<>();
    final Set<String> groupIds = new HashSet<>();
    for (Renderable renderable : dataToRender) {
      final String groupId = renderable.deriveRenderableGroupId(groupSwitch.getSelectedDeviceGroupType());
      groupIds.add(groupId);

      Set<String> deviceIdsPerGroup = deviceIdsByGroup.get(groupId);
      if (deviceIdsPerGroup == null) {
        deviceIdsPerGroup = new HashSet<>();
        deviceIdsByGroup.put(groupId, deviceIdsPerGroup);
      }

      deviceIdsPerGroup.add(renderable.getRenderableId());
    }
    // Selection and expansion get read-only views, so they cannot change the mapping built here.
    itemSelection.setData(Collections.unmodifiableMap(deviceIdsByGroup));
    itemExpansion.setData(Collections.unmodifiableSet(groupIds), entriesToShowByGroup);

    // keep the select-all box in sync with the new selection data
    if (allItemsOptionsBox != null) {
      // The select-all box is created with the header and may not exist yet on an early call,
      // hence the null check.
      allItemsOptionsBox.setSelectionBoxValue(itemSelection.getAllState());
    }

    // Empty data clears the list and scroll position and shows the "No devices." label. The
    // engine, the action processor and the header box are left untouched, and the method returns
    // early.
    if (!dataToRender.iterator().hasNext()) {
      reset();
      resetScroll();
      super.addListWidget(new Label(MESSAGES.noDevices()));
      return;
    }

    // Only new data makes the engine recompute from the repository's full id set and group ids for
    // the current grouping. Otherwise render reuses the existing layout, which is enough after a
    // regroup or a repeated call with the same data.
    if (isNewData) {
      infiniteScrollEngine.processOnNewData(
          dataToRender,
          deviceRepository.getCompleteDataMap(groupSwitch.getSelectedDeviceGroupType()).keySet(),
          deviceRepository.getGroupIds(groupSwitch.getSelectedDeviceGroupType()));
    }
    infiniteScrollEngine.render(dataToRender);
    // The processor is handed the repository's complete map for this grouping, not just
    // dataToRender, so actions can resolve devices that are filtered out or not yet rendered.
    deviceActionProcessor.setProcessor(
        deviceRepository.getCompleteDataMap(groupSwitch.getSelectedDeviceGroupType()));
  }

  /**
   * Applies details to rendered entries. Entries whose id is in expandedIds are expanded and get
   * their matching details. Every other rendered entry is collapsed, its cached details are
   * cleared, and its stored scroll position is removed from local storage.
   */
  @Override
  public void setDetails(
      final Iterable<DeviceDescriptorDetails> detailsList, final Set<String> expandedIds) {
    itemExpansion.setExpandedItems(expandedIds);

    final DeviceGroupType selectedDeviceGroupType = groupSwitch.getSelectedDeviceGroupType();
    // Grouped modes ask ItemExpansion about both groups and items under the group type's name;
    // ungrouped modes only ask about items. Any other enum value throws, so a new DeviceGroupType
    // must be added here.
    switch (selectedDeviceGroupType) {
      case TAG_GROUP:
      case SERVER:
      case STATUS:
      case MEDIA_TYPE_NO_DECOMMISSIONED:
        allItemsOptionsBox.setExpandButtonValue(
            itemExpansion.isAnyGroupOrItemExpandedExpanded(selectedDeviceGroupType.name()));
        break;
      case NONE_HIDE_DECOMMISSIONED:
      case NONE:
        allItemsOptionsBox.setExpandButtonValue(itemExpansion.isAnyItemExpanded());
        break;
      default:
        throw new IllegalStateException("Unknown device group type: " + selectedDeviceGroupType);
    }

    for (final Entry<String, DeviceListEntry> entry : renderedDeviceListEntryMap.entrySet()) {
      // A null expandedIds collapses every rendered entry.
      if ((expandedIds != null) && expandedIds.contains(entry.getKey())) {
        entry.getValue().setExpanded(true);

        // Unformatted devices have no details. They are given null so the entry can show its own
        // empty state, and the cache records null too.
        if (entry.getValue().isUnformattedDevice()) {
          entry.getValue().setDetails(null, selectedDeviceGroupType);
          deviceViewCacheMap.putDetails(entry.getKey(), null);
          continue;
        }

        // Picks the first details object whose device id matches this entry. If none matches, the
        // entry stays expanded and its earlier details and cache are left as they were.
        for (final DeviceDescriptorDetails details : detailsList) {

          if (!details.getDeviceId().equals(entry.getKey())) {
            continue;
          }

          final DeviceListEntry deviceEntry = renderedDeviceListEntryMap.get(details.getDeviceId());
          if (deviceEntry == null) {
            continue;
          }

          deviceEntry.setDetails(details, selectedDeviceGroupType);
          deviceViewCacheMap.putDetails(entry.getKey(), details);
          break;
        }
      } else {
        // Collapsing clears only the cached details. Plots, metrics and other cached data for the
        // id stay until manageViewCache removes them.
        entry.getValue().setExpanded(false);
        deviceViewCacheMap.putDetails(entry.getKey(), null);

        // drop the stored scroll position of the collapsed device
        XssuiLocalStorage.getInstance()
            .remove(
                MetadataCheckpointsTable.convertToLocalStorageScrollId(entry.getKey()));
      }
    }
  }

  /**
   * Pushes usage rates into rendered entries; rates for ids not on screen are dropped and not
   * cached.
   */
  @Override
  public void setUsageRate(final List<DeviceUsageRate> rates) {

    for (final DeviceUsageRate rate : rates) {
      final String deviceId = rate.getDeviceId();
      final double usageRate = rate.getUsageRate();

      if (!renderedDeviceListEntryMap.containsKey(deviceId)) {
        continue;
      }

      // Rates below the threshold are shown as 0 and not cached.
      if (usageRate != 0 && Math.abs(usageRate) >= 1E-06) {
        // Rates whose magnitude is below 1E-06 are shown as 0 and leave the cache unchanged. For
        // example, 5E-07 shows 0, while 0.25 is shown and cached.
        renderedDeviceListEntryMap.get(deviceId).setUsageRate(usageRate);
        deviceViewCacheMap.putUsageRate(deviceId, usageRate);
      } else {
        renderedDeviceListEntryMap.get(deviceId).setUsageRate(0);
      }
    }
  }

  /**
   * Charts for a device that is not rendered are neither drawn nor cached, so the cache only holds
   * data for widgets that existed when the data arrived.
   */
  @Override
  public void setChartData(
      final PlotDataSet plotSet, final String deviceId, final PlotSetName plotSetName) {
    final DeviceListEntry deviceEntry = renderedDeviceListEntryMap.get(deviceId);

    if (deviceEntry == null) {
      return;
    }
    deviceEntry.setChartData(plotSet, plotSetName);
    deviceViewCacheMap.putPlotSet(deviceId, plotSet, plotSetName);
  }

  /**
   * Either metrics argument may be null. Both are cached as given, and renderAndSetItemEntry
   * restores them only when at least one is non-null.
   */
  @Override
  public void setDatabaseMetrics(
      final String deviceId,
      final DeviceServiceMetrics metadataMetrics,
      final DeviceServiceMetrics registryMetrics) {
    final DeviceListEntry deviceEntry = renderedDeviceListEntryMap.get(deviceId);

    if (deviceEntry == null) {
      return;
    }

    deviceEntry.setDatabaseMetrics(metadataMetrics, registryMetrics);
    deviceViewCacheMap.putMetadataMetrics(deviceId, metadataMetrics);
    deviceViewCacheMap.putRegistryMetrics(deviceId, registryMetrics);
  }

  /**
   * Each audit event is routed by its subject id. When several events share a device, the last one
   * in the list is what stays on the entry and in the cache.
   */
  @Override
  public void setLatestLogs(final List<AuditEvent> latestLogs) {
    if (latestLogs == null) {
      return;
    }

    for (final AuditEvent auditEvent : latestLogs) {
      final String deviceId = auditEvent.getSubjectId();

      final DeviceListEntry deviceEntry = renderedDeviceListEntryMap.get(deviceId);
      if (deviceEntry == null) {
        continue;
      }

      deviceEntry.setLatestLog(auditEvent);
      deviceViewCacheMap.putEvent(deviceId, auditEvent);
    }
  }

  /**
   * Policy rules apply only to tag-group rows that are currently rendered; a null list is ignored.
   */
  @Override
  public void setPlacementPolicyGroups(final List<DeviceGroup> groups) {
    if (groups == null) {
      return;
    }

    for (final DeviceGroup group : groups) {

      // Tag-group entries are stored under the unit's renderable id, so this lookup finds an entry
      // only when convertGroupIdToElementId yields that same id.
      final String elementId = DeviceTagGroupUnit.convertGroupIdToElementId(group.getId());
      final DeviceTagGroupListEntry entry = renderedDeviceTagGroupListEntryMap.get(elementId);
      if (entry == null) {
        continue;
      }

      entry.setPolicyRules(group.getPolicyRules());
      deviceViewCacheMap.putPolicyRules(elementId, group.getPolicyRules());
    }
  }

  /**
   * Reply to the metadata-services request: the processor gets the service list for its dialog.
   */
  @Override
  public void updateActionMenuProcessor(final List<ServiceDescriptor> metadataServices) {
    deviceActionProcessor.updateMakePeldavikDialogBox(metadataServices);
  }

  /**
   * Scrolling re-renders from the stored list; this assumes setData has already run.
   */
  @Override
  public void manageScrollEvent() {
    infiniteScrollEngine.maybeRenderOnScrollEvent(dataToRender);
  }

  /**
   * A forced reset drops all cached entry data. Otherwise only cache entries whose ids are outside
   * the current viewport are removed, which keeps the cache about the size of what is visible.
   */
  @Override
  public void manageViewCache(final boolean forceResetCache) {

    if (forceResetCache) {
      deviceViewCacheMap.clear();
    } else {
      deviceViewCacheMap.removeOutdated(getViewPortIdSet());
    }
  }

  @Override
  public Set<String> getViewPortIdSet() {
    return getListContainer().getViewPortIdSet();
  }

  /**
   * Builds the column header. The first cell holds the select-all/expand box; each sortable column
   * is marked active only when its sort state is DeviceListState.DEFAULT_SORT, so exactly that
   * column starts highlighted. The first argument of each addCell must stay equal to the strings
   * setData uses for getCell and setCellVisibility.
   */
  @Override
  protected ListTabHeader generateListHeader() {

    header = new ListTabHeaderBuilder();
    header
        .addCell("", 91, createAllDevicesOptionsBox())
        .addCell(
            MESSAGES.titlePanelLabelDeviceType(),
            110,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_TYPE.getSortKey())
                .isActive(DeviceListState.SORTBY_TYPE == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_TYPE.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelLabelDeviceId(),
            128,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_UUID.getSortKey())
                .isActive(DeviceListState.SORTBY_UUID == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_UUID.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelLabelUsage(),
            254,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_DISKUSAGE.getSortKey())
                .isActive(DeviceListState.SORTBY_DISKUSAGE == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_DISKUSAGE.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelUsedSpaceLabel(),
            120,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_USEDSPACE.getSortKey())
                .isActive(DeviceListState.SORTBY_USEDSPACE == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_USEDSPACE.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelTotalSpaceLabel(),
            133,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_TOTALSPACE.getSortKey())
                .isActive(DeviceListState.SORTBY_TOTALSPACE == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_TOTALSPACE.isAscending())
                .build())
        .addCell(
            MESSAGES.deviceUtilization(),
            100,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_BUSYTIME.getSortKey())
                .isActive(DeviceListState.SORTBY_BUSYTIME == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_BUSYTIME.isAscending())
                .build())
        .addCell(
            MESSAGES.titlePanelLabelModeStatus(),
            172,
            new HeaderSortState.Builder()
                .sortKey(DeviceListState.SORTBY_MODE.getSortKey())
                .isActive(DeviceListState.SORTBY_MODE == DeviceListState.DEFAULT_SORT)
                .isAscending(DeviceListState.SORTBY_MODE.isAscending())
                .build())
        .addCell(" ", 30);

    return header.createTableHeader();
  }

  /**
   * On a view reset, the cache and all rendered widget maps are emptied together, so no cached
   * data or stale widget is used after the reset.
   */
  @Override
  protected void handleViewReset() {
    deviceViewCacheMap.clear();
    renderedGroupMap.clear();
    renderedDeviceListEntryMap.clear();
    renderedDeviceTagGroupListEntryMap.clear();
  }

  /**
   * Sets every item in ItemSelection, then mirrors the state onto rendered group checkboxes
   * (grouped modes only), rendered entries and the header box. Widgets built later read
   * ItemSelection when they are created, so they match.
   */
  @Override
  protected void setAllSelected(final boolean selected) {
    itemSelection.selectAll(selected);

    if (groupSwitch.isGrouped()) {
      for (final Group group : renderedGroupMap.values()) {
        group.setGroupSelected(CheckboxState.parse(selected));
      }
    }

    for (final Entry<String, DeviceListEntry> entry : renderedDeviceListEntryMap.entrySet()) {
      entry.getValue().setSelected(selected);
    }

    allItemsOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
  }

  /**
   * The filter help text comes from DeviceFilter's message bundle.
   */
  @Override
  protected String filterHelpText() {
    return DeviceFilter.MESSAGES.filterHelpText();
  }

  /**
   * Wires a freshly built group widget. It restores the expanded and selected state from
   * ItemExpansion and ItemSelection and hooks its expand, select, menu-open and menu-action events
   * to this view.
   */
  private void setupGroupWidget(final Group group, final DeviceGroupType groupType) {

    final Integer numberOfEntriesToShow =
        itemExpansion.determineNumberOfEntriesToShowInGroup(group.getGroupId());

    // A stored entry count of 1 means expanded and any other count means collapsed. With no stored
    // count, null is passed.
    group.setGroupExpanded(
        numberOfEntriesToShow == null ? null : Boolean.valueOf(numberOfEntriesToShow == 1));

    // The group's effective expanded state is written back to ItemExpansion so the header expand
    // button reflects it right away.
    itemExpansion.setExpandedGroup(groupType.name(), group.getGroupId(), group.isGroupExpanded());
    allItemsOptionsBox.setExpandButtonValue(
        itemExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));

    group.setGroupSelected(itemSelection.getGroupState(group.getGroupId()));

    // When the user toggles a group, the change is stored both as the current state and as a
    // departure from the group's default. The list is then re-rendered, and the list of
    // non-default groups is published so the caller can keep it.
    group.addExpandGroupPanelObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean value) {
            itemExpansion.setExpandedGroup(groupType.name(), group.getGroupId(), value);

            // The default and new states are encoded as 1 or 0, matching the entry count
            // convention where 1 means expanded.
            itemExpansion.updateNonDefaultStateGroupMapEntry(
                groupType.name(),
                group.getGroupId(),
                group.isDefaultGroupExpanded() ? 1 : 0,
                value ? 1 : 0);

            // On collapse, every placement of the group's pageable widget except the first is
            // removed. This trims already rendered items before render runs again.
            if (!value) {
              group.setGroupExpanded(value);

              getListContainer()
                  .removeAllButFirstPlacementByPageableId(
                      DEVICE_PAGEABLE_PREFIX + group.getGroupId());
            }

            infiniteScrollEngine.render(dataToRender);

            expandGroupObservable.notifyObservers(itemExpansion.getNonDefaultStateGroups());
          }
        });

    // Selecting a group selects all of its device ids from the repository, including devices not
    // rendered, then ticks only the rendered entries. If the repository knows no such group,
    // nothing changes.
    group.addGroupSelectedObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean value) {
            final Collection<String> deviceIds =
                deviceRepository.getDeviceIdsForGroup(
                    groupSwitch.getSelectedDeviceGroupType(), group.getGroupId());
            if (deviceIds == null) {
              return;
            }

            itemSelection.selectGroup(group.getGroupId(), value);
            allItemsOptionsBox.setSelectionBoxValue(itemSelection.getAllState());

            for (final String deviceId : deviceIds) {
              final DeviceListEntry entry = renderedDeviceListEntryMap.get(deviceId);
              if (entry == null) {
                continue;
              }
              entry.setSelected(value);
            }
          }
        });

    // While a group menu is open, list refreshes are held so the menu's widget is not replaced
    // under the user.
    group.addMenuOpenObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean value) {
            holdRefreshListObservable.notifyObservers(value);
          }
        });

    group.addGroupMenuActionObserver(
        new Observer<IdAndValue<MenuKey>>() {
          @Override
          public void update(IdAndValue<MenuKey> observable) {

            // Making devices from the unformatted status group acts on all devices in that group.
            // Every other group action is passed the group id itself.
            if ((observable.getValue() == TaskActionKeys.OperationTypeTask.MAKE_DEVICE)
                && observable.getId().equals(DeviceDescriptor.StatusGroup.UNFORMATTED.name())) {
              final List<String> deviceIds =
                  deviceRepository.getDeviceIdsForGroup(
                      groupSwitch.getSelectedDeviceGroupType(), group.getGroupId());
              deviceActionProcessor.processAction(observable.getValue(), Sets.newHashSet(deviceIds));
            } else {
              deviceActionProcessor.processAction(observable.getValue(), observable.getId());
            }
          }
        });
  }

  /**
   * Creates an entry widget for one device, seeds its checkbox from ItemSelection and registers it
   * in the rendered map under the device id, so later setters can find it.
   */
  private DeviceListEntry createDeviceEntry(final DeviceDescriptor device) {
    final DeviceListEntry newDevice = new DeviceListEntry(userPrivileges, volumeResolver);
    newDevice.setSelected(itemSelection.isItemSelected(device.getDeviceId()));

    newDevice.addDeviceSelected(
        new Observer<IdAndBoolean>() {
          @Override
          public void update(IdAndBoolean data) {
            // The group's checkbox is recomputed from ItemSelection. This can yield a partial
            // state, e.g. one of three devices selected; the header box is updated the same way.
            itemSelection.selectItem(data.getId(), data.getValue());
            final String groupId =
                device.deriveRenderableGroupId(groupSwitch.getSelectedDeviceGroupType());
            if (groupSwitch.isGrouped()) {
              renderedGroupMap.get(groupId).setGroupSelected(itemSelection.getGroupState(groupId));
            }
            allItemsOptionsBox.setSelectionBoxValue(itemSelection.getAllState());
          }
        });

    // Collapsing an entry drops its cached detail view data, so a later re-render does not restore
    // stale details. Expand and collapse are both reported with only the id.
    newDevice.addDeviceExpandedObserver(
        new Observer<IdAndBoolean>() {
          @Override
          public void update(IdAndBoolean value) {

            if (!value.getValue()) {

              final DeviceEntryData data = deviceViewCacheMap.get(value.getId());
              if (data != null) {
                data.removeDetailsViewData();
              }
            }

            expandItemObservable.notifyObservers(value.getId());
          }
        });

    newDevice.addGoToTargetObserver(
        new Observer<Target>() {
          @Override
          public void update(Target value) {
            goToTargetObservable.notifyObservers(value);
          }
        });

    // Per-entry menu actions always target this one device, regardless of the current
    // multi-selection.
    newDevice.addMenuActionObserver(
        new Observer<MenuKey>() {
          @Override
          public void update(MenuKey action) {
            deviceActionProcessor.processAction(action, device.getDeviceId());
          }
        });

    // As with group menus, refreshes are held while this entry's menu is open.
    newDevice.addMenuOpenObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean value) {
            holdRefreshListObservable.notifyObservers(value);
          }
        });

    renderedDeviceListEntryMap.put(device.getDeviceId(), newDevice);
    return newDevice;
  }

  /**
   * Tag-group rows are always shown expanded and carry no selection or menu wiring here; they only
   * forward navigation requests.
   */
  private DeviceTagGroupListEntry createDeviceTagGroupEntry(final DeviceTagGroupUnit unit) {
    final DeviceTagGroupListEntry newDeviceTagGroup = new DeviceTagGroupListEntry(userPrivileges);
    newDeviceTagGroup.setExpanded(true);

    renderedDeviceTagGroupListEntryMap.put(unit.getRenderableId(), newDeviceTagGroup);

    newDeviceTagGroup.addGoToTargetObserver(
        new Observer<Target>() {
          @Override
          public void update(Target value) {
            goToTargetObservable.notifyObservers(value);
          }
        });

    return newDeviceTagGroup;
  }

  /**
   * The toolbar device menu. Its entries are rebuilt each time generateMenuEntries runs, using a
   * DeviceActionEnabler computed from the current selection, so each entry's enabled flag follows
   * what is selected.
   */
  private ActionMenu createDeviceActionMenu() {
    return new ActionMenu(MESSAGES.device(), true) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        final DeviceActionEnabler deviceActionEnabler =
            DeviceActionEnabler.getEnabler(
                getSeletedDeviceIds(),
                deviceRepository.getCompleteDataMap(groupSwitch.getSelectedDeviceGroupType()));

        final List<MenuEntry> entries = new ArrayList<>();

        // Device, status and task actions need FULL access. Separator entries are always created
        // disabled.
        if (userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL)) {

          entries.add(
              new MenuEntry(
                  OperationTypeDevice.EDIT_TAG,
                  DeviceActionProcessor.MESSAGES.editDeviceTags() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasEditDeviceTagsSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeDevice.SET_TYPE,
                  DeviceActionProcessor.MESSAGES.setDeviceType() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasSingleDeviceTypeSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeDevice.MOUNT,
                  DeviceActionProcessor.MESSAGES.mountDevice() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasMountSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeDevice.UNMOUNT,
                  DeviceActionProcessor.MESSAGES.unmountDevice() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasUnmountSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeDevice.CLEAR_HEALTH,
                  DeviceActionProcessor.MESSAGES.clearDeviceHealth(),
                  deviceActionEnabler.hasDefectiveSelection()));

          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(
                  OperationTypeDevice.EJECT_DRIVE,
                  DeviceActionProcessor.MESSAGES.prepareDeviceEjection() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasEjectDriveSelection()));

          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(
                  OperationTypeDeviceStatus.ONLINE,
                  Tools.convertDeviceStatusToMenuText(OperationTypeDeviceStatus.ONLINE)
                      + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasOnlineSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeDeviceStatus.OFFLINE,
                  Tools.convertDeviceStatusToMenuText(OperationTypeDeviceStatus.OFFLINE)
                      + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasOfflineSelection()));

          entries.add(
              new MenuEntry(
                  OperationTypeDeviceStatus.DECOMMISSIONED,
                  Tools.convertDeviceStatusToMenuText(OperationTypeDeviceStatus.DECOMMISSIONED)
                      + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasDecommissionedSelection()));

          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.CLEANUP,
                  DeviceActionProcessor.MESSAGES.cleanupDevice() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasCleanupSelection()));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.SCRUB,
                  DeviceActionProcessor.MESSAGES.scrubDevice() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasScrubSelection()));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.DRAIN,
                  DeviceActionProcessor.MESSAGES.drainSelection() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasDrainSelection()));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.REGENERATE,
                  DeviceActionProcessor.MESSAGES.regenerateFaulty() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasRegenerateSelection()));

          entries.add(
              new MenuEntry(
                  TaskActionKeys.OperationTypeTask.MAKE_DEVICE,
                  Tools.convertTaskTypeToMenuText(TaskActionKeys.OperationTypeTask.MAKE_DEVICE)
                      + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasUnformattedDeviceSelection()));

          entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
        }

        // The LED entries are added for every user who still has the menu. All three share one
        // enabled condition, hasLedSelection.
        entries.add(
            new MenuEntry(
                OperationTypeLEDStatus.LOCATE,
                Tools.convertLEDstatusToMenuText(LEDStatus.LOCATE) + SharedMessages.MESSAGES.elipsis(),
                deviceActionEnabler.hasLedSelection()));

        entries.add(
            new MenuEntry(
                OperationTypeLEDStatus.FAIL,
                Tools.convertLEDstatusToMenuText(LEDStatus.FAIL) + SharedMessages.MESSAGES.elipsis(),
                deviceActionEnabler.hasLedSelection()));

        entries.add(
            new MenuEntry(
                OperationTypeLEDStatus.OFF,
                Tools.convertLEDstatusToMenuText(LEDStatus.OFF) + SharedMessages.MESSAGES.elipsis(),
                deviceActionEnabler.hasLedSelection()));

        return entries;
      }
    };
  }

  /**
   * Decides the default expansion of a group, checked in order. An active filter always expands.
   * Decommissioned groups always collapse. More than GROUPS_LIMIT_TO_BE_COLLAPSED groups collapses
   * all of them. A group with more than ITEMS_LIMIT_FOR_GROUP_TO_BE_COLLAPSED devices collapses.
   * Anything else expands.
   */
  private boolean isGroupByDefaultExpanded(final String groupIdToCheck) {

    if (!filterBoxIsEmpty()) {
      return true;
    }

    // Both the status-group and device-status names are checked, so the rule holds whichever
    // grouping produced the id.
    if (groupIdToCheck.equals(StatusGroup.DECOMMISSIONED.name())
        || groupIdToCheck.equals(DeviceStatus.DECOMMISSIONED.name())) {
      return false;
    }

    if (deviceRepository.getGroupMapSize(groupSwitch.getSelectedDeviceGroupType())
        > GROUPS_LIMIT_TO_BE_COLLAPSED) {
      return false;
    }

    final List<String> itemIds =
        deviceRepository.getDeviceIdsForGroup(
            groupSwitch.getSelectedDeviceGroupType(), groupIdToCheck);
    // A group unknown to the repository, giving null, is not held back by the item limit.
    if (itemIds != null && itemIds.size() > ITEMS_LIMIT_FOR_GROUP_TO_BE_COLLAPSED) {
      return false;
    }

    return true;
  }

  /**
   * Adapts the engine to this view. Ids come from the renderables under the current grouping, the
   * removal hooks keep the rendered maps in step with the list container, and the render hooks
   * build the group and entry widgets.
   */
  private InfiniteScrollEngine<Renderable> createInfiniteScrollEngine() {
    return new InfiniteScrollEngine<Renderable>(getListContainer(), DEVICE_PAGEABLE_PREFIX) {
      @Override
      protected String defineItemId(final Renderable renderable) {
        return renderable.getRenderableId();
      }

      @Override
      protected String defineGroupId(final Renderable renderable) {
        return renderable.deriveRenderableGroupId(groupSwitch.getSelectedDeviceGroupType());
      }

      @Override
      protected boolean hasGroupHeader() {
        return groupSwitch.isGrouped();
      }

      // When an item scrolls out at either end, it is removed from both entry maps; an id lives in
      // only one, so removing it from the other has no effect.
      @Override
      protected void onFirstElementRemove(String itemId) {
        renderedDeviceListEntryMap.remove(itemId);
        renderedDeviceTagGroupListEntryMap.remove(itemId);
      }

      @Override
      protected void onLastElementRemove(String itemId) {
        renderedDeviceListEntryMap.remove(itemId);
        renderedDeviceTagGroupListEntryMap.remove(itemId);
      }

      // No extra work is needed after the engine processes new data.
      @Override
      protected void afterProcessOnNewData() {}

      // A full re-render recreates every widget, so all rendered maps are emptied first and
      // refilled by the render hooks.
      @Override
      protected void beforeRenderOnScrollPosition() {
        renderedGroupMap.clear();
        renderedDeviceListEntryMap.clear();
        renderedDeviceTagGroupListEntryMap.clear();
      }

      // Hides a group's items if its stored entry count is not 1. With no stored count, the
      // default from isGroupByDefaultExpanded decides. For example, a group with 40 devices and no
      // stored count is hidden.
      @Override
      protected boolean isToHideItemsOfPageableWidget(
          final String groupId, final Renderable renderable) {
        final Integer numberOfEntriesToShow =
            itemExpansion.determineNumberOfEntriesToShowInGroup(groupId);

        return numberOfEntriesToShow == null
            ? !isGroupByDefaultExpanded(groupId)
            : numberOfEntriesToShow != 1;
      }

      // Builds the header widget for a group and registers it in renderedGroupMap. Each grouped
      // mode casts the first renderable to the type it expects: DeviceDescriptor for status and
      // media type, DeviceTagGroupUnit for tag groups.
      @Override
      protected Widget renderAndSetGroupEntry(
          final String groupId, final Renderable renderableGroup) {
        final DeviceGroupType groupType = groupSwitch.getSelectedDeviceGroupType();
        // This default is given to the widget constructor; setupGroupWidget may then replace it
        // with the stored state.
        final boolean isGroupExpanded = isGroupByDefaultExpanded(groupId);

        switch (groupType) {
          case SERVER:
            {
              final DeviceListGroupByServer group =
                  new DeviceListGroupByServer(
                      groupId,
                      Tools.evaluateServerName(groupId),
                      isGroupExpanded,
                      userPrivileges);
              renderedGroupMap.put(groupId, group);

              group.setSummary(deviceRepository.getGroupSummaryById(groupType, groupId));
              setupGroupWidget(group, groupType);
              return group;
            }
          case STATUS:
            {
              final DeviceListGroupByStatus group =
                  new DeviceListGroupByStatus(
                      groupId,
                      ((DeviceDescriptor) renderableGroup).getStatusGroup(),
                      isGroupExpanded,
                      userPrivileges);
              renderedGroupMap.put(groupId, group);
              group.setSummary(deviceRepository.getGroupSummaryById(groupType, groupId));
              setupGroupWidget(group, groupType);
              return group;
            }
          case MEDIA_TYPE_NO_DECOMMISSIONED:
            {
              final DeviceListGroupByMediaType group =
                  new DeviceListGroupByMediaType(
                      groupId,
                      ((DeviceDescriptor) renderableGroup).getDeviceType(),
                      isGroupExpanded,
                      userPrivileges);
              renderedGroupMap.put(groupId, group);
              group.setSummary(deviceRepository.getGroupSummaryById(groupType, groupId));
              setupGroupWidget(group, groupType);
              return group;
            }
          case TAG_GROUP:
            {
              final DeviceListGroupByTag group =
                  new DeviceListGroupByTag(
                      groupId,
                      ((DeviceTagGroupUnit) renderableGroup).getName(),
                      isGroupExpanded,
                      userPrivileges);
              renderedGroupMap.put(groupId, group);
              group.setSummary(deviceRepository.getGroupSummaryById(groupType, groupId));
              setupGroupWidget(group, groupType);
              return group;
            }
          // Ungrouped modes use a plain page container with no group widget and no entry in
          // renderedGroupMap.
          case NONE:
          case NONE_HIDE_DECOMMISSIONED:
            final UngroupedListPage listPage = new UngroupedListPage();
            listPage.addStyleName(APPStyle.getCss().ungroupedContainer());
            return listPage;
          default:
            throw new IllegalStateException("Unknown device group type: " + groupType);
        }
      }

      // Builds one row. Device descriptors become DeviceListEntry and are refilled from the cache;
      // tag-group units become DeviceTagGroupListEntry with cached policy rules. Any other type
      // throws.
      @Override
      protected Widget renderAndSetItemEntry(
          final String itemId, final Renderable renderableItem) {
        final DeviceGroupType groupType = groupSwitch.getSelectedDeviceGroupType();

        if (renderableItem instanceof DeviceDescriptor) {
          final DeviceDescriptor descr = (DeviceDescriptor) renderableItem;

          final DeviceListEntry newDevice = createDeviceEntry(descr);

          newDevice.setData(descr);
          newDevice.setSelected(itemSelection.isItemSelected(renderableItem.getRenderableId()));
          // The entry starts collapsed and expands only if cached data exists and ItemExpansion
          // marks it expanded.
          newDevice.setExpanded(false);
          final DeviceEntryData data = deviceViewCacheMap.get(renderableItem.getRenderableId());
          if (data != null) {
            final DeviceDescriptorDetails details = data.getDetails();
            newDevice.setExpanded(
                itemExpansion.isItemExpanded(renderableItem.getRenderableId()));

            // Charts and metrics are restored only together with cached details. An unformatted
            // device with null details still gets setDetails(null), matching what setDetails does
            // for it.
            if (details != null) {
              newDevice.setDetails(details, groupType);

              final Set<PlotSet> plotsets = data.getPlotSets();
              if (plotsets != null) {
                for (PlotSet plotset : plotsets) {
                  newDevice.setChartData(plotset.getPlotDataSet(), plotset.getPlotSetName());
                }
              }

              final DeviceServiceMetrics metadataMetrics = data.getMetadataMetrics();
              final DeviceServiceMetrics registryMetrics = data.getRegistryMetrics();
              if (metadataMetrics != null || registryMetrics != null) {
                newDevice.setDatabaseMetrics(metadataMetrics, registryMetrics);
              }
            } else if (descr.isUnformattedDevice()) {
              newDevice.setDetails(details, groupType);
            }
            // The cached log event and usage rate are restored even when there are no details.
            newDevice.setLatestLog(data.getEvent());
            newDevice.setUsageRate(data.getUsageRateAsPrimitive());
          }
          return newDevice;
        } else if (renderableItem instanceof DeviceTagGroupUnit) {
          DeviceTagGroupUnit deviceTagGroupUnit = (DeviceTagGroupUnit) renderableItem;
          final DeviceTagGroupListEntry newDeviceTagGroup =
              createDeviceTagGroupEntry(deviceTagGroupUnit);

          newDeviceTagGroup.setData(deviceTagGroupUnit);

          final DeviceEntryData data =
              deviceViewCacheMap.get(renderableItem.getRenderableId());
          if (data != null) {
            newDeviceTagGroup.setPolicyRules(data.getPolicyRules());
          }
          return newDeviceTagGroup;
        }
        throw new IllegalStateException("Unsupported renderable object");
      }
    };
  }

  /**
   * Creates the header box that setData, setDetails, setupGroupWidget and the privileges handler
   * later use. It is stored in a field before the header is returned.
   */
  private final Widget createAllDevicesOptionsBox() {
    allItemsOptionsBox = new OptionsBox(Extention.COLLAPSE);
    allItemsOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
    allItemsOptionsBox.addSelectBoxObserver(
        new Observer<Boolean>() {
          @Override
          public void update(final Boolean newValue) {
            setAllSelected(newValue);
          }
        });
    allItemsOptionsBox.addExpandButtonValueObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean isExpandedNow) {

            // Only collapse is handled, so expand-all clicks change no state here.
            if (isExpandedNow) {
              // only collapsing is handled here
              return;
            }

            final DeviceGroupType groupType = groupSwitch.getSelectedDeviceGroupType();
            allItemsOptionsBox.setExpandButtonValue(false);
            // In grouped modes, the groups of this grouping and their items are collapsed, and the
            // newly collapsed group ids are published. Ungrouped, only items are collapsed and
            // null is published.
            if (groupSwitch.isGrouped()) {
              List<String> newCollapsedGroups =
                  itemExpansion.collapseGroupWithItems(groupType.name());
              collapseAllObservable.notifyObservers(newCollapsedGroups);
            } else {
              itemExpansion.collapseItems();
              collapseAllObservable.notifyObservers(null);
            }
          }
        });
    return allItemsOptionsBox;
  }

  /**
   * Returns the ids an action should target. In tag-group mode, the selection holds group ids,
   * which are expanded into their device ids with duplicates merged by the set. Otherwise the
   * selection is returned directly.
   */
  private Set<String> getSeletedDeviceIds() {

    if (groupSwitch.getSelectedDeviceGroupType() == DeviceGroupType.TAG_GROUP) {
      final Set<String> selectedDeviceIds = new HashSet<>();

      for (String groupId : itemSelection.getSelectedGroups()) {
        selectedDeviceIds.addAll(
            deviceRepository.getDeviceIdsForGroup(DeviceGroupType.TAG_GROUP, groupId));
      }

      return selectedDeviceIds;
    }

    return itemSelection.getSelection();
  }

  /**
   * Stylesheet binding: each method maps to a CSS class name in the referenced file.
   */
  public interface Resources extends ClientBundle {

    @Source("css/DeviceListViewImpl.css")
    Css css();

    public interface Css extends CssResource {

      String qmgmtLabel();

      String groupSwitch();
    }
  }

  /**
   * Message keys with English defaults and translator descriptions. The header title methods
   * double as the cell keys that setData uses.
   */
  public interface WidgetMessages extends Messages {

    @Messages.DefaultMessage("Type")
    @Description("Label for data device in title panel")
    String titlePanelLabelDeviceType();

    @Messages.DefaultMessage("Balance")
    @Description("Label for data device in title panel")
    String titlePanelLabelBalance();

    @Messages.DefaultMessage("ID")
    @Description("Label for data device in title panel")
    String titlePanelLabelDeviceId();

    @Messages.DefaultMessage("Mode")
    @Description("Label for a device mode in title panel")
    String titlePanelLabelModeStatus();

    @Messages.DefaultMessage("Tasks")
    @Description("Label in a title panel for tasks")
    String titlePanelLabelTasks();

    @Messages.DefaultMessage("Usage")
    @Description("Label for device usage in title panel")
    String titlePanelLabelUsage();

    @Messages.DefaultMessage("LED")
    @Description("Label for device usage in title panel")
    String titlePanelLabelLED();

    @Messages.DefaultMessage("Disk used")
    @Description("Label for table header for column used disk space")
    String titlePanelUsedSpaceLabel();

    @Messages.DefaultMessage("Used")
    @Description("Label for table header for column used disk space")
    String usedSpaceLabelGroup();

    @Messages.DefaultMessage("Disk capacity")
    @Description("Label for table header for column total disk space")
    String titlePanelTotalSpaceLabel();

    @Messages.DefaultMessage("Capacity")
    @Description("Label for table header for column total disk space")
    String totalSpaceLabelGroups();

    @Messages.DefaultMessage("Filter")
    @Description("Label for a field where the user can type in a filter.")
    String filter();

    @Messages.DefaultMessage("No devices.")
    @Description("Message indicating that the list of devices is empty.")
    String noDevices();

    @Messages.DefaultMessage("group by server")
    @Description("Label for a checkbox to group results by server.")
    String groupByServer();

    @Messages.DefaultMessage("Utilization")
    @Description("Label for device utilization in the title panel")
    String deviceUtilization();

    @Messages.DefaultMessage("Device")
    @Description("Menu title")
    String device();
  }
}
