/*
 * Drives the device list page of the web console: it turns the navigation state (filter, grouping,
 * sort order, expanded rows and groups) into rows fetched through the device data cache, and
 * answers view events by building a changed state and navigating to it. That navigation comes back
 * through onNewApplicationState, which usually calls refresh. refresh filters and sorts device
 * descriptors, or in tag-group mode builds tag-group units, hands them to the view, and then
 * starts follow-up RPCs for usage rates, expanded-device details, audit logs, chart metrics,
 * database metrics or placement policy groups. The flags doNotRefreshOnStateChange and
 * holdRefreshFired, together with previousState and previousTagGroupHash, are shared by these
 * paths to skip a reload or force a view reset. start must run before onStop and before the view's
 * refresh observer fires, because both use the timers and handlers that start creates.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UiConfig;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.DeviceDataCache;
import com.peldavik.ui.webconsole.client.data.Hasher;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.ServiceDataCache;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.state.DeviceListState;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceFilter;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListEntry.PlotSetName;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListView;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListView.DeviceListWidget;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceServiceDetails;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceTagGroupUnit;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.MetricUtility;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData.PlotDataType;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar.ActionProgress;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar.MessageType;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.NumberUnit;
import com.peldavik.ui.webconsole.client.utils.NumberUnit.NumberSystem;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.Renderable;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceUsageRate;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.CounterMapEntry;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.DeviceMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.DeviceMetricSingleCall;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * List presenter for devices. refresh and the device-cache callback check the inherited isActive
 * before touching the view, and start and onStop call the base class's start and stop.
 */
public class DeviceListPresenter extends AbstractListPresenter {

  /**
   * Messages interface
   */
  public interface WidgetMessages extends Messages {

    /**
     * @return Message
     */
    @DefaultMessage("Device {0} successfully updated.")
    @Description("Message")
    String deviceUpdated(long deviceId);
  }

  /**
   * GWT.create supplies the implementation of the Messages interface at runtime, and deviceUpdated
   * puts the device id into the {0} placeholder.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * The simple class name serves three purposes: it is the caller id for cache requests, it tags
   * the DataChangeEvents this presenter fires, and it marks its own events so onDataChange can
   * skip them. It is also matched as a substring inside out-of-sync identifiers.
   */
  private static final String CALLER_ID = DeviceListPresenter.class.getSimpleName();

  // Minimum Time to live for DeviceDescriptor entries
  private static final int ENTRY_TTL_MS = 30000;

  // maximum time delay (in microseconds) considered for the latency chart plot.
  private static final long LIMIT_IN_MICROSEC = (long) (5000 * 1e3); // 5 s

  /**
   * Delay before the scroll timer runs. Each window scroll event reschedules the GWT timer, which
   * cancels the pending run, so manageScrollEvent runs once, 80 ms after the last scroll event of
   * a burst.
   */
  protected static final int SCROLL_DELAY_MS = 80;

  /**
   * Injected collaborators, set once in the constructor and shared by every observer and RPC
   * callback below.
   */
  private final DeviceListView view;
  private final IsWidget mainPageWidget;
  private final DeviceDataCache deviceDataCache;
  private final ServiceDataCache serviceDataCache;
  private final XssuiServiceAsync rpcService;
  private final RpcErrorHandler rpcErrorHandler;
  private final NotificationBar notificationPanel;
  private final UserPrivileges userPrivileges;
  private final PlaceController placeController;

  /**
   * Set on every onNewApplicationState and read by refresh and all detail requests. It is null
   * until the first state arrives, and refresh does nothing while it is null.
   */
  private DeviceListState currentState;
  /**
   * Last state rendered, which needViewReset compares against and then replaces with currentState.
   */
  private DeviceListState previousState;
  /**
   * Created anew by autoRefresh on each start and cancelled by onStop; the refresh observer and
   * the out-of-sync handler reschedule it.
   */
  private Timer autoRefreshTimer;
  /**
   * Debounce timer for scroll handling, created in startScrollHandler.
   */
  private Timer scrollTimer;
  /**
   * Window scroll registration, removed in onStop and created again on the next start.
   */
  private HandlerRegistration scrollHandler;
  /**
   * Null whenever the handler is not registered; start registers it only in that case.
   */
  private HandlerRegistration dataOutOfSyncEventHandler;
  private HandlerRegistration dataChangedEventHandler;
  /**
   * Set in start, and used to fire DataChangeEvents after a data change and after task creation.
   */
  private EventBus eventBus;
  /**
   * While true, refresh sends no request, and the next onNewApplicationState consumes the flag and
   * returns without refreshing. The expand observers and window scrolling set it;
   * onNewApplicationState and the scroll timer clear it.
   */
  protected boolean doNotRefreshOnStateChange;
  // If this boolean is true, the list's rows are not
  // updated even if something changes in its presenter/place.
  private boolean holdRefreshFired;
  /**
   * Hash of the tag-group ids and their positions from the last tag-group render, used to detect a
   * new set or order of groups.
   */
  private int previousTagGroupHash;

