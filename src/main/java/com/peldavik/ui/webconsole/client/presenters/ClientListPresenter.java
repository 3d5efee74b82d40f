/*
 * Presents the client list: loads clients through a shared cache, filters and sorts them according
 * to the current ClientListState place, hands them to the view, and fetches metrics for expanded
 * rows. The constructor wires view observers that turn UI actions into new places via
 * PlaceController; the resulting place change reaches onNewApplicationState, which normally
 * triggers refresh. start must run before refresh, the observers that touch timers, or onStop,
 * because it stores the event bus, registers the bus handlers and creates the timers that onStop
 * cancels. The doNotRefreshOnStateChange flag is shared by the expand observers, the scroll timer,
 * onNewApplicationState and refresh to suppress reloads.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.EventBus;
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
import com.peldavik.ui.webconsole.client.data.ClientDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.VolumeDataCache;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.ui.clients.ClientDetailsMetrics;
import com.peldavik.ui.webconsole.client.ui.clients.ClientFilter;
import com.peldavik.ui.webconsole.client.ui.clients.ClientListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.TopInfoUtil;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.ClientRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.QualifiersValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientListPresenter extends AbstractListPresenter {

  /**
   * Identifies this presenter to the client cache, marks its own DataChangeEvents so they can be
   * ignored, and is matched inside DataOutOfSyncEvent identifiers.
   */
  private final static String CALLER_ID = ClientListPresenter.class.getSimpleName();
  /**
   * Auto-refresh period of 30 s; manual refreshes and out-of-sync events reschedule the timer so
   * the next automatic reload comes a full period later.
   */
  private final static int ENTRY_TTL_MS = 30000;
  /**
   * Scroll debounce: every scroll event reschedules the timer, so manageScrollEvent runs once, 80
   * ms after the last scroll event.
   */
  private final static int SCROLL_DELAY_MS = 80;

  private final ClientListView view;
  private final IsWidget widget;
  private final ClientDataCache clientData;
  private final XssuiServiceAsync rpcService;
  private final RpcErrorHandler rpcErrorHandler;
  private final UserPrivileges userPrivileges;

  /**
   * previousState is written only by needViewReset and holds the state of the last rendered list.
   */
  private ClientListState currentState, previousState;

  private Timer autoRefreshTimer;
  /**
   * Set by the view; while true, refresh returns at once, including timer ticks and event-driven
   * reloads.
   */
  protected boolean holdRefresh;
  private HandlerRegistration dataOutOfSyncEventHandler;
  private HandlerRegistration dataChangedEventHandler;
  private HandlerRegistration scrollHandler;
  private Timer scrollTimer;
  private EventBus eventBus;

  /**
   * While true, refresh does nothing. The expand observers set it so their own place change does
   * not reload the list, and onNewApplicationState clears it. Scrolling also sets it until the
   * scroll timer fires.
   */
  private boolean doNotRefreshOnStateChange;

  /**
   * Last filtered and sorted list given to the view; requestAndSetDetails passes it on, and it
   * stays null until the first successful refresh.
   */
  private List<Client> clientsToRender;

  @Inject
  public ClientListPresenter(
      ClientListView view,
      @ClientListView.ClientListWidget IsWidget widget,
      ClientDataCache clientData,
      VolumeDataCache volumeData,
      GoToTargetObserver goToTargetObserver,
      PlaceController placeController,
      RpcErrorHandler rpcErrorHandler,
      XssuiServiceAsync rpcService,
      UserPrivileges userPrivileges) {

    this.view = view;
    this.widget = widget;
    this.clientData = clientData;
    this.rpcService = rpcService;
    this.rpcErrorHandler = rpcErrorHandler;
    this.userPrivileges = userPrivileges;

    view.addHoldRefreshListObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean hold) {
            holdRefresh = hold;
          }
        });

    // Restarts the auto-refresh countdown after a manual refresh so the two do not run back to
    // back.
    view.addRefreshObserver(
        new Observer<Boolean>() {
          @Override
          public void update(Boolean forceDataRefresh) {
            refresh(forceDataRefresh);
            autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
          }
        });

    view.addFilterObserver(
        new Observer<FilterAction>() {
          @Override
          public void update(FilterAction filter) {
            // Builds a new state from the current place, changes the filter and navigates; the
            // place change then drives the refresh. The filter text is parsed and stored in URL
            // form, and refresh converts it back to text for the view.
            ClientListState newState = new ClientListState((ClientListState) placeController.getWhere());
            newState.setFilter(ClientFilter.parseTextFormat(filter.getValue()).toUrlFormat());
            placeController.goTo(newState);
          }
        });

    view.addExpandClientObserver(
        new Observer<String>() {
          @Override
          public void update(String detailsId) {
            ClientListState newState = new ClientListState((ClientListState) placeController.getWhere());
            Set<String> expanded = newState.getExpandedEntries();
            // Toggles the entry: an id that is already expanded collapses, otherwise it expands.
            if (expanded.contains(detailsId)) {
              expanded.remove(detailsId);
            } else {
              expanded.add(detailsId);
            }
            // Suppresses the reload for the place change below; details are refreshed directly
            // instead, so expanding a row does not refetch the whole list.
            doNotRefreshOnStateChange = true;
            newState.setExpandedEntries(new ArrayList<String>(expanded));
            placeController.goTo(newState);
            requestAndSetDetails(view.getViewPortIdSet());
          }
        });

    view.addExpandGroupObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> expandedGroups) {
            ClientListState newState =
                new ClientListState((ClientListState) placeController.getWhere());
            newState.setExpandedGroups(expandedGroups);
            // Same as for entries: toggling groups only updates details, without a list reload.
            doNotRefreshOnStateChange = true;
            placeController.goTo(newState);
            requestAndSetDetails(view.getViewPortIdSet());
          }
        });

    view.addCollapseAllObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> expandedGroups) {
            ClientListState newState =
              new ClientListState((ClientListState) placeController.getWhere());
            // Collapses every entry. Groups are replaced only when the view supplies them, so null
            // keeps the current expanded groups. No flag is set, so this place change causes a
            // normal refresh.
            newState.setExpandedEntries(new ArrayList<String>());
            if (expandedGroups != null) {
              newState.setExpandedGroups(expandedGroups);
            }
            placeController.goTo(newState);
          }
        });

    view.addGroupByObserver(
        new Observer<String>() {
          @Override
          public void update(String groupByCriteria) {
            ClientListState newState =
              new ClientListState((ClientListState) placeController.getWhere());
            newState.setGroup(groupByCriteria);
            placeController.goTo(newState);
          }
        });


    view.addSortByObserver(
        new Observer<SortingCriteria>() {
          @Override
          public void update(SortingCriteria sortingCriteria) {
            ClientListState newState =
                new ClientListState((ClientListState) placeController.getWhere());
            newState.setSortCriteria(sortingCriteria);
            placeController.goTo(newState);
          }
        });

    view.addDeregisterClientObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> clientsId) {
        // After deletion succeeds, a forced refresh reloads the list so the deregistered clients
        // disappear.
        rpcService.deleteServices(clientsId, new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(Void result) {
            refresh(true);
          }
        });
      }
    });

    view.addGoToTargetObserver(goToTargetObserver);
  }

  /**
   * The bus is stored first because a successful refresh fires DataChangeEvent on it. Handlers are
   * added only while their registration is null, so a second start without onStop does not
   * register duplicates.
   */
  public void start(AcceptsOneWidget container, EventBus eventBus) {
    this.eventBus = eventBus;
    container.setWidget(widget);
    super.start();

    if (dataOutOfSyncEventHandler == null) {
      dataOutOfSyncEventHandler = eventBus.addHandler(
          DataOutOfSyncEvent.TYPE,
          new DataOutOfSyncEvent.Handler() {
            @Override
            public void onOutOfSync(DataOutOfSyncEvent event) {
              // Only CLIENT events count, and only if an identifier contains both this caller id
              // and the current group. One match is enough, hence the break, and the reload is not
              // forced.
              if (event.getDataType() != DataOutOfSyncEvent.DataType.CLIENT) {
                return;
              }
              for (String uuid : event.getIdentifiers()) {
                if (uuid.contains(CALLER_ID)
                    && uuid.contains(currentState.getGroup())) {
                  autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
                  refresh(false);
                  break;
                }
              }
            }
          });
    }


    if (dataChangedEventHandler == null) {
      dataChangedEventHandler = eventBus.addHandler(
          DataChangeEvent.TYPE,
          new DataChangeEvent.Handler() {
            @Override
            public void onDataChange(DataChangeEvent event) {
              // refresh fires DataChangeEvent with CALLER_ID itself, so skipping its own events
              // stops a refresh from triggering another forced refresh.
              if (event.getCallerId().equals(CALLER_ID)) {
                return;
              }
              if (event.getDataType() == DataChangeEvent.DataType.CLIENT_STATE) {
                refresh(true);
              }
            }
          });
    }

    view.resetSelection();
    view.resetScroll();

    // Timers are created here, so onStop and the refresh observer rely on start having run.
    autoRefresh();
    startScrollHandler();

    // Initial forced load; it does nothing if no place state has arrived yet, since refresh needs
    // currentState.
    refresh(true);
  }

  @Override
  public void onNewApplicationState(Place state) {
    currentState = (ClientListState) state;

    // Without access the view is emptied and no data is requested.
    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }

    // The flag is consumed by the first place change after it is set: that change skips the
    // refresh and later ones reload normally.
    if (doNotRefreshOnStateChange) {
      doNotRefreshOnStateChange = false;
    } else {
      refresh(false);
    }
  }

  public void onStop() {
    // Undoes start: cancels both timers and removes all three handlers. The bus registrations are
    // nulled so the next start registers them again.
    autoRefreshTimer.cancel();
    scrollTimer.cancel();
    scrollHandler.removeHandler();
    dataOutOfSyncEventHandler.removeHandler();
    dataOutOfSyncEventHandler = null;
    dataChangedEventHandler.removeHandler();
    dataChangedEventHandler = null;
    view.reset();
    view.manageViewCache(true);
    super.stop();
  }

  @Override
  protected void refresh(boolean forceDataRefresh) {
    // Returns early if stopped, held by the user, before any place state, or while a reload is
    // suppressed by an expand action or an ongoing scroll.
    if (!isActive() || holdRefresh || currentState == null || doNotRefreshOnStateChange) {
      return;
    }
    view.showLoadingIndicator(true);
    // forceDataRefresh is passed to the cache together with CALLER_ID and an empty default
    // request.
    clientData.sendRequest(
        forceDataRefresh,
        CALLER_ID,
        new ClientRequest.Builder().build(),
        new AbstractDataModel.ResponseCallback<List<Client>>() {
          @Override
          public void onSuccess(List<Client> clients) {
            // The presenter may stop while the request is in flight; then only the loading
            // indicator is cleared.
            if (!isActive()) {
              view.showLoadingIndicator(false);
              return;
            }

            // On a data state change, other listeners are told through the bus, and the state is
            // pruned against the ids in the cache's complete data map so it drops entries that no
            // longer exist.
            boolean dataStateChanged = clientData.hasDataStateChanged(
                CALLER_ID, currentState.getGroup());
            if (dataStateChanged) {
              eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.CLIENT_STATE, CALLER_ID));
              currentState.cleanupStateAndMemory(clientData.getCompleteDataMap().keySet(), null);
            }

            try {
              // The filter is kept in URL form in the place and shown in text form, so the filter
              // box matches the URL after navigation.
              final ClientFilter filter = ClientFilter.parseUrlFormat(currentState.getFilter());
              view.setFilter(filter.toTextFormat());
              final List<Client> filtered = filterClientList(clients, filter);

              MultiComparator.Builder<Client> builder =
                  new MultiComparator.Builder<>();
              // When grouped by client type, a client-type comparator is added before the user's
              // sort so rows of one type stay together.
              if (currentState.getGroup().equals(Client.ClientGroupType.CLIENT_TYPE.name())) {
                builder.add(getComparator(new SortingCriteria(
                        ClientListState.SORTBY_CLIENT_TYPE.getSortKey(),
                        ClientListState.SORTBY_CLIENT_TYPE.isAscending())));
              }
              builder.add(getComparator(currentState.getSortCriteria()));
              Collections.sort(filtered, builder.build());

              view.showLoadingIndicator(false);

              // needViewReset also updates previousState, so it must be called once per rendered
              // list.
              if (needViewReset()) {
                view.reset();
                view.resetScroll();
              }
              view.manageViewCache(false);
              view.setData(
                  filtered,
                  currentState.getGroup(),
                  Tools.convertKeyByNumberTextToMap(currentState.getExpandedGroups()),
                  dataStateChanged);
              // Kept for requestAndSetDetails, which hands it to the view together with the
              // expanded ids.
              clientsToRender = filtered;
              requestAndSetDetails(view.getViewPortIdSet());
            } catch (Throwable t) {
              Tools.log(t.getMessage());
            }
          }

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          // A cancelled request leaves the view unchanged.
          @Override
          public void onCancelled() {
          }
        });
  }

  /**
   * Each call creates a new timer that forces a reload every ENTRY_TTL_MS. It is called from
   * start, so the field is replaced on each start.
   */
  private void autoRefresh() {
    autoRefreshTimer = new Timer() {
      public void run() {
        refresh(true);
      }
    };

    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  @Override
  protected boolean needViewReset() {
    // Reset on the first render, when filter or sort differ from the last render, or when the
    // cache reports a data state change for this caller and group.
    boolean needReset = previousState == null
        || currentState.differsOnFilterOrSort(previousState)
        || clientData.hasDataStateChanged(CALLER_ID, currentState.getGroup());

    previousState = currentState;
    return needReset;
  }

  private void startScrollHandler() {
    // Firing after the debounce, the timer lets the view handle the scroll and re-enables refresh
    // that the scroll handler suppressed.
    scrollTimer = new Timer() {
      public void run() {
        view.manageScrollEvent();
        doNotRefreshOnStateChange = false;
      }
    };

    scrollHandler = Window.addWindowScrollHandler(
        new Window.ScrollHandler() {
          @Override
          public void onWindowScroll(Window.ScrollEvent event) {
            doNotRefreshOnStateChange = true;
            scrollTimer.schedule(SCROLL_DELAY_MS);
          }
        });
  }

  private void requestAndSetDetails(Set<String> visibleAndCachedIdsSet) {
    // With nothing expanded, the view is given nulls to clear details and no metrics are fetched.
    // Otherwise it gets the current list and the expanded ids, and metrics follow.
    final Set<String> expandedSet = currentState.getExpandedEntries();
    if (expandedSet.isEmpty()) {
      view.setDetails(null, null);
      return;
    }
    view.setDetails(clientsToRender, expandedSet);
    requestMetrics(expandedSet);
  }

  private void requestMetrics(final Set<String> expandedSet) {
    if (expandedSet == null || expandedSet.isEmpty()) {
      return;
    }
    // Builds eight requests, one per client metric, each qualified by "client-uuid=" and all
    // expanded ids, and sends them in a single RPC.
    final List<SystemMetricRequest> requests = new ArrayList<>();

    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_RUNNING_SINCE_LOCAL_TIMESTAMP_MS.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_CREATES.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_OPENS.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_DELETES.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_STATS.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_READDIRS.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_IOPS.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());
    requests.add(new SystemMetricRequest.Builder()
        .metricName(MetricContants.ClientMetric.CLIENT_TOP_THROUGHPUT.getValue())
        .qualifierKey("client-uuid=")
        .addAllQualifierValue(expandedSet)
        .build());

    rpcService.requestSystemMetrics(requests,
        new AsyncCallback<List<SystemMetricResponse>>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(List<SystemMetricResponse> responses) {
            // Responses are grouped by qualifier value into one ClientDetailsMetrics per client.
            // Responses without a metric or with an unrecognised metric name are skipped.
            final Map<String, ClientDetailsMetrics> clientMetricsMap = new HashMap<>();
            for (SystemMetricResponse response : responses) {
              final SystemMetric metric = response.getMetric();
              if (metric == null) {
                continue;
              }
              final MetricContants.ClientMetric clientMetric =
                  MetricContants.ClientMetric.fromString(metric.getMetricName());
              if (clientMetric == null) {
                continue;
              }
              ClientDetailsMetrics metrics =
                  clientMetricsMap.get(response.getQualifierValue());
              if (metrics == null) {
                metrics = new ClientDetailsMetrics();
                clientMetricsMap.put(response.getQualifierValue(), metrics);
              }
              switch (clientMetric) {
                case CLIENT_RUNNING_SINCE_LOCAL_TIMESTAMP_MS:
                  // Uses the first value of the metric, or 0 when there is none, as the start
                  // timestamp.
                  metrics.setStartTimestampMs(
                      (long) (metric.getValuesList() != null
                          && !metric.getValuesList().isEmpty()
                          ? metric.getValuesList().get(0) : 0));
                  break;
                // Each top-N metric adds one entry per qualifiersValue, converted by TopInfoUtil.
                // A null list adds nothing.
                case CLIENT_TOP_CREATES:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopCreatesPerSec(
                        TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                case CLIENT_TOP_DELETES:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopDeletesPerSec(
                        TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                case CLIENT_TOP_OPENS:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopOpensPerSec(
                        TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                case CLIENT_TOP_READDIRS:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopReaddirsPerSec(
                        TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                case CLIENT_TOP_STATS:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopStatsPerSec(
                        TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                case CLIENT_TOP_IOPS:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopIops(TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                case CLIENT_TOP_THROUGHPUT:
                  if (metric.getQualifiersValues() != null) {
                    for (QualifiersValue qualifiersValue : metric.getQualifiersValues()) {
                      metrics.addTopThroughputBytesPerSec(
                        TopInfoUtil.extractTopInfo(qualifiersValue));
                    }
                  }
                  break;
                default:
                  break;
              }
            }
            // Every expanded id gets a call, with null when no response carried metrics for it.
            for (String id : expandedSet) {
              view.setDetailsMetrics(id, clientMetricsMap.get(id));
            }
          }

        });
  }

  /**
   * Keeps the input order and returns a new list, so the later sort does not reorder the cached
   * list.
   */
  private List<Client> filterClientList(List<Client> clients, ClientFilter filter) {
    List<Client> result = Lists.newArrayList();
    for (Client client : clients) {
      if (filter.test(client)) {
        result.add(client);
      }
    }
    return result;
  }

  /**
   * Maps the sort key to a comparator. The direction is applied by multiplying the result by 1 or
   * -1; for example, hostnames "b" and "a" compare positive, so "a" comes first ascending and last
   * descending. An unknown key throws IllegalStateException, which refresh catches and logs.
   */
  private static Comparator<Client> getComparator(final SortingCriteria sortCriteria) {
    if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_HOSTNAME.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          // The comparison ignores case, so "Host" and "host" compare equal.
          return (sortCriteria.isAscending() ? 1 : -1)
                 * t1.getHostname().compareToIgnoreCase(t2.getHostname());
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_MOUNT_POINT.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          return (sortCriteria.isAscending() ? 1 : -1)
                 * t1.getMountPoint().compareToIgnoreCase(t2.getMountPoint());
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_USER.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          return (sortCriteria.isAscending() ? 1 : -1)
              * t1.getMountUser().compareToIgnoreCase(t2.getMountUser());
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_TRANSFER.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          // Double.compare gives a total order, including NaN.
          return (sortCriteria.isAscending() ? 1 : -1) * Double.compare(
              t1.getBytesTransferred(), t2.getBytesTransferred());
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_THROUGHPUT.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          return (sortCriteria.isAscending() ? 1 : -1)
                 * Double.compare(t1.getThroughput(), t2.getThroughput());
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_IOPS.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          return (sortCriteria.isAscending() ? 1 : -1)
                 * Double.compare(t1.getIops(), t2.getIops());
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_VOLUME.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          // Compares by the first mounted volume uuid, with an empty string when a client has
          // none. An empty string is less than any non-empty one, so clients without volumes come
          // first in ascending order.
          String volName1 = "";
          String volName2 = "";
          List<String> list1 = t1.getMountedVolumeUuidList();
          List<String> list2 = t2.getMountedVolumeUuidList();

          if (list1 != null && !list1.isEmpty()) {
            volName1 = list1.get(0);
          }
          if (list2 != null && !list2.isEmpty()) {
            volName2 = list2.get(0);
          }
          return (sortCriteria.isAscending() ? 1 : -1) * volName1.compareToIgnoreCase(volName2);
        }
      };
    } else if (sortCriteria.getSortKey().equals(ClientListState.SORTBY_CLIENT_TYPE.getSortKey())) {
      return new Comparator<Client>() {
        @Override
        public int compare(Client t1, Client t2) {
          // Orders by the declaration position of the determined client type. The ordinals are
          // small, so subtracting them cannot overflow.
          return (sortCriteria.isAscending() ? 1 : -1)
              * (t1.determineClientType().ordinal() - t2.determineClientType().ordinal());
        }
      };
    }
    throw new IllegalStateException("Unknown client sort key");
  }
}
