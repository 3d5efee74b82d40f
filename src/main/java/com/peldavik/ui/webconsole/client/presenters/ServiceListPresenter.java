/*
 * Drives the service list screen: view observers turn user actions into copies of the current
 * ServiceListState handed to the PlaceController, while refresh pulls service descriptors from
 * ServiceDataCache, filters and sorts them, pushes them into the view and then requests service
 * and host metrics. currentState, set in onNewApplicationState, is shared by every refresh path,
 * and refresh does nothing while it is null. start must run before the refresh observer, the
 * out-of-sync handler or onStop, because it stores the event bus and creates autoRefreshTimer.
 * onStop cancels the timer and unregisters both bus handlers so the next start can register them
 * again.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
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
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.ServiceDataCache;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.state.ServicePageState;
import com.peldavik.ui.webconsole.client.ui.services.ServiceFilter;
import com.peldavik.ui.webconsole.client.ui.services.ServiceListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServiceListPresenter extends AbstractListPresenter {

  /**
   * Localized notification texts; GWT.create supplies the implementation, and {0} and {1} are
   * filled from the method arguments in order.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Dump file for service {0} successfully uploaded")
    @Description("Notification message")
    String uploadSuccess(String serviceUuid);

    @DefaultMessage("Dump file upload for service {0} returned failure \"{1}\"")
    @Description("Notification message")
    String uploadFailed(String serviceUuid, Integer errorCode);

    @DefaultMessage("Dump file upload for service {0} returned \"{1}\"")
    @Description("Notification message")
    String uploadStatus(String serviceUuid, Integer errorCode);
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Tags this presenter's cache requests and the DataChangeEvents it fires, so its own handler can
   * tell those events apart from other senders.
   */
  private static final String CALLER_ID = ServiceListPresenter.class.getSimpleName();
  /**
   * Interval of the automatic forced refresh: 30000 ms, so one server reload every 30 seconds
   * unless the timer is restarted.
   */
  private static final int ENTRY_TTL_MS = 30000;
  /**
   * UUIDs of services whose dump upload RPC is still pending; each is added before the call,
   * removed in both callbacks, and handed to view.setData on every render.
   */
  private final Set<String> servicesWithRunningUpload;
  private final ServiceListView view;
  private final ServiceDataCache serviceData;
  private final IsWidget widget;
  private NotificationBar notificationPanel;
  private final RpcErrorHandler rpcErrorHandler;
  private final UserPrivileges userPrivileges;
  private XssuiServiceAsync rpcService;
  private ServiceListState currentState;
  /**
   * Only needViewReset reads this, to compare the filter and sort of the last rendered state with
   * the current one.
   */
  private ServiceListState previousState;
  private Timer autoRefreshTimer;
  /**
   * Set by the view; while true, every refresh returns at once, including timer ticks and
   * event-driven refreshes.
   */
  private boolean holdRefresh;
  /**
   * Null means not registered; start checks this to avoid adding a second handler, and onStop sets
   * it back to null.
   */
  private HandlerRegistration dataOutOfSyncEventHandler;
  private HandlerRegistration dataChangedEventHandler;
  private EventBus eventBus;

  @Inject
  public ServiceListPresenter(final ServiceListView view,
      @ServiceListView.ServiceListWidget IsWidget widget,
      ServiceDataCache serviceDataCache, final PlaceController placeController,
      UserPrivileges userPrivileges, XssuiServiceAsync rpcService,
      NotificationBar notificationPanel, RpcErrorHandler rpcErrorHandler) {
    this.view = view;
    this.widget = widget;
    this.serviceData = serviceDataCache;
    this.rpcErrorHandler = rpcErrorHandler;
    this.userPrivileges = userPrivileges;
    this.rpcService = rpcService;
    this.notificationPanel = notificationPanel;
    servicesWithRunningUpload = Sets.newHashSet();

    view.addHoldRefreshListObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean hold) {
        holdRefresh = hold;
      }
    });
    // A manual refresh also restarts the repeating timer, so the next automatic reload comes a
    // full 30 s later; autoRefreshTimer is only created in start, so this relies on start having
    // run.
    view.addRefreshObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean forceReload) {
        refresh(forceReload);
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
      }
    });
    // The text typed by the user is parsed and stored in URL form on a copy of the current place;
    // refresh converts it back with toTextFormat so the filter box matches the place. The cast
    // assumes the current place is a ServiceListState.
    view.addFilterObserver(new Observer<FilterAction>() {
      @Override
      public void update(FilterAction action) {
        ServiceListState newState = new ServiceListState(
            (ServiceListState) placeController.getWhere());
        newState.setFilter(ServiceFilter.parseTextFormat(action.getValue()).toUrlFormat());
        placeController.goTo(newState);
      }
    });
    view.addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria sortCriteria) {
        ServiceListState newState = new ServiceListState(
            (ServiceListState) placeController.getWhere());
        newState.setSortCriteria(sortCriteria);
        placeController.goTo(newState);
      }
    });
    view.addGroupByObserver(new Observer<String>() {
      @Override
      public void update(String groupBy) {
        ServiceListState newState = new ServiceListState(
            (ServiceListState) placeController.getWhere());
        newState.setGroup(groupBy);
        placeController.goTo(newState);
      }
    });
    view.addSelectedEndpointObserver(new Observer<String>() {
      @Override
      public void update(String uiEndpointUrl) {
        // Opens the endpoint in a new tab through the module's proxy path: module base URL, then
        // "proxy/", then the URL from the view.
        Window.open(com.google.gwt.core.client.GWT.getModuleBaseURL() + "proxy/" + uiEndpointUrl,
            "_blank", "");
      }
    });
    view.addSelectedLogObserver(new Observer<String>() {
      @Override
      public void update(String logId) {
        ServicePageState newState = new ServicePageState();
        newState.setStatusPageAddress(logId);
        placeController.goTo(newState);
      }
    });
    // Toggles one entry: if the expanded set is {a, b}, a click on b leaves {a} and a click on c
    // gives {a, b, c}; the result is copied into a list for the new place.
    view.addExpandDetailsObserver(new Observer<String>() {
      @Override
      public void update(String entryId) {
        ServiceListState newState = new ServiceListState(
            (ServiceListState) placeController.getWhere());
        Set<String> expandedEntries = newState.getExpandedEntries();
        if (expandedEntries.contains(entryId)) {
          expandedEntries.remove(entryId);
        } else {
          expandedEntries.add(entryId);
        }
        newState.setExpandedEntries(new ArrayList<>(expandedEntries));
        placeController.goTo(newState);
      }
    });
    view.addExpandGroupObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> entryIds) {
        ServiceListState newState = new ServiceListState(
            (ServiceListState) placeController.getWhere());
        newState.setExpandedGroups(entryIds);
        placeController.goTo(newState);
      }
    });
    // Expanded entries are always cleared; expanded groups are replaced only when a list is given,
    // and a null list keeps the current ones.
    view.addCollapseAllObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> groups) {
        ServiceListState newState = new ServiceListState(
            (ServiceListState) placeController.getWhere());
        newState.setExpandedEntries(new ArrayList<String>());
        if (groups != null) {
          newState.setExpandedGroups(groups);
        }
        placeController.goTo(newState);
      }
    });
    view.addDeregisterServiceObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> serviceUuids) {
        // After a successful deletion a forced refresh reloads the list; failures only go to the
        // shared error handler.
        rpcService.deleteServices(serviceUuids, new AsyncCallback<Void>() {
          @Override
          public void onFailure(Throwable throwable) {
            rpcErrorHandler.handleRpcError(throwable);
          }

          @Override
          public void onSuccess(Void v) {
            refresh(true);
          }
        });
      }
    });
    view.addUploadDumpObserver(new Observer<IdAndValue<Integer>>() {
      @Override
      public void update(IdAndValue<Integer> data) {
        requestUploadServiceDump(data.getId(), data.getValue());
      }
    });
  }

  @Override
  public void start(AcceptsOneWidget container, EventBus eventBus) {
    // Kept for refresh, which fires DataChangeEvents on this bus.
    this.eventBus = eventBus;
    container.setWidget(widget);
    if (null == dataOutOfSyncEventHandler) {
      dataOutOfSyncEventHandler = eventBus.addHandler(DataOutOfSyncEvent.TYPE,
          new DataOutOfSyncEvent.Handler() {
        @Override
        public void onOutOfSync(DataOutOfSyncEvent event) {
          // Only service data is relevant here. An identifier matches when it contains both
          // CALLER_ID and the current group as substrings; the first match restarts the timer and
          // triggers one non-forced refresh, and break stops further refreshes for the same event.
          if (event.getDataType() != DataOutOfSyncEvent.DataType.SERVICE) {
            return;
          }
          for (String identifier : event.getIdentifiers()) {
            if (identifier.contains(CALLER_ID) && identifier.contains(currentState.getGroup())) {
              autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
              refresh(false);
              break;
            }
          }
        }
      });
    }
    if (null == dataChangedEventHandler) {
      dataChangedEventHandler = eventBus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {
        @Override
        public void onDataChange(DataChangeEvent event) {
          // Skipping events tagged with CALLER_ID keeps the event this presenter fires in refresh
          // from triggering yet another refresh of itself.
          if (event.getCallerId().equals(CALLER_ID)) {
            return;
          }
          if (event.getDataType() == DataChangeEvent.DataType.SERVICE_STATE) {
            refresh(true);
          }
        }
      });
    }
    // Each start clears selection and scroll and creates a fresh auto-refresh timer.
    view.resetSelection();
    view.resetScroll();
    autoRefresh();
  }

  @Override
  public void onNewApplicationState(Place place) {
    // The new state is stored before the access check; without access the view is emptied and no
    // data is requested.
    currentState = (ServiceListState) place;
    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }
    refresh(false);
  }

  @Override
  public void onStop() {
    // Cancelling the timer stops background reloads, and nulling the registrations lets the next
    // start register the handlers again.
    autoRefreshTimer.cancel();
    dataOutOfSyncEventHandler.removeHandler();
    dataOutOfSyncEventHandler = null;
    dataChangedEventHandler.removeHandler();
    dataChangedEventHandler = null;
  }

  @Override
  protected void refresh(boolean forceServerUpdate) {
    // Both guards return before the loading indicator is shown, so a skipped refresh leaves the
    // view unchanged. The force flag goes to the cache together with CALLER_ID.
    if (holdRefresh) {
      return;
    }
    if (null == currentState) {
      return;
    }
    view.showLoadingIndicator(true);
    serviceData.sendRequest(forceServerUpdate, CALLER_ID,
        new GetServiceRequest.Builder().build(),
        new AbstractDataModel.ResponseCallback<List<ServiceDescriptor>>() {

          @Override
          public void onSuccess(List<ServiceDescriptor> result) {
            // When the cache reports changed data for this caller and group, other listeners are
            // told through the bus, and the state drops entries whose keys no longer appear in the
            // cache's complete data map.
            if (serviceData.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
              eventBus.fireEvent(
                  new DataChangeEvent(DataChangeEvent.DataType.SERVICE_STATE, CALLER_ID));
              currentState.cleanupStateAndMemory(serviceData.getCompleteDataMap()
              .keySet(), null);
            }

            view.showLoadingIndicator(false);
            ServiceFilter serviceFilter = ServiceFilter.parseUrlFormat(currentState.getFilter());

            view.setFilter(serviceFilter.toTextFormat());
            // Filtering copies matching descriptors into a new list, so the sort below reorders
            // that copy and not the list passed to the callback.
            List<ServiceDescriptor> filteredServices = filterServiceList(result, serviceFilter);

            // A MultiComparator is built from a single comparator chosen by the state's sort
            // criteria; an unknown sort key throws from getComparator.
            MultiComparator.Builder<ServiceDescriptor> comparatorBuilder =
                new MultiComparator.Builder<>();
            comparatorBuilder.add(getComparator(currentState.getSortCriteria()));
            Collections.sort(filteredServices, comparatorBuilder.build());
            // needViewReset also records currentState as previousState, so it must be called once
            // per render; calling it twice would always compare the state with itself.
            if (needViewReset()) {
              view.reset();
              view.resetScroll();
            }
            view.setData(filteredServices, currentState.getGroup(),
                currentState.getExpandedGroupsMap(), servicesWithRunningUpload);
            view.setDetails(filteredServices, currentState.getExpandedEntries());

            // Host metrics are fetched only when the list is grouped by server.
            requestMetrics(filteredServices,
                currentState.getGroup().equals(ServiceListState.GROUPBY_SERVER));
          }

          // The indicator is hidden on failure and on cancellation too, so it never stays on after
          // an unsuccessful request.
          @Override
          public void onFailure(Throwable caught) {
            view.showLoadingIndicator(false);
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onCancelled() {
            view.showLoadingIndicator(false);
          }
        });
  }

  @Override
  protected boolean needViewReset() {
    // True on the first render, after a filter or sort change, or when the cache reports changed
    // data for this caller and group.
    boolean viewReset = null == previousState || currentState.differsOnFilterOrSort(previousState)
        || serviceData.hasDataStateChanged(CALLER_ID, currentState.getGroup());
    previousState = currentState;
    return viewReset;
  }

  private void autoRefresh() {
    // A new Timer replaces the previous reference on each call; every tick forces a server
    // refresh.
    autoRefreshTimer = new Timer() {
      @Override
      public void run() {
        refresh(true);
      }
    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  private void requestMetrics(List<ServiceDescriptor> serviceDescriptors,
      boolean fetchHostMetrics) {
    // Null or empty input sends no metric RPC at all.
    if (null == serviceDescriptors || serviceDescriptors.isEmpty()) {
      return;
    }
    List<String> serviceUuids = Lists.newArrayList();
    Set<String> hostnames = Sets.newHashSet();
    // Null descriptors are skipped. Hostnames come from getServiceName and are collected even when
    // the UUID is empty, and the set keeps each name once: descriptors (uuid "a", name "h1") and
    // (uuid "", name "h1") give UUIDs [a] and hostnames {h1}.
    for (ServiceDescriptor descriptor : serviceDescriptors) {
      if (descriptor == null) continue;
      String uuid = descriptor.getServiceUuid();
      String hostname = descriptor.getServiceName();
      if (!Strings.isNullOrEmpty(hostname)) {
        hostnames.add(hostname);
      }
      if (Strings.isNullOrEmpty(uuid)) continue;
      serviceUuids.add(uuid);
    }

    requestServiceMetric(serviceUuids);
    if (fetchHostMetrics) {
      requestHostMetric(hostnames);
    }
  }

  private void requestServiceMetric(List<String> serviceUuids) {
    List<SystemMetricRequest> requests = new ArrayList<>();
    // One request is built per metric name in the service metric map, each carrying the
    // "service-uuid=" qualifier and every collected UUID, and all of them go out in a single RPC.
    for (String metricName : MetricContants.ServiceMetric.METRICS_MAP.keySet()) {
      requests.add(new SystemMetricRequest.Builder().metricName(metricName)
          .qualifierKey("service-uuid=").addAllQualifierValue(serviceUuids).build());
    }
    rpcService.requestSystemMetrics(requests, new AsyncCallback<List<SystemMetricResponse>>() {
      @Override
      public void onFailure(Throwable throwable) {
        rpcErrorHandler.handleRpcError(throwable);
      }

      @Override
      public void onSuccess(List<SystemMetricResponse> responses) {
        view.setServiceMetrics(responses);
      }
    });
  }

  private void requestHostMetric(Set<String> hostnames) {
    List<SystemMetricRequest> requests = new ArrayList<>();
    // Same batching as for services, but over the host metric map with the "hostname=" qualifier;
    // the set is copied into a list for the builder.
    for (String metricName : MetricContants.ServiceHostMetric.METRICS_MAP.keySet()) {
      requests.add(new SystemMetricRequest.Builder().metricName(metricName)
          .qualifierKey("hostname=").addAllQualifierValue(new ArrayList<String>(hostnames)).build());
    }
    rpcService.requestSystemMetrics(requests, new AsyncCallback<List<SystemMetricResponse>>() {
      @Override
      public void onFailure(Throwable throwable) {
        rpcErrorHandler.handleRpcError(throwable);
      }

      @Override
      public void onSuccess(List<SystemMetricResponse> responses) {
        view.setHostMetrics(responses);
      }
    });
  }

  private void requestUploadServiceDump(final String serviceUuid, Integer logPropagationLevel) {
    // The UUID is marked as uploading before the RPC so the next render can show it; both
    // callbacks clear the mark.
    servicesWithRunningUpload.add(serviceUuid);
    rpcService.uploadServiceDump(serviceUuid, logPropagationLevel, new AsyncCallback<Integer>() {

      @Override
      public void onSuccess(Integer statusCode) {
        servicesWithRunningUpload.remove(serviceUuid);
        // A null status only clears the mark and shows no notification.
        if (statusCode == null) {
          return;
        }
        // Reduce the status code to its leading digit to classify it.
        int severityLevel = statusCode;
        while (severityLevel >= 10) {
          severityLevel /= 10;
        }
        // A leading 2 counts as success and 4 or 5 as failure; anything else is reported as plain
        // status. For example 404 becomes 40 and then 4, so it is a failure, 201 becomes 2, and
        // 302 becomes 3. Values below 10, negatives included, are used unchanged.
        if (severityLevel == 2) {
          notificationPanel.showMessage(MESSAGES.uploadSuccess(serviceUuid),
              NotificationBar.MessageType.STATUS);
        } else if (severityLevel == 4 || severityLevel == 5) {
          notificationPanel.showMessage(MESSAGES.uploadFailed(serviceUuid, statusCode),
              NotificationBar.MessageType.FAILURE);
        } else {
          notificationPanel.showMessage(MESSAGES.uploadStatus(serviceUuid, statusCode),
              NotificationBar.MessageType.STATUS);
        }
      }

      @Override
      public void onFailure(Throwable throwable) {
        servicesWithRunningUpload.remove(serviceUuid);
        rpcErrorHandler.handleRpcError(throwable);
      }
    });
  }

  private List<ServiceDescriptor> filterServiceList(List<ServiceDescriptor> result,
      ServiceFilter serviceFilter) {
    List<ServiceDescriptor> filteredServices = Lists.newArrayList();
    for (ServiceDescriptor service : result) {
      if (serviceFilter.test(service)) {
        filteredServices.add(service);
      }
    }
    return filteredServices;
  }

  /**
   * The sort key picks one of three comparators, and each call multiplies the result by 1 for
   * ascending or -1 for descending order. Names and UUIDs compare alphanumerically, while type
   * compares by enum ordinal difference, so with ordinals 0 and 2 ascending gives -2 and
   * descending gives 2.
   */
  private static Comparator<ServiceDescriptor> getComparator(
      final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(ServiceListState.SORTBY_SERVER.getSortKey())) {
      return new Comparator<ServiceDescriptor>() {
        @Override
        public int compare(ServiceDescriptor s1, ServiceDescriptor s2) {
          int direction = sortingCriteria.isAscending() ? 1 : -1;
          return direction
              * StringUtil.compareAlphanumeric(s1.getServiceName(), s2.getServiceName());
        }
      };
    }
    if (sortingCriteria.getSortKey().equals(ServiceListState.SORTBY_UUID.getSortKey())) {
      return new Comparator<ServiceDescriptor>() {
        @Override
        public int compare(ServiceDescriptor s1, ServiceDescriptor s2) {
          int direction = sortingCriteria.isAscending() ? 1 : -1;
          return direction
              * StringUtil.compareAlphanumeric(s1.getServiceUuid(), s2.getServiceUuid());
        }
      };
    }
    if (sortingCriteria.getSortKey().equals(ServiceListState.SORTBY_TYPE.getSortKey())) {
      return new Comparator<ServiceDescriptor>() {
        @Override
        public int compare(ServiceDescriptor s1, ServiceDescriptor s2) {
          int direction = sortingCriteria.isAscending() ? 1 : -1;
          return direction * (s1.getServiceType().ordinal() - s2.getServiceType().ordinal());
        }
      };
    }
    throw new IllegalStateException("Unknown sort key");
  }
}