  /**
   * Stores the collaborators and registers the view observers. Most observers copy the
   * DeviceListState of the current place, change one aspect and call placeController.goTo, so the
   * reload itself happens in onNewApplicationState. The casts assume the current place is a
   * DeviceListState and throw ClassCastException otherwise.
   */
  @Inject
  public DeviceListPresenter(final DeviceListView view,
          @DeviceListWidget final IsWidget mainPageWidget,
          final GoToTargetObserver observer,
          final DeviceDataCache deviceDataCache,
          final ServiceDataCache serviceDataCache,
          final XssuiServiceAsync rpcService,
          final PlaceController placeController,
          final RpcErrorHandler rpcErrorHandler, final UiConfig config,
          final NotificationBar notificationPanel, final UserPrivileges userPrivileges) {
    this.view = view;
    this.mainPageWidget = mainPageWidget;
    this.deviceDataCache = deviceDataCache;
    this.serviceDataCache = serviceDataCache;
    this.rpcService = rpcService;
    this.placeController = placeController;
    this.rpcErrorHandler = rpcErrorHandler;
    this.notificationPanel = notificationPanel;
    this.userPrivileges = userPrivileges;

    view.addHoldRefreshListObserver(new Observer<Boolean>() {

      @Override
      public void update(Boolean hold) {
        // Only stored here; refresh reads the flag and sends no request while it is true.
        holdRefreshFired = hold;
      }
    });

    view.addExpandItemObserver(new Observer<String>() {

      @Override
      public void update(String id) {
        DeviceListState devState = new DeviceListState(
                ((DeviceListState) placeController.getWhere()));
        Set<String> expEntries = devState.getExpandedEntries();
        // Toggles the entry, so expanding an id and then clicking it again collapses it.
        if (expEntries.contains(id)) {
          expEntries.remove(id);
        } else {
          expEntries.add(id);
        }
        // The flag makes the next onNewApplicationState return without a refresh, because
        // expanding an entry only needs the details fetched below. The flag must be set before
        // goTo, because goTo triggers the state change.
        doNotRefreshOnStateChange = true;
        // The set is copied into a new list for the state's setter.
        devState.setExpandedEntries(new ArrayList<String>(expEntries));
        placeController.goTo(devState);

        // Because the flag suppresses the refresh, details for the rows in the viewport are
        // requested directly here.
        maybeRequestAndSetDetails(view.getViewPortIdSet());
      }
    });

    view.addExpandGroupObserver(new Observer<List<String>>() {

      @Override
      public void update(List<String> hashes) {
        DeviceListState deviceState = new DeviceListState(
                ((DeviceListState) placeController.getWhere()));
        // The given hashes replace the expanded groups as a whole rather than toggling one group.
        deviceState.setExpandedGroups(hashes);
        doNotRefreshOnStateChange = true;
        placeController.goTo(deviceState);
        // The first call returns at once in tag-group mode and the second returns at once in every
        // other mode, so only one of them does work.
        maybeRequestAndSetDetails(view.getViewPortIdSet());
        maybeRequestAndSetPolicyRules();
      }
    });


    // Collapsing all entries does not set doNotRefreshOnStateChange, so the state change triggers
    // a full refresh.
    view.addCollapseAllObserver(new Observer<List<String>>() {

      @Override
      public void update(List<String> groups) {
        DeviceListState newState = new DeviceListState(
                ((DeviceListState) placeController.getWhere()));
        // Expanded entries are always cleared. Expanded groups are replaced only when a list is
        // given; a null list keeps the current groups.
        newState.setExpandedEntries(new ArrayList<String>());
        if (groups != null) {
          newState.setExpandedGroups(groups);
        }
        placeController.goTo(newState);
      }
    });

    view.addUpdateDeviceObserver(new Observer<List<UpdateDeviceRequest>>() {

      @Override
      public void update(final List<UpdateDeviceRequest> request) {
        // The request list is consumed one element at a time through its iterator. The progress
        // starts with its total set to the list size, for example 3 for three devices.
        processUpdateDeviceRequest(request.iterator(),
                new ActionProgress("Update device", request.size()));
      }
    });

    view.addCreateTaskObserver(new Observer<List<CreateTaskRequest>>() {

      @Override
      public void update(final List<CreateTaskRequest> request) {
        // Task creation follows the same one-at-a-time pattern as device updates.
        processCreateTaskRequest(request.iterator(),
                new ActionProgress("Start task", request.size()));
      }
    });

    view.addGetMetadataServicesObserver(new Observer<Void>() {

      @Override
      public void update(Void ignore) {
        // Loads the metadata services that the view's action menu offers.
        processGetMetadataServices();
      }
    });

    view.addFilterObserver(new Observer<FilterAction>() {

      @Override
      public void update(final FilterAction filterChange) {
        final DeviceListState deviceState = new DeviceListState(
                ((DeviceListState) placeController.getWhere()));
        // The text typed by the user is parsed and then stored in the state in URL form, so the
        // URL and the state use the same encoding.
        final DeviceFilter deviceFilter = DeviceFilter.parseTextFormat(filterChange.getValue());
        deviceState.setFilter(deviceFilter.toUrlFormat());
        DeviceFilter.FilterTarget target = deviceFilter.getTarget();

        // A device-only filter cannot be shown in tag-group mode, so the grouping changes to match
        // the filter. A tag-group filter forces tag grouping in the same way.
        if (target == DeviceFilter.FilterTarget.DEVICE && deviceState.getGroup()
                .equals(DeviceGroupType.TAG_GROUP.name())) {
          deviceState.setGroup(DeviceListState.DEFAULT_GROUP_FOR_SINGLE_DEVICE_FILTER);
        } else if (target == DeviceFilter.FilterTarget.TAG_GROUP && !deviceState.getGroup()
                .equals(DeviceGroupType.TAG_GROUP.name())) {
          deviceState.setGroup(DeviceListState.GROUPBY_TAG);
        }

        // Navigating applies the new filter, and onNewApplicationState reloads the rows.
        placeController.goTo(deviceState);
      }
    });

    view.addGroupBy(new Observer<String>() {

      @Override
      public void update(final String change) {
        final DeviceListState deviceState = new DeviceListState(
                ((DeviceListState) placeController.getWhere()));
        // Here the filter is read back from the state in URL form, not from user text.
        final DeviceFilter deviceFilter = DeviceFilter.parseUrlFormat(deviceState.getFilter());
        DeviceFilter.FilterTarget target = deviceFilter.getTarget();

        // When switching into or out of tag grouping, the filter parameters that do not apply to
        // the new grouping are dropped first, so that onNewApplicationState does not switch the
        // grouping back.
        if (target == DeviceFilter.FilterTarget.DEVICE && change.equals(DeviceGroupType.TAG_GROUP.name())) {
          deviceFilter.removeParameter(DeviceFilter.Prefix.ID);
          deviceFilter.removeParameter(DeviceFilter.Prefix.TAG);
          deviceFilter.removeParameter(DeviceFilter.Prefix.TYPE);
          deviceState.setFilter(deviceFilter.toUrlFormat());

        } else if (target == DeviceFilter.FilterTarget.TAG_GROUP && !change.equals(DeviceGroupType.TAG_GROUP.name())) {
          // A placement-group parameter belongs only to tag grouping, so it is removed when
          // leaving that mode.
          deviceFilter.removeParameter(DeviceFilter.Prefix.PLACEMENT_GROUP);
          deviceState.setFilter(deviceFilter.toUrlFormat());
        }

        // The grouping is set after the filter is adjusted, so the state that goTo delivers
        // already has a matching filter.
        deviceState.setGroup(change);
        placeController.goTo(deviceState);
      }
    });

    view.addRefreshObserver(new Observer<Boolean>() {

      @Override
      public void update(Boolean hold) {
        // The hold flag from the view is passed on as doNotOverrideRecentRequests for the cache
        // request.
        refresh(hold);
        // A manual refresh restarts the 30 s auto-refresh period.
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
      }
    });

    view.addSortByObserver(new Observer<SortingCriteria>() {

      @Override
      public void update(SortingCriteria sortingCriteria) {
        DeviceListState deviceState = new DeviceListState(
                ((DeviceListState) placeController.getWhere()));
        // Only the sort criteria change; the reload comes through onNewApplicationState.
        deviceState.setSortCriteria(sortingCriteria);
        placeController.goTo(deviceState);
      }
    });

    // Navigation to other targets is handled by the injected observer rather than by this
    // presenter.
    view.addGoToTargetObserver(observer);
  }

  /**
   * Stores the event bus first, because handlers and callbacks fire events through it. It then
   * shows the main widget, registers the bus handlers, resets selection and scroll, starts the
   * auto-refresh timer and scroll handling, and sends a first refresh(false). The timers exist
   * only after this point, which the refresh observer and onStop depend on.
   */
  public void start(AcceptsOneWidget container, EventBus eventBus) {
    this.eventBus = eventBus;
    container.setWidget(mainPageWidget);
    super.start();

    // The handlers are registered only when their registration is null. onStop sets them to null
    // so that the next start registers them again.
    if (dataOutOfSyncEventHandler == null) {
      // Reacts to out-of-sync notices for device data by restarting the refresh period and
      // reloading.
      dataOutOfSyncEventHandler = eventBus.addHandler(DataOutOfSyncEvent.TYPE,
              new DataOutOfSyncEvent.Handler() {

        @Override
        public void onOutOfSync(DataOutOfSyncEvent event) {
          if (event.getDataType() != DataOutOfSyncEvent.DataType.DEVICE) {
            return;
          }
          // Only the first matching identifier counts; break stops the loop after one refresh even
          // when several ids match.
          for (String id : event.getIdentifiers()) {
            // look for the deviceStateId with the current group-by to refresh.
            if (id.contains(CALLER_ID) && id.contains(currentState.getGroup())) {
              autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
              // A forced refresh passes false, unlike the periodic refresh, which passes true.
              refresh(false);
              break;
            }
          }
        }
      });
    }
    if (dataChangedEventHandler == null) {
      // Device-state changes announced by other presenters trigger a refresh with true, the same
      // value the periodic refresh uses.
      dataChangedEventHandler = eventBus.addHandler(DataChangeEvent.TYPE,
              new DataChangeEvent.Handler() {

        @Override
        public void onDataChange(DataChangeEvent event) {
          // Events this presenter fires itself are ignored, which prevents a refresh loop.
          if (event.getCallerId().equals(CALLER_ID)) {
            return;
          }
          if (event.getDataType() == DataChangeEvent.DataType.DEVICE_STATE) {
            // Other data types on this event are ignored here.
            refresh(true);
          }
        }
      });
    }

    // The view starts with no selection and at the top each time the presenter starts.
    view.resetSelection();
    view.resetScroll();

    // Timers and the scroll handler are created on every start; onStop cancels and removes the
    // ones created last.
    autoRefresh();
    startScrollHandler();
    refresh(false);
  }

  @Override
  public void onNewApplicationState(Place state) {
    currentState = (DeviceListState) state;
    if (!currentState.isAccessGranted(userPrivileges)) {
      // Without access the view is emptied and nothing is requested.
      view.clearAll();
      return;
    }

    // The filter is parsed from the state's URL form so that its target can be checked against the
    // grouping.
    final DeviceFilter deviceFilter = DeviceFilter.parseUrlFormat(currentState.getFilter());
    DeviceFilter.FilterTarget target = deviceFilter.getTarget();
    // A URL whose filter and grouping do not match is corrected by navigating to the adjusted
    // state. That navigation calls this method again with a consistent state.
    if (target == DeviceFilter.FilterTarget.DEVICE && currentState.getGroup()
            .equals(DeviceGroupType.TAG_GROUP.name())) {
      currentState.setGroup(DeviceListState.DEFAULT_GROUP_FOR_SINGLE_DEVICE_FILTER);
      // The method does not return after goTo. It continues to the flag check and refresh below
      // with the adjusted currentState.
      placeController.goTo(currentState);
    } else if (target == DeviceFilter.FilterTarget.TAG_GROUP && !currentState.getGroup()
            .equals(DeviceGroupType.TAG_GROUP.name())) {
      currentState.setGroup(DeviceListState.GROUPBY_TAG);
      placeController.goTo(currentState);
    }

    // The flag is consumed here, so it suppresses only a single state change.
    if (doNotRefreshOnStateChange == true) {
      doNotRefreshOnStateChange = false;
      return;
    }

    // Passing false means recent cache requests may be overridden for a state change, unlike the
    // periodic refresh.
    refresh(false);
  }

  /**
   * This assumes start ran first, because the timers and handlers are dereferenced without null
   * checks.
   */
  public void onStop() {
    // Cancels both timers and removes all three handlers. The two bus registrations are set to
    // null so that the next start registers them again. The scroll registration is simply replaced
    // by the next start.
    autoRefreshTimer.cancel();
    scrollTimer.cancel();
    scrollHandler.removeHandler();
    dataOutOfSyncEventHandler.removeHandler();
    dataOutOfSyncEventHandler = null;
    dataChangedEventHandler.removeHandler();
    dataChangedEventHandler = null;
    // The view is reset, and its cache mode is switched with true here, whereas refresh switches
    // it with false before setting data.
    view.reset();
    view.manageViewCache(true);
    super.stop();
  }

  /**
   * Each call creates a new timer and replaces the reference. A manual refresh or an out-of-sync
   * event restarts the 30 s period through scheduleRepeating.
   */
  private void autoRefresh() {
    autoRefreshTimer = new Timer() {

      @Override
      public void run() {
        // Periodic refreshes pass true, which asks the cache not to override recent requests.
        refresh(true);
      }
    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  @Override
  protected void refresh(boolean doNotOverrideRecentRequests) {
    if (!isActive()) {
      return;
    }

    if (!holdRefreshFired && (currentState != null) && (!doNotRefreshOnStateChange)) {
      view.showLoadingIndicator(true);
      deviceDataCache.sendRequest(doNotOverrideRecentRequests, CALLER_ID,
              new GetDeviceRequest.Builder().includeRunningTasks(
              userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS,
                      AccessType.FULL, AccessType.READONLY)).build(),
              new AbstractDataModel.ResponseCallback<List<DeviceDescriptor>>() {

        @Override
        public void onSuccess(final List<DeviceDescriptor> result) {

          // The presenter may have stopped while the request was in flight. In that case only the
          // loading indicator is cleared.
          if (!isActive()) {
            view.showLoadingIndicator(false);
            return;
          }

          view.showLoadingIndicator(false);
          // Asks the cache whether the data for this caller and grouping changed since it was last
          // reported. The result decides whether other presenters are notified and whether the
          // view treats the data as new.
          boolean updateState = deviceDataCache.hasDataStateChanged(CALLER_ID,
                  currentState.getGroup());

          if (updateState) {
            // notify other presenters and clean up the state for the new data.
            eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.DEVICE_STATE,
                    CALLER_ID));

            // After a data change, expanded and selected entries are cleaned up against the ids of
            // all devices, not just the ones in the current group.
            currentState.cleanupStateAndMemory(
                    deviceDataCache.getCompleteDataMap(DeviceGroupType.NONE).keySet(),
                    null);
          }
          // The filter is parsed again from currentState when the response arrives, so a state
          // that changed while the request was in flight is the one rendered.
          DeviceFilter deviceFilter = DeviceFilter.parseUrlFormat(
                  currentState.getFilter());

          view.setFilter(deviceFilter.toTextFormat());
          // valueOf throws IllegalArgumentException if the state's group name is not a
          // DeviceGroupType constant.
          DeviceGroupType devType = DeviceGroupType.valueOf(currentState.getGroup());
          SortingCriteria crit = currentState.getSortCriteria();
          MultiComparator.Builder<DeviceDescriptor> builder = new MultiComparator.Builder<>();
          // The builder receives the comparators for this grouping; both branches below build
          // their sort from it.
          populateComparator(builder, crit, devType);

          List<Renderable> data = new ArrayList<>();

          // Five groupings render device rows from the cache map for the group. TAG_GROUP renders
          // tag-group units built from the response list. Any other value throws.
          switch (devType) {
            case MEDIA_TYPE_NO_DECOMMISSIONED:
            case SERVER:
            case NONE:
            case NONE_HIDE_DECOMMISSIONED:
            case STATUS:
              // This branch reads the cache's complete map for the current grouping and filters
              // it, rather than using the response list.
              List<DeviceDescriptor> replicas
                      = filterResults(deviceFilter,
                              deviceDataCache.getCompleteDataMap(
                              DeviceGroupType.valueOf(currentState.getGroup()))
                              .values());
              Collections.sort(replicas, builder.build());
              for (final DeviceDescriptor item : replicas) {
                data.add(item);
              }
              // needViewReset also records currentState as previousState, so it is called once per
              // render.
              if (needViewReset()) {
                view.reset();
                view.resetScroll();
              }

              view.manageViewCache(false);
              // The expanded group keys are converted to a map for the view, and updateState tells
              // it whether the data changed.
              view.setData(data, currentState.getGroup(), Tools
                      .convertKeyByNumberTextToMap(
                              currentState.getExpandedGroups()), updateState);
              // The viewport ids are read after setData, so the follow-up requests cover only the
              // rows that are now rendered.
              Set<String> idSet = view.getViewPortIdSet();
              requestUsageRateMetric(idSet);
              maybeRequestAndSetDetails(idSet);
              break;
            case TAG_GROUP:
              // Sort the items waiting in the cache according to provided list
              // of comparators.
              Collections.sort(result, builder.build());
              Map<String, DeviceTagGroupUnit> map = new HashMap<>();
              for( DeviceDescriptor device: result ){
                // Devices with no tag-group ids belong to no unit and are skipped.
                if(device.getTagGroupIds() == null){
                  continue;
                }
                DeviceTagGroupUnit.DeviceTagGroupElement deviceEntry
                        = new DeviceTagGroupUnit.DeviceTagGroupElement(device);
                for(String tagGroupId : device.getTagGroupIds()){
                  // A device is added once to each of its tag groups that passes the filter. One
                  // DeviceTagGroupElement instance is shared among those groups.
                  if(!deviceFilter.testTagGroup(tagGroupId)  || !deviceFilter.test(device)) {
                    continue;
                  } else {
                    // Units are created lazily, one per tag-group id, the first time a device
                    // passes the filter for that id.
                    DeviceTagGroupUnit deviceTagGroupUnit = map.get(tagGroupId);
                    if(deviceTagGroupUnit == null) {
                      deviceTagGroupUnit = new DeviceTagGroupUnit(tagGroupId);
                      map.put(tagGroupId, deviceTagGroupUnit);
                    }
                    deviceTagGroupUnit.addElement(deviceEntry);
                  }
                }
              }// end of the for-loop
              
              // The HashMap gives no defined order, so the sort below sets the order of the units.
              List<DeviceTagGroupUnit> tagGroups = new ArrayList<>(map.values());
              MultiComparator.Builder<DeviceTagGroupUnit> tgBuilder = new MultiComparator.Builder<>();
              // always put the "no tag restriction" group at the end of the list.
              tgBuilder.add(new Comparator<DeviceTagGroupUnit>() {

                @Override
                public int compare(DeviceTagGroupUnit o1, DeviceTagGroupUnit o2) {
                  // This first comparator only moves the group with this exact name to the end.
                  // getTagGroupUnitsComparator(crit) then orders all other groups.
                  int lhs = o1.getName().equals("no tag restriction (all devices)") ? 1 : 0;
                  int rhs = o2.getName().equals("no tag restriction (all devices)") ? 1 : 0;
                  return lhs - rhs;
                }
              });
              
              // The user's sort applies among all groups except the one placed last. When the key
              // has no tag-group comparator, every pair ties, and the stable Collections.sort
              // leaves the remaining groups in the order map.values() returned.
              tgBuilder.add(DeviceListPresenter.getTagGroupUnitsComparator(crit));
              Collections.sort(tagGroups, tgBuilder.build());

              // The hash covers exactly the ids and positions of the groups rendered now.
              Hasher hasher = new Hasher();
              int j;
              for (j = 0; j < tagGroups.size(); j++) {
                DeviceTagGroupUnit item = tagGroups.get(j);
                // The position j is part of each hashed item, so a new order of the same tag
                // groups gives a different hash. For example, ids "a" and "b" are hashed as
                // "a0","b1" before a swap and "b0","a1" after it. A different hash forces a view
                // reset below.
                hasher.includeHashOf(item.getId() + j);
                data.add(item);
              }
              
              boolean refresh = false;
              // previousTagGroupHash starts at 0, so the first tag-group render resets the view
              // unless the hash happens to be 0.
              if (hasher.getHashCode() != previousTagGroupHash) {
                refresh = true;
              }
              previousTagGroupHash = hasher.getHashCode();
              
              // A new group layout resets the view and scroll even when the state parameters are
              // unchanged.
              if (needViewReset() || refresh) {
                view.reset();
                view.resetScroll();
              } 
              view.manageViewCache(false);
              view.setData(data, currentState.getGroup(), Tools
                      .convertKeyByNumberTextToMap(
                      currentState.getExpandedGroups()), updateState);

              // In tag-group mode no per-device usage or detail requests are made; only the
              // placement policy groups are loaded.
              maybeRequestAndSetPolicyRules();
              break;
            default:
              throw new IllegalStateException(
                      "Unknown device group type: " + devType);
          }// end of the switch
        }

        @Override
        public void onFailure(Throwable e) {
          // Failures go to the shared RPC error handler.
          rpcErrorHandler.handleRpcError(e);
        }

        @Override
        public void onCancelled() {
          // A cancelled request only clears the loading indicator; the view keeps its rows.
          view.showLoadingIndicator(false);
        }
      });
    }
  }

  @Override
  protected boolean needViewReset() {
    boolean needViewReset = previousState == null || currentState.differsOnStateParameters(
            previousState) ||
            deviceDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup());
    previousState = currentState;
    return needViewReset;
  }

  /**
   * Scheduling the execution of processing of scroll events. It is used to make
   * sure that there are only few calls made to the processing functions during
   * that scroll.
   */
  private void startScrollHandler() {
    // The timer clears doNotRefreshOnStateChange after handling the scroll, so state changes and
    // refreshes are blocked only during a scroll burst.
    scrollTimer = new Timer() {

      @Override
      public void run() {
        view.manageScrollEvent();
        // work done, refresh is not needed anymore.
        doNotRefreshOnStateChange = false;
      }
    };

    // Every scroll event sets the suppress flag and pushes the timer back by SCROLL_DELAY_MS.
    scrollHandler = Window.addWindowScrollHandler(new Window.ScrollHandler() {

      @Override
      public void onWindowScroll(Window.ScrollEvent event) {
        // scrolling occured, do not need to refresh
        doNotRefreshOnStateChange = true;
        scrollTimer.schedule(SCROLL_DELAY_MS);
      }
    });
  }

  /**
   * @param renderedIds IDs of the devices currently rendered in the view.
   */
  private void maybeRequestAndSetDetails(final Set<String> renderedIds) {
    // Per-device details are not requested in TAG_GROUP mode, because its rows are groups, not
    // devices.
    if (DeviceGroupType.valueOf(currentState.getGroup()) == DeviceGroupType.TAG_GROUP) {
      return;
    }

    // Collects the numeric form of the expanded ids; it can stay empty if every expanded id is
    // non-numeric.
    List<Long> ids = new ArrayList<>();
    final Set<String> expandedSet = currentState.getExpandedEntries();
    // With nothing expanded, audit logs are still requested for rendered devices that are not
    // online, and the view's details are cleared with null.
    if ((expandedSet == null) || expandedSet.isEmpty()) {
      // Logs are requested for the rendered devices only, since there are no expanded ids to add.
      requestAndSetLatestLogs(renderedIds, currentState.getExpandedEntries());
      view.setDetails(null, null);
      return;
    } else {
      // Only numeric expanded ids are sent for details. Logs and metrics later use the full
      // expandedSet, including non-numeric ids.
      for (String id : expandedSet) {
        try {
          long val = Long.parseLong(id);
          ids.add(val);
        } catch (NumberFormatException ex) {
          // skip non-numeric ids
        }
      }
    }


    // The details request goes out even when ids is empty, and the callback uses the full
    // expandedSet captured above.
    rpcService.getDevicesDetails(ids, new AsyncCallback<List<DeviceDescriptorDetails>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<DeviceDescriptorDetails> result) {
        // Details are set first. Then the log, chart-metric and database-metric requests start,
        // and any exception thrown while building them goes to the error handler.
        view.setDetails(result, expandedSet);
        try {
          requestAndSetLatestLogs(renderedIds, expandedSet);
          requestMetrics(expandedSet);
          requestDatabaseMetrics(expandedSet);
        } catch (Exception ex) {
          rpcErrorHandler.handleRpcError(ex);
        }
      }
    });
  }

  /**
   * Loads placement policy groups only in tag-group mode and only for users with full or read-only
   * access to policy rules.
   */
  private void maybeRequestAndSetPolicyRules() {
    if (DeviceGroupType.valueOf(currentState.getGroup()) != DeviceGroupType.TAG_GROUP) {
      return;
    }
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES,
            AccessType.FULL, AccessType.READONLY)) {
      return;
    }
    rpcService.getDeviceGroups(new AsyncCallback<List<DeviceGroup>>() {

      @Override
      public void onSuccess(List<DeviceGroup> result) {
        // The whole group list from the server is passed to the view.
        view.setPlacementPolicyGroups(result);
      }

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }
    });
  }

  /**
   * Builds one latest-audit-event request per device id. It covers rendered devices that are not
   * online, then every id in detailedIds, and sends them together. Nothing is sent without access
   * to the latest audit log.
   */
  private void requestAndSetLatestLogs(Set<String> renderedIds,
          Iterable<String> detailedIds) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LATEST_AUDIT_LOG,
            AccessType.FULL, AccessType.READONLY)) {
      return;
    }
    Map<String, GetLatestEventRequest> auditEventReq = Maps.newHashMap();
    for (String deviceId: renderedIds) {
      // The lookup uses the complete map of the current grouping, so a rendered id missing from
      // that map gets no request.
      DeviceDescriptor device
              = deviceDataCache.getCompleteDataMap(DeviceGroupType.valueOf(
              currentState.getGroup())).get(deviceId);
      // Latest logs are fetched for rendered devices that are not online, and for every expanded
      // id. The map is keyed by device id, so an id in both sets is requested only once.
      if (device == null || device.getStatus() == DeviceDescriptor.DeviceStatus.ONLINE) {
        continue;
      }
      auditEventReq.put(device.getDeviceId(),
              new GetLatestEventRequest.Builder()
              .subjectType(AuditEvent.SubjectType.DEVICE)
              .subjectId(device.getDeviceId()).build());
    }
    // Expanded ids are added whether or not their device is online or present in the cache,
    // replacing any request already made for the same id.
    for (String deviceId: detailedIds) {
      auditEventReq.put(deviceId, new GetLatestEventRequest.Builder()
              .subjectType(AuditEvent.SubjectType.DEVICE)
              .subjectId(deviceId).build());
    }

    // The requests are sent in one call, even when the map is empty.
    rpcService.getLatestAuditLog(new ArrayList<>(auditEventReq.values()),
            new AsyncCallback<List<AuditEvent>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<AuditEvent> result) {
        view.setLatestLogs(result);
      }
    });
  }

  /**
   * Asks for ten time-series metrics, each qualified by every expanded device id, and turns the
   * responses into four chart sets per device: busy time, IOPS, throughput and 4K latency. Nothing
   * is requested for a null or empty set.
   */
  private void requestMetrics(Set<String> ids) {
    if ((ids == null) || ids.isEmpty()) {
      return;
    }

    final List<SystemMetricRequest> metricsReq = new ArrayList<>();
    // Each request carries the same qualifier key and the whole id set; the responses are matched
    // back to devices through their qualifier value.
    metricsReq.add(new SystemMetricRequest.Builder().metricName(
            DeviceMetric.BUSY_TIME.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder().metricName(
            DeviceMetric.READ_OPERATIONS.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder().metricName(
            DeviceMetric.WRITE_OPERATIONS.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder().metricName(
           DeviceMetric.DELETE_OPERATIONS.getValue())
           .qualifierKey("device-id=")
           .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder()
            .metricName(DeviceMetric.DATA_READ.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder()
            .metricName(DeviceMetric.DATA_WRITE.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());
    
    metricsReq.add(new SystemMetricRequest.Builder()
            .metricName(DeviceMetric.DATA_READ_SCRUB.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());
    
    metricsReq.add(new SystemMetricRequest.Builder()
            .metricName(DeviceMetric.OBJECT_LOADER_WRITE.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder()
            .metricName(DeviceMetric.LATENCY_4KREAD_OPERATIONS.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    metricsReq.add(new SystemMetricRequest.Builder()
            .metricName(DeviceMetric.LATENCY_4KWRITE_OPERATIONS.getValue())
            .qualifierKey("device-id=")
            .addAllQualifierValue(ids).build());

    rpcService.requestSystemMetrics(metricsReq,
            new AsyncCallback<List<SystemMetricResponse>>() {

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<SystemMetricResponse> result) {

        // transform the response as metric type + qualifierValue -> metric
        Map<String, SystemMetric> metrics = new HashMap<>();
        for (SystemMetricResponse response : result) {
          SystemMetric metric = response.getMetric();
          if (metric == null) {
            continue;
          }

          // Responses whose metric name maps to no DeviceMetric are dropped.
          DeviceMetric type = DeviceMetric.fromString(metric.getMetricName());
          if (type == null) {
            continue;
          }
          // The key is the enum's string form concatenated with the qualifier, for example
          // BUSY_TIME plus "12" gives "BUSY_TIME12". The lookups below must build the key the same
          // way.
          metrics.put(type + response.getQualifierValue(), metric);
        }

        // Charts are set for every requested id, including ids with no matching response, which
        // get default metrics.
        for (String id : ids) {
          // set busy summary
          SystemMetric busySummary
                  = metrics.get(DeviceMetric.BUSY_TIME + id);

          // A missing metric is replaced by SystemMetric.createDefault, so every expanded device
          // always receives all four chart sets.
          PlotDataSet busy = new PlotDataSet(PlotSetName.BUSY_TIME.name());
          busy.addPlotData(SharedMessages.MESSAGES.busyTime(), MetricUtility
                  .generatePlotData(busySummary == null ? SystemMetric.createDefault(
                          DeviceMetric.BUSY_TIME.getValue()) : busySummary,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.busyTime()));
          view.setChartData(busy, id, PlotSetName.BUSY_TIME);

          // set iops summary
          SystemMetric iopsRead
                  = metrics.get(DeviceMetric.READ_OPERATIONS + id);
          SystemMetric iopsWrite
                  = metrics.get(DeviceMetric.WRITE_OPERATIONS + id);
          SystemMetric iopsDelete
                  = metrics.get(DeviceMetric.DELETE_OPERATIONS + id);

          PlotDataSet iops = new PlotDataSet(PlotSetName.IOPS.name());
          iops.addPlotData(SharedMessages.MESSAGES.read(), MetricUtility
                  .generatePlotData(iopsRead == null ? SystemMetric.createDefault(
                          DeviceMetric.READ_OPERATIONS.getValue()) : iopsRead,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.read()));

          iops.addPlotData(SharedMessages.MESSAGES.write(), MetricUtility
                  .generatePlotData(iopsWrite == null ? SystemMetric
                                  .createDefault(
                                  DeviceMetric.WRITE_OPERATIONS.getValue()) : iopsWrite,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.write()));
          
          iops.addPlotData(SharedMessages.MESSAGES.delete(), MetricUtility
                  .generatePlotData(iopsDelete == null ?
                          SystemMetric.createDefault(
                          DeviceMetric.DELETE_OPERATIONS.getValue()) : iopsDelete,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.delete()));

          // IOPS and throughput series are aligned to a common time window; busy time and latency
          // are not.
          iops.alignDataWithinSameTimeWindow();
          view.setChartData(iops, id, PlotSetName.IOPS);

          // set throughput summary
          SystemMetric dataRead
                  = metrics.get(DeviceMetric.DATA_READ + id);
          SystemMetric dataWrite
                  = metrics.get(DeviceMetric.DATA_WRITE + id);
          SystemMetric dataReadScrub
                  = metrics.get(DeviceMetric.DATA_READ_SCRUB + id);
          SystemMetric objLoaderWrite
                  = metrics.get(DeviceMetric.OBJECT_LOADER_WRITE + id);

          PlotDataSet throughput = new PlotDataSet(PlotSetName.THROUGHPUT.name());
          throughput.addPlotData(SharedMessages.MESSAGES.readThroughput(),
                  MetricUtility.generatePlotData(dataRead == null ?
                          SystemMetric.createDefault(DeviceMetric.DATA_READ.getValue())
                          : dataRead,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.read()));
          throughput.addPlotData(SharedMessages.MESSAGES.writeThroughput(),
                  MetricUtility.generatePlotData(dataWrite == null ?
                          SystemMetric.createDefault(DeviceMetric.DATA_WRITE.getValue())
                          : dataWrite,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.write()));
          throughput.addPlotData(SharedMessages.MESSAGES.dataReadScrub(),
                  MetricUtility.generatePlotData(dataReadScrub == null ?
                          SystemMetric.createDefault(DeviceMetric.DATA_READ_SCRUB.getValue())
                          : dataReadScrub,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.dataReadScrub()));
          throughput.addPlotData(SharedMessages.MESSAGES.writeObjectLoader(),
                  MetricUtility.generatePlotData(objLoaderWrite == null ?
                          SystemMetric.createDefault(DeviceMetric.OBJECT_LOADER_WRITE.getValue())
                          : objLoaderWrite,
                          PlotDataType.TIMESERIES, SharedMessages.MESSAGES.writeObjectLoader()));
          throughput.alignDataWithinSameTimeWindow();
          view.setChartData(throughput, id, PlotSetName.THROUGHPUT);

          // set latency 4K summary
          SystemMetric latencyRead
                  = metrics.get(DeviceMetric.LATENCY_4KREAD_OPERATIONS + id);
          SystemMetric latencyWrite
                  = metrics.get(DeviceMetric.LATENCY_4KWRITE_OPERATIONS + id);

          PlotDataSet latency = new PlotDataSet(PlotSetName.LATENCY_4K.name());
          // Latency uses a histogram-like numeric map plot, and real responses first pass through
          // truncateLatencyMetric; the default metric is plotted without truncation.
          latency.addPlotData(SharedMessages.MESSAGES.read(),
                  MetricUtility.generatePlotData(latencyRead == null ? SystemMetric.createDefault(
                                  DeviceMetric.LATENCY_4KREAD_OPERATIONS.getValue())
                                  : truncateLatencyMetric(latencyRead),
                          PlotDataType.MAP_XNUM_YNUM, SharedMessages.MESSAGES.read(), true));
          latency.addPlotData(SharedMessages.MESSAGES.write(), MetricUtility
                  .generatePlotData(latencyWrite == null ?
                          SystemMetric.createDefault(DeviceMetric.LATENCY_4KWRITE_OPERATIONS.getValue())
                          : truncateLatencyMetric(latencyWrite),
                          PlotDataType.MAP_XNUM_YNUM, SharedMessages.MESSAGES.write(), true));
          view.setChartData(latency, id, PlotSetName.LATENCY_4K);
        }
      }
    });
  }

  /**
   * Sends one usage-rate request qualified by all the given ids and passes the first value of each
   * returned series to the view. Nothing is requested for a null or empty set.
   */
  private void requestUsageRateMetric(Set<String> ids) {
    if ((ids == null) || ids.isEmpty()) {
      return;
    }

    List<SystemMetricRequest> metricsReq = new ArrayList<>();

    SystemMetricRequest.Builder metricBuilder = new SystemMetricRequest.Builder()
            .metricName(DeviceMetricSingleCall.USAGE_RATE.getValue())
            .qualifierKey("device-id=");

    for (String id : ids) {
      // Every id is added to the same builder, so one request covers all rendered devices.
      metricBuilder.addQualifierValue(id);
    }
    metricsReq.add(metricBuilder.build());

    rpcService.requestSystemMetrics(metricsReq,
            new AsyncCallback<List<SystemMetricResponse>>() {

      @Override
      public void onSuccess(List<SystemMetricResponse> result) {
        List<DeviceUsageRate> dUsageRate = new ArrayList<>();
        for (SystemMetricResponse response : result) {
          SystemMetric metric = response.getMetric();
          if (metric == null || (metric.getValuesList() == null)
                  || metric.getValuesList().isEmpty()) {
            continue;
          }
          // Only the first value of each usage-rate series is used. Empty or missing series are
          // skipped, so those devices get no entry.
          dUsageRate.add(new DeviceUsageRate(response.getQualifierValue(),
                  metric.getValuesList().get(0)));
        }
        // The list is set even when it is empty, for example when every series came back empty.
        view.setUsageRate(dUsageRate);
      }

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }
    });
  }

  /**
   * Requests database metrics for expanded devices that hold a metadata or registry service. Four
   * size metrics are qualified by device id and three write-rate metrics by service uuid. The
   * callback maps every response back to a device id and groups the results per device for the
   * view. Nothing is requested for a null or empty set.
   */
  private void requestDatabaseMetrics(Set<String> ids) {
    if ((ids == null) || ids.isEmpty()) {
      return;
    }

    // These maps turn a service uuid back into its device id. They are filled in the loop below
    // and read in the callback.
    final Map<String, String> deviceIdByMetadataServiceMap = new HashMap<>();
    final Map<String, String> deviceIdByRegistryServiceMap = new HashMap<>();

    final SystemMetricRequest.Builder totalCheckpointSize = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.TOTAL_CHECKPOINT_SIZE.getValue())
            .qualifierKey("device-id=");

    final SystemMetricRequest.Builder currentCheckpointSize = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.CURRENT_CHECKPOINT_SIZE.getValue())
            .qualifierKey("device-id=");

    final SystemMetricRequest.Builder checkpointCount = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.CHECKPOINT_COUNT.getValue())
            .qualifierKey("device-id=");

    final SystemMetricRequest.Builder currentLogSize = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.CURRENT_LOG_SIZE.getValue())
            .qualifierKey("device-id=");

    // The three rate metrics are qualified by service uuid, not by device id.
    final SystemMetricRequest.Builder checkpointBytesWriteRate = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.CHECKPOINT_BYTES_WRITTEN_RATE.getValue())
            .qualifierKey("service-uuid=");

    final SystemMetricRequest.Builder logBatchesWriteRate = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.LOG_BATCHES_WRITTEN_RATE.getValue())
            .qualifierKey("service-uuid=");

    final SystemMetricRequest.Builder logBytesWriteRate = new SystemMetricRequest.Builder()
            .metricName(
            DeviceMetric.LOG_BYTES_WRITTEN_RATE.getValue())
            .qualifierKey("service-uuid=");

    for (String id : ids) {
      // Ids missing from the cache map for the current grouping are skipped, as are unformatted
      // devices and devices without content.
      DeviceDescriptor device = deviceDataCache.getCompleteDataMap(
              DeviceGroupType.valueOf(currentState.getGroup())).get(id);
      if (device == null || device.isUnformattedDevice()
              || device.getDeviceContentList() == null) {
        continue;
      }

      // An empty string means no service of that type was found on this device.
      String metdataUuid = "";
      String registryUuid = "";

      for (DeviceContent content : device.getDeviceContentList()) {
        if (content.getContentType() == ContentType.METADATA_DEVICE) {
          metdataUuid = content.getServiceUuid();
          deviceIdByMetadataServiceMap.put(metdataUuid, id);
        }
        if (content.getContentType() == ContentType.DIR_DEVICE) {
          registryUuid = content.getServiceUuid();
          deviceIdByRegistryServiceMap.put(registryUuid, id);
        }
      }
      // A device is left out of every database metric request unless it holds a metadata or a
      // registry content entry. If it holds several of one type, only the last uuid of that type
      // is used for this device's rate requests.
      if (metdataUuid.isEmpty() && registryUuid.isEmpty()) {
        continue;
      }

      // The size metrics are requested per device id once the device holds either service type.
      totalCheckpointSize.addQualifierValue(id);
      currentCheckpointSize.addQualifierValue(id);
      checkpointCount.addQualifierValue(id);
      currentLogSize.addQualifierValue(id);

      // A device holding both service types adds both uuids to each rate request.
      if (!metdataUuid.isEmpty()) {
        checkpointBytesWriteRate.addQualifierValue(metdataUuid);
        logBatchesWriteRate.addQualifierValue(metdataUuid);
        logBytesWriteRate.addQualifierValue(metdataUuid);
      }
      if (!registryUuid.isEmpty()) {
        checkpointBytesWriteRate.addQualifierValue(registryUuid);
        logBatchesWriteRate.addQualifierValue(registryUuid);
        logBytesWriteRate.addQualifierValue(registryUuid);
      }
    }

    List<SystemMetricRequest> metricsReqs = new ArrayList<>();
    // Only builders that received qualifier values are sent. If no device qualifies, an empty
    // request list is still sent.
    if (totalCheckpointSize.hasQualifierValues()) {
      metricsReqs.add(totalCheckpointSize.build());
    }
    if (currentCheckpointSize.hasQualifierValues()) {
      metricsReqs.add(currentCheckpointSize.build());
    }
    if (checkpointCount.hasQualifierValues()) {
      metricsReqs.add(checkpointCount.build());
    }
    if (currentLogSize.hasQualifierValues()) {
      metricsReqs.add(currentLogSize.build());
    }
    if (checkpointBytesWriteRate.hasQualifierValues()) {
      metricsReqs.add(checkpointBytesWriteRate.build());
    }
    if (logBatchesWriteRate.hasQualifierValues()) {
      metricsReqs.add(logBatchesWriteRate.build());
    }
    if (logBytesWriteRate.hasQualifierValues()) {
      metricsReqs.add(logBytesWriteRate.build());
    }

    // Each response is handled independently, so partial results still reach the view.
    rpcService.requestSystemMetrics(metricsReqs,
            new AsyncCallback<List<SystemMetricResponse>>() {

      @Override
      public void onSuccess(List<SystemMetricResponse> result) {
        // A null result leaves the view's database metrics unchanged.
        if (result == null) {
          return;
        }

        // transform the response as device id -> service details
        Map<String, DeviceServiceDetails> deviceMetrics = new HashMap<>();
        for (SystemMetricResponse response : result) {
          SystemMetric metric = response.getMetric();

          if (metric == null) {
            continue;
          }

          // Each response qualifier is resolved first as a metadata service uuid and then as a
          // registry uuid. If it is neither, it is taken to be the device id itself, which is the
          // case for the per-device size metrics. The two booleans passed below tell
          // DeviceServiceDetails which service role produced a rate metric.
          String deviceId = deviceIdByMetadataServiceMap.get(response.getQualifierValue());
          String deviceIdByRegService = deviceIdByRegistryServiceMap.get(response.getQualifierValue());
          // For example, a response qualified by a metadata uuid resolves to that device's id,
          // while a response qualified by a device id falls through to the qualifier itself.
          String id = deviceId != null ? deviceId
                  : deviceIdByRegService != null ? deviceIdByRegService
                  : response.getQualifierValue();

          if (Strings.isNullOrEmpty(id)) {
            continue;
          }

          // One details object gathers every metric that resolves to the same device id.
          DeviceServiceDetails details = deviceMetrics.get(id);
          if (details == null) {
            details = new DeviceServiceDetails();
            deviceMetrics.put(id, details);
          }

          // The metric name picks the slot. Metrics with any other name still create the details
          // entry but add nothing to it.
          if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.TOTAL_CHECKPOINT_SIZE.getValue())) {
            details.addTotalCheckpointSize(metric);
          } else if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.CURRENT_CHECKPOINT_SIZE.getValue())) {
            details.addCurrentCheckpointSize(metric);
          } else if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.CHECKPOINT_COUNT.getValue())) {
            details.addCheckpointCount(metric);
          } else if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.CURRENT_LOG_SIZE.getValue())) {
            details.addCurrentLogSize(metric);
          } else if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.LOG_BATCHES_WRITTEN_RATE.getValue())) {
            details.logBatchesWriteRate(metric, deviceId != null, deviceIdByRegService != null);
          } else if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.LOG_BYTES_WRITTEN_RATE.getValue())) {
            details.logBytesWriteRate(metric, deviceId != null, deviceIdByRegService != null);
          } else if (metric.getMetricName().equals(
                  MetricContants.DeviceMetric.CHECKPOINT_BYTES_WRITTEN_RATE.getValue())) {
            details.checkpointBytesWriteRate(metric, deviceId != null, deviceIdByRegService != null);
          }
        }

        // Only devices that got at least one resolved response are updated in the view.
        for (Map.Entry<String, DeviceServiceDetails> entry : deviceMetrics.entrySet()) {
          view.setDatabaseMetrics(entry.getKey(), entry.getValue().getMetadataMetrics(),
                  entry.getValue().getRegistryMetrics());
        }

      }

      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }
    });
  }

  /**
   * Sends update requests one after another. Each callback removes the finished element through
   * the iterator, records success or failure, and then either sends the next request or, after the
   * last one, shows the final progress and refreshes. An empty iterator sends nothing and shows no
   * progress.
   */
  private void processUpdateDeviceRequest(final Iterator<UpdateDeviceRequest> requestIterator,
          final ActionProgress currentProgress) {
    // requests are sent one at a time; the next one starts when the previous
    // one has returned.
    if (requestIterator.hasNext()) {
      // The progress is shown again before each request, so the panel reflects how many targets
      // have completed so far.
      notificationPanel.setProgress(currentProgress);

      final UpdateDeviceRequest request = requestIterator.next();

      rpcService.updateDevice(request, new AsyncCallback<Void>() {

        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
          // iterator.remove deletes the processed request from the list that backs the iterator,
          // so that list must support removal.
          requestIterator.remove();
          currentProgress.addFailedTarget(request == null ? null : String.valueOf(request.getDeviceId()));
          if (requestIterator.hasNext()) {
            processUpdateDeviceRequest(requestIterator, currentProgress);
          } else {
            notificationPanel.setProgress(currentProgress);
            // A failure on the last request still ends the sequence with a final progress display
            // and a refresh.
            refresh(true);
          }
        }

        @Override
        public void onSuccess(Void result) {
          // request.getDeviceId() is called here before the null check below, so a null request
          // would throw at this point.
          notificationPanel.showMessage(
                  MESSAGES.deviceUpdated(request.getDeviceId()), MessageType.STATUS);
          requestIterator.remove();
          currentProgress.addSuccessTarget(request == null ? null : String.valueOf(request.getDeviceId()));
          if (requestIterator.hasNext()) {
            processUpdateDeviceRequest(requestIterator, currentProgress);
          } else {
            notificationPanel.setProgress(currentProgress);
            refresh(true);
          }
        }
      });
    }
  }

  /**
   * Same sequential pattern as processUpdateDeviceRequest, for task creation; targets are recorded
   * by task-type name.
   */
  private void processCreateTaskRequest(final Iterator<CreateTaskRequest> requestIterator,
          final ActionProgress currentProgress) {
    // requests are sent one at a time; the next one starts when the previous
    // one has returned.
    if (requestIterator.hasNext()) {
      notificationPanel.setProgress(currentProgress);

      final CreateTaskRequest request = requestIterator.next();

      // The string returned by the service is shown in the submission message.
      rpcService.createTask(request, new AsyncCallback<String>() {

        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
          requestIterator.remove();
          currentProgress.addFailedTarget(
                  request == null || request.getTaskType() == null ? null : request.getTaskType().name());
          if (requestIterator.hasNext()) {
            processCreateTaskRequest(requestIterator, currentProgress);
          } else {
            notificationPanel.setProgress(currentProgress);
            refresh(true);
          }
        }

        @Override
        public void onSuccess(String result) {
          notificationPanel.showMessage(
                  SharedMessages.MESSAGES.taskSubmitted(
                          Tools.convertTaskTypeToName(request.getTaskType()), result),
                  MessageType.STATUS);
          requestIterator.remove();
          currentProgress.addSuccessTarget(
                  request == null || request.getTaskType() == null ? null : request.getTaskType().name());
          if (requestIterator.hasNext()) {
            processCreateTaskRequest(requestIterator, currentProgress);
          } else {
            notificationPanel.setProgress(currentProgress);
            refresh(true);
            // The task-state event is fired only when the final request succeeds; when the last
            // one fails, the failure branch refreshes without firing it.
            eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.TASK_STATE, CALLER_ID));
          }
        }
      });
    }
  }

  /**
   * Asks the service cache for all services, passing true for doNotOverrideRecentRequests, and
   * gives the view the metadata services that have a name.
   */
  private void processGetMetadataServices() {

    serviceDataCache.sendRequest(true, CALLER_ID,
            new GetServiceRequest.Builder().build(),
            new AbstractDataModel.ResponseCallback<List<ServiceDescriptor>>() {

      @Override
      public void onSuccess(List<ServiceDescriptor> result) {

        // keep only named metadata services
        final List<ServiceDescriptor> metadataServices = new ArrayList<>();
        // Only metadata services with a non-empty name are offered to the action menu.
        for (ServiceDescriptor entry : result) {
          if (!Strings.isNullOrEmpty(entry.getServiceName())
                  && entry.getServiceType() != null
                  && entry.getServiceType() == ServiceDescriptor.ServiceType.METADATA_SERVICE) {
            metadataServices.add(entry);
          }
        }
        // The list replaces the action menu's choices, and may be empty.
        view.updateActionMenuProcessor(metadataServices);
      }

      @Override
      public void onFailure(Throwable t) {
        rpcErrorHandler.handleRpcError(t);
      }

      // A cancelled request leaves the action menu unchanged.
      @Override
      public void onCancelled() {
        // do nothing
      }
    });
  }

  /**
   * Keeps the descriptors that the filter accepts, in the collection's iteration order.
   */
  private List<DeviceDescriptor> filterResults(
          final DeviceFilter deviceFilter,
          Collection<DeviceDescriptor> list) {
    List<DeviceDescriptor> out = new ArrayList<>();

    for (DeviceDescriptor dev : list) {
      if (deviceFilter.test(dev)) {
        out.add(dev);
      }
    }
    return out;
  }

  /**
   * Adds the comparators for a grouping to the builder and returns the same builder. Every
   * grouping except TAG_GROUP first orders by its own key and then uses the user's sort criteria
   * to break ties.
   */
  private static MultiComparator.Builder<DeviceDescriptor> populateComparator(
          MultiComparator.Builder<DeviceDescriptor> builder,
          final SortingCriteria sortingCriteria,
          DeviceGroupType groupType) {
    switch (groupType) {
      case NONE_HIDE_DECOMMISSIONED:
      case NONE:
        // sort by specific key
        builder.add(getComparator(sortingCriteria));
        break;
      case SERVER:
        // sort by host.
        builder.add(getComparator(new SortingCriteria(
                DeviceListState.SORTBY_SERVER.getSortKey(), DeviceListState.SORTBY_SERVER.isAscending())));
        builder.add(getComparator(sortingCriteria));
        break;
      case MEDIA_TYPE_NO_DECOMMISSIONED:
        // Devices of the same device type stay together, in enum declaration order.
        builder.add(new Comparator<DeviceDescriptor>() {

          @Override
          public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
            // Subtracting ordinals cannot overflow, because enum ordinals are small and
            // non-negative.
            return o1.getDeviceType().ordinal() - o2.getDeviceType().ordinal();
          }
        });
        builder.add(getComparator(sortingCriteria));
        break;
      case STATUS:
        builder.add(new Comparator<DeviceDescriptor>() {

          @Override
          public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
            // Always order by the group.
            return o1.getStatusGroup().ordinal() - o2.getStatusGroup().ordinal();
          }
        });
        builder.add(getComparator(sortingCriteria));
        break;
      case TAG_GROUP:
        // sort by biggest capacity even if the sorting is other.
        builder.add(new Comparator<DeviceDescriptor>() {

          @Override
          public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {

            // Both sizes are expressed in a decimal unit so that sizes in the same unit can be
            // compared to one decimal place.
            NumberUnit lhsTotalSpace = NumberUnit.parse(NumberSystem.DECIMAL,
                    o1.getTotalSpaceInBytes(), 0);
            NumberUnit rhsTotalSpace = NumberUnit.parse(NumberSystem.DECIMAL,
                    o2.getTotalSpaceInBytes(), 0);

            // When both sizes round to the same decimal unit, the comparison uses the value
            // rounded to one decimal. For example, 1.23 TB and 1.24 TB both become 12, so they tie
            // and the next comparator decides. When the units differ, the raw byte counts are
            // compared. Larger sizes always come first.
            if (lhsTotalSpace.getUnit() == rhsTotalSpace.getUnit()) {
              Long lhs = Math.round(lhsTotalSpace.getNumber() * 10);
              Long rhs = Math.round(rhsTotalSpace.getNumber() * 10);
              return rhs.compareTo(lhs);
            } else {
              return Long.valueOf(o2.getTotalSpaceInBytes()).compareTo(
                      o1.getTotalSpaceInBytes());
            }
          }
        });

        // This comparator puts non-empty devices before empty ones, and then orders by used space
        // in descending order.
        builder.add(new Comparator<DeviceDescriptor>() {

          @Override
          public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
            // Two empty devices tie here, and the next comparator, if any, decides.
            if (o1.isEmpty() && o2.isEmpty()) {
              return 0;
            }
            if (o1.isEmpty() != o2.isEmpty()) {
              if (o1.isEmpty()) {
                return 1;
              } else {
                return -1;
              }
            }

            return Long.compare(o2.getUsedSpaceInBytes(),
                    o1.getUsedSpaceInBytes());
          }
        });
        // In TAG_GROUP mode, the user's sort key is added as a final tiebreaker only for UUID,
        // MODE and BUSYTIME. For other keys the capacity and usage order decides on its own.
        if (sortingCriteria.getSortKey().equals(
                DeviceListState.SORTBY_UUID.getSortKey())
                || sortingCriteria.getSortKey().equals(
                DeviceListState.SORTBY_MODE.getSortKey())
                || sortingCriteria.getSortKey().equals(
                DeviceListState.SORTBY_BUSYTIME.getSortKey())) {
          builder.add(getComparator(sortingCriteria));
        }
        break;
    }
    return builder;
  }

  /**
   * Picks the device comparator for the sort key. Apart from the server key, each comparator puts
   * unformatted devices after formatted ones in either direction. For two unformatted devices,
   * most keys compare device ids alphanumerically and ignore the direction; the UUID key applies
   * the direction, and the total-space key compares the unformatted sizes with the direction.
   */
  private static Comparator<DeviceDescriptor> getComparator(final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_UUID.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return (sortingCriteria.isAscending() ? 1 : -1) * StringUtil.compareAlphanumeric(
                    o1.getDeviceId(), o2.getDeviceId());
          } else {
            // An unformatted device sorts after formatted ones in both directions. Only the
            // comparison between two formatted devices follows isAscending.
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }

            // idx is ordered as number
            return (sortingCriteria.isAscending() ? 1 : -1) * Long.valueOf(o1.getDeviceId()).compareTo(
                    Long.valueOf(o2.getDeviceId()));
          }
        }
      };

    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_SERVER.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          // Always order by the decommissioned group.
          if (o1.isDecommissioned()) {
            return 1;
          }
          if (o2.isDecommissioned()) {
            return -1;
          }

          return (sortingCriteria.isAscending() ? 1 : -1) * StringUtil.compareAlphanumeric(o1.getHostname(),
                  o2.getHostname());
        }
      };

    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_TYPE.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return StringUtil.compareAlphanumeric(o1.getDeviceId(),
                    o2.getDeviceId());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }

            // The score of a device is the sum of Tools.getScore over its content types. For
            // example, sums of 3 for o1 and 5 for o2 give 2 when ascending, so o2 sorts first.
            int csc1 = 0, csc2 = 0;
            for (DeviceContent content : o1.getDeviceContentList()) {
              csc1 += Tools.getScore(content.getContentType());
            }
            for (DeviceContent content : o2.getDeviceContentList()) {
              csc2 += Tools.getScore(content.getContentType());
            }

            // The operands are reversed (csc2 - csc1), so an ascending sort puts the higher
            // content scores first.
            return (sortingCriteria.isAscending() ? 1 : -1) * (csc2 - csc1);
          }
        }
      };

    } else if (sortingCriteria.getSortKey().equals(
            DeviceListState.SORTBY_DISKUSAGE.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return StringUtil.compareAlphanumeric(o1.getDeviceId(),
                    o2.getDeviceId());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }
            // Usage is measured in per-mille, and a device with zero total space counts as 0. For
            // example, 250 used out of 1000 total gives 250.0.
            double o1Usage = o1.getTotalSpaceInBytes() == 0 ? 0 : ((1.0 * o1.getUsedSpaceInBytes())
                    * 1000) / o1.getTotalSpaceInBytes();
            double o2Usage = o2.getTotalSpaceInBytes() == 0 ? 0 : ((1.0 * o2.getUsedSpaceInBytes())
                    * 1000) / o2.getTotalSpaceInBytes();
            return (sortingCriteria.isAscending() ? 1 : -1) * Double.compare(o1Usage, o2Usage);
          }
        }
      };

    } else if (sortingCriteria.getSortKey().equals(
            DeviceListState.SORTBY_USEDSPACE.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return StringUtil.compareAlphanumeric(o1.getDeviceId(),
                    o2.getDeviceId());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }

            // Used bytes are compared directly, without regard to total size.
            return (sortingCriteria.isAscending() ? 1 : -1)
                    * Long.valueOf(o1.getUsedSpaceInBytes()).compareTo(
                            o2.getUsedSpaceInBytes());
          }
        }
      };

    } else if (sortingCriteria.getSortKey().equals(
            DeviceListState.SORTBY_TOTALSPACE.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            // Two unformatted devices compare their raw size, with the sort direction applied.
            return (sortingCriteria.isAscending() ? 1 : -1)
                    * Long.valueOf(o1.getUnformattedDevice().getSizeInBytes()).compareTo(
                            o2.getUnformattedDevice().getSizeInBytes());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }

            return (sortingCriteria.isAscending() ? 1 : -1)
                    * Long.valueOf(o1.getTotalSpaceInBytes()).compareTo(
                            o2.getTotalSpaceInBytes());
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_MODE.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return StringUtil.compareAlphanumeric(o1.getDeviceId(),
                    o2.getDeviceId());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }

            // Statuses are ordered by their text form, not by enum position.
            return (sortingCriteria.isAscending() ? 1 : -1)
                    * StringUtil.compareAlphanumeric(o1.getStatus().toString(),
                            o2.getStatus().toString());
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_EMPTY.getSortKey())) {

      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return StringUtil.compareAlphanumeric(o1.getDeviceId(),
                    o2.getDeviceId());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }

            // Boolean ordering puts false before true, so an ascending sort lists non-empty
            // devices first.
            return (sortingCriteria.isAscending() ? 1 : -1)
                    * Boolean.valueOf(o1.isEmpty()).compareTo(o2.isEmpty());
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(
            DeviceListState.SORTBY_BUSYTIME.getSortKey())) {
      return new Comparator<DeviceDescriptor>() {

        @Override
        public int compare(DeviceDescriptor o1, DeviceDescriptor o2) {
          if (o1.isUnformattedDevice() && o2.isUnformattedDevice()) {
            return StringUtil.compareAlphanumeric(o1.getDeviceId(),
                    o2.getDeviceId());
          } else {
            if (o1.isUnformattedDevice()) {
              return 1;
            }
            if (o2.isUnformattedDevice()) {
              return -1;
            }
            // Current utilization is compared as a double, which is the same value shown as busy
            // time.
            return (sortingCriteria.isAscending() ? 1 : -1)
                    * Double.valueOf(o1.getCurrentUtilization()).compareTo(
                            o2.getCurrentUtilization());
          }
        }
      };
    } else {
      // Any sort key not handled above throws an exception. This aborts the refresh callback that
      // built the comparator.
      throw new IllegalStateException("Unknown sort key");
    }
  }

  /**
   * Picks the tag-group comparator for a sort key. Name, balance level, capacity, used bytes and
   * usage are the keys handled; any other key gives a comparator that treats every group as equal.
   */
  private static Comparator<DeviceTagGroupUnit> getTagGroupUnitsComparator(final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey()
            .equals(DeviceListState.SORTBY_UUID.getSortKey())) {
      return new Comparator<DeviceTagGroupUnit>() {
        @Override
        public int compare(final DeviceTagGroupUnit o1, final DeviceTagGroupUnit o2) {
          // Tag groups sort by name for the UUID key, in the sort direction.
          return (sortingCriteria.isAscending() ? 1 : -1) * StringUtil.compareAlphanumeric(
                  o1.getName(), o2.getName());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_TYPE.getSortKey())) {
      return new Comparator<DeviceTagGroupUnit>() {

        @Override
        public int compare(final DeviceTagGroupUnit o1, final DeviceTagGroupUnit o2) {
          // The TYPE key orders tag groups by balance level.
          return (sortingCriteria.isAscending() ? 1 : -1) * Float.compare(
                  o1.getBalanceLevel(), o2.getBalanceLevel());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_TOTALSPACE.getSortKey())) {
      return new Comparator<DeviceTagGroupUnit>() {

        @Override
        public int compare(final DeviceTagGroupUnit o1, final DeviceTagGroupUnit o2) {
          return (sortingCriteria.isAscending() ? 1 : -1) * Long.compare(
                  o1.getGroupCapacityBytes(), o2.getGroupCapacityBytes());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_USEDSPACE.getSortKey())) {
      return new Comparator<DeviceTagGroupUnit>() {

        @Override
        public int compare(final DeviceTagGroupUnit o1, final DeviceTagGroupUnit o2) {
          return (sortingCriteria.isAscending() ? 1 : -1) * Long.compare(o1.getGroupUsedBytes(),
                  o2.getGroupUsedBytes());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(DeviceListState.SORTBY_DISKUSAGE.getSortKey())) {
      return new Comparator<DeviceTagGroupUnit>() {

        @Override
        public int compare(final DeviceTagGroupUnit o1, final DeviceTagGroupUnit o2) {
          return (sortingCriteria.isAscending() ? 1 : -1) * Float.compare(o1.getGroupUsage(),
                  o2.getGroupUsage());
        }
      };
    } else {
      // consider all elements equal.
      return new Comparator<DeviceTagGroupUnit>() {

        @Override
        public int compare(final DeviceTagGroupUnit o1, final DeviceTagGroupUnit o2) {
          return 0;
        }
      };
    }
  }

  /*
   * Curate the latency chart data by keeping all values up to
   * LIMIT_IN_MICROSEC and aggregating the longer ones into a single
   * Counter Map Entry.
   */
  private static SystemMetric truncateLatencyMetric(SystemMetric metric) {

    // A null metric yields null. The caller passes only non-null metrics, because nulls are
    // replaced by defaults first.
    if (metric == null) {
      return null;
    }

    // Name, interval, values and text values are carried over unchanged; only the counter-map
    // entries are rebuilt.
    SystemMetric.Builder out = new SystemMetric.Builder()
            .metricName(metric.getMetricName())
            .intervalMs(metric.getIntervalMs())
            .values(metric.getValuesList())
            .textValues(metric.getTextValuesList());

    // Without counter-map entries the copy is returned with none set on the builder.
    if (metric.getCounterMapEntries() == null) {
      return out.build();
    }

    List<CounterMapEntry> counterMapEntries = new ArrayList<>();
    out.counterMapEntries(counterMapEntries);
    // This empty check keeps the empty entry list set on the builder, so the result has no
    // overflow bucket.
    if (metric.getCounterMapEntries() == null
            || metric.getCounterMapEntries().isEmpty()) {
      return out.build();
    }

    // rest sums the counts of every entry above the limit.
    long rest = 0L;

    String capLabel = "";
    for (CounterMapEntry entry : metric.getCounterMapEntries()) {
      // all the values that are below or equal to the LIMIT are still
      // considered.
      if (Long.valueOf(entry.getLabel()) <= LIMIT_IN_MICROSEC) {
        counterMapEntries.add(new CounterMapEntry.Builder()
                .count(entry.getCount())
                .label(formatMicroseconds(entry.getLabel())).build());
        // capLabel follows the last kept entry in input order, not the largest.
        capLabel = ">" + formatMicroseconds(entry.getLabel());
      } else {
        // Values that are above the LIMIT are aggregated together as a single
        // entry.
        rest += entry.getCount();
      }
    }
    // The overflow bucket is always appended, even when rest is 0. Its label is ">" plus the last
    // entry kept, so the result depends on the input order. For example, with labels 100, 2000 and
    // 9000000, the 9000000 count is added to rest and the bucket is labelled ">2ms". If no entry
    // is within the limit, the label stays empty.
    counterMapEntries.add(new CounterMapEntry.Builder().count(rest).label(capLabel).build());

    return out.build();
  }

  /**
   * Integer division truncates toward zero. For example, 1500 gives "1ms", 999999 gives "999ms"
   * and 2500000 gives "2s". Values of 1e9 and above are divided by 1e9 again and get the suffix
   * "m".
   */
  private static String formatMicroseconds(String value) {
    // Parses the microsecond count and picks a unit by range; negative values fall into the first
    // branch.
    long time = Long.valueOf(value);

    if (time < 1000) {
      // Values below 1000 keep their unit, for example 999 gives "999µs".
      return time + "µs";
    }

    if (time < 1000000) {
      return (time / 1000) + "ms";
    }

    if (time < 1000000000) {
      return (time / 1000000) + "s";
    }

    return (time / 1000000000) + "m";
  }
}
