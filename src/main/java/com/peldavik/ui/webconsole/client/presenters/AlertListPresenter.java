/*
 * Shows the alert list tab from a cache of firing rules and keeps it in step with the URL place
 * state. Most view actions (grouping, filter, sort, expand, collapse) copy the current
 * AlertListState, change one field and navigate with placeController.goTo. onNewApplicationState
 * stores the new place and calls refresh. refresh asks AlertDataCache for data, filters and sorts
 * it, and pushes it to the view. A 30 s repeating timer forces refreshes, and event-bus handlers
 * registered in start and removed in onStop trigger refreshes when alert data changes elsewhere.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.AlertDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.state.AlertListState;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertFilter;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Presenter for the Alert list tab
 *
 */
@Singleton
public class AlertListPresenter extends AbstractListPresenter {
    /**
     * Tags requests to the cache and events on the bus, so this presenter can recognise its own
     * DataChangeEvents and matching out-of-sync keys.
     */
    private static final String CALLER_ID = AlertListPresenter.class.getSimpleName();
    /**
     * Auto-refresh period: 30 seconds, or 30000 ms.
     */
    private static final int ENTRY_TTL_MS = (int) TimeUnit.SECONDS.toMillis(30);

    private AlertListView view;
    private IsWidget widget;
    private Timer autoRefreshTimer;
    private AlertDataCache alertDataCache;
    private UserPrivileges userPrivileges;
    private RpcErrorHandler rpcErrorHandler;

    /**
     * previousState is only updated inside needViewReset; it holds the state that the last shown
     * data was drawn with.
     */
    private AlertListState currentState, previousState;

    /**
     * Both registrations are null while the presenter is stopped; start creates them only when
     * null, so restarting never adds a second handler.
     */
    private HandlerRegistration dataOutOfSyncEventHandler, dataChangedEventHandler;

    private EventBus eventBus;

    @Inject
    public AlertListPresenter(AlertListView view,
                              @AlertListView.AlertListWidget IsWidget widget,
                              AlertDataCache alertDataCache,
                              GoToTargetObserver goToTargetObserver,
                              XssuiServiceAsync rpc,
                              RpcErrorHandler rpcErrorHandler,
                              PlaceController placeController,
                              UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.alertDataCache = alertDataCache;
        this.rpcErrorHandler = rpcErrorHandler;
        this.userPrivileges = userPrivileges;

        // Timer ticks always force a refresh, unlike navigation, which lets the cache decide.
        autoRefreshTimer = new Timer() {
            @Override
            public void run() {
                refresh(true);
            }
        };

        view.addGroupByObserver(new Observer<String>() {
            @Override
            public void update(String key) {
                // Changes are made on a copy of the current place and applied through goTo, so the
                // grouping lives in the place, not in this presenter.
                AlertListState state = new AlertListState(((AlertListState) placeController.getWhere()));
                state.setGroup(key);
                placeController.goTo(state);
            }
        });

        view.addFilterObserver(new Observer<FilterAction>() {
            @Override
            public void update(FilterAction filterAction) {
                AlertListState state = new AlertListState(((AlertListState) placeController.getWhere()));
                // The typed filter text is parsed and stored in URL form, so the place always
                // carries the filter in one canonical encoding.
                state.setFilter(AlertFilter.parseTextFormat(filterAction.getValue()).
                        toUrlFormat());
                placeController.goTo(state);
            }
        });

        view.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria sortingCriteria) {
                AlertListState state = new AlertListState(((AlertListState) placeController.getWhere()));
                state.setSortCriteria(sortingCriteria);
                placeController.goTo(state);
            }
        });

        view.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean forceRefresh) {
                refresh(forceRefresh);
                // Rescheduling restarts the period, so the next automatic refresh comes a full 30
                // s after a manual one.
                autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
            }
        });

        view.addExpandObserver(new Observer<String>() {
            @Override
            public void update(String entry) {
                AlertListState state = new AlertListState(((AlertListState) placeController.getWhere()));
                Set<String> expandedEntries = state.getExpandedEntries();
                // Toggles the entry: with {a, b} expanded, clicking b leaves {a}; clicking c gives
                // {a, b, c}.
                if (expandedEntries.contains(entry)) {
                    expandedEntries.remove(entry);
                } else {
                    expandedEntries.add(entry);
                }
                state.setExpandedEntries(new ArrayList<String>(expandedEntries));
                placeController.goTo(state);
            }
        });

        view.addCollapseAllObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> allGroups) {
                AlertListState state = new AlertListState((AlertListState) placeController.getWhere());
                // Clears all expanded entries; the group list is written to the expanded groups
                // only when the view passes one, otherwise they stay as they were.
                state.setExpandedEntries(new ArrayList<String>());
                if (allGroups != null) {
                    state.setExpandedGroups(allGroups);
                }
                placeController.goTo(state);
            }
        });

        view.addExpandGroupObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> expandedGroups) {
                AlertListState state = new AlertListState((AlertListState) placeController.getWhere());
                state.setExpandedGroups(expandedGroups);
                placeController.goTo(state);
            }
        });

        view.addSilenceAlertObserver(new Observer<List<SilenceAlertRequest>>() {
            @Override
            public void update(List<SilenceAlertRequest> requests) {
                // After the server silences the alerts, refresh is forced so the list shows their
                // new state instead of cached data.
                rpc.silenceAlerts(requests, new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        refresh(true);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        rpcErrorHandler.handleRpcError(throwable);
                    }
                });
            }
        });

        view.addGoToTargetObserver(goToTargetObserver);
    }

    /**
     * Initializes the view, eventBus and starts request for {@link AlertListPresenter}
     *
     */
    @Override
    public void start(AcceptsOneWidget acceptsOneWidget, EventBus eventBus) {
        // The bus is kept because refresh fires DataChangeEvents on it later.
        this.eventBus = eventBus;
        acceptsOneWidget.setWidget(widget);
        super.start();

        // Registers only if no handler is held, so calling start again before onStop does not
        // duplicate handlers.
        if (dataOutOfSyncEventHandler == null) {
            dataOutOfSyncEventHandler =
                    eventBus.addHandler(DataOutOfSyncEvent.TYPE, new DataOutOfSyncEvent.Handler() {
                @Override
                public void onOutOfSync(DataOutOfSyncEvent event) {
                    // Only alert data concerns this tab; other data types are ignored.
                    if (event.getDataType() != DataOutOfSyncEvent.DataType.ALERT) {
                        return;
                    }

                    for (String key : event.getIdentifiers()) {
                        // A key matches only if it names this presenter and the current group; the
                        // first match is enough, hence the break.
                        if (key.contains(CALLER_ID) &&
                                key.contains(currentState.getGroup())) {
                            // Restarting the timer before refreshing keeps the next forced refresh
                            // a full period away.
                            autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
                            refresh(false);
                            break;
                        }
                    }
                }
            });
        }

        if (dataChangedEventHandler == null) {
            dataChangedEventHandler =
                    eventBus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {
                        @Override
                        public void onDataChange(DataChangeEvent event) {
                            // Ignores events this presenter fired itself; without this, each
                            // refresh that fires ALERT_STATE would trigger another forced refresh,
                            // looping.
                            if (event.getCallerId().equals(CALLER_ID)) {
                                return;
                            }

                            if (event.getDataType() == DataChangeEvent.DataType.ALERT_STATE) {
                                refresh(true);
                            }
                        }
                    });
        }

        view.resetScroll();

        // Only start the auto refresh timer if access is granted
        if (currentState == null || !currentState.isAccessGranted(userPrivileges)) {
            return;
        }
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);

        refresh(false);
    }

    @Override
    public void onStop() {
        autoRefreshTimer.cancel();

        // Removing and nulling both handlers lets the next start register fresh ones.
        dataOutOfSyncEventHandler.removeHandler();
        dataOutOfSyncEventHandler = null;

        dataChangedEventHandler.removeHandler();
        dataChangedEventHandler = null;

        super.stop();
    }

    @Override
    public void onNewApplicationState(Place place) {
        currentState = ((AlertListState)place);

        // Without access the timer stops and the view is emptied, so no data stays on screen and
        // no requests are made.
        if (!currentState.isAccessGranted(userPrivileges)) {
            autoRefreshTimer.cancel();
            view.clearAll();
            return;
        }

        // Schedules only when active and not already running, so moving between places does not
        // keep restarting the period.
        if (isActive() && !autoRefreshTimer.isRunning()) {
            autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
        }
        refresh(false);
    }

    @Override
    protected void refresh(final boolean forceRefresh) {
        // Called from timers, events and observers, so it checks activity and access itself.
        if (!isActive() || !currentState.isAccessGranted(userPrivileges)) {
            return;
        }

        view.showLoadingIndicator(true);
        alertDataCache.sendRequest(forceRefresh, CALLER_ID, "", new
                AbstractDataModel.ResponseCallback<List<FiringRule>>() {
                    @Override
                    public void onSuccess(List<FiringRule> alerts) {
                        // The tab may have been left while the request was pending; only the
                        // indicator is cleared then.
                        if (!isActive()) {
                            view.showLoadingIndicator(false);
                            return;
                        }

                        // Clean up state and memory if the data state has changed
                        if (alertDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
                            // Passes the keys now present in the cache, so state entries for
                            // alerts that no longer exist can be dropped.
                            currentState.cleanupStateAndMemory(alertDataCache.getDataMap().keySet(), null);
                        }

                        // Filter alerts and set to view
                        AlertFilter filter = AlertFilter.parseUrlFormat(currentState.getFilter());
                        view.setFilter(filter.toTextFormat());
                        // filterList returns a new list, which Collections.sort below can sort in
                        // place.
                        List<FiringRule> filteredAndSortedAlerts = filterList(
                                alertDataCache.getDataMap().values(), filter);

                        // Sort alerts
                        MultiComparator.Builder<FiringRule> builder = new MultiComparator.Builder<>();
                        if (currentState.getGroup().equals(AlertListState.GROUPBY_SEVERITY)) {
                            // Sort by status
                            builder.add(new Comparator<FiringRule>() {
                                @Override
                                public int compare(FiringRule a, FiringRule b) {
                                    // Orders by the enum's declaration order of each alert's
                                    // status.
                                    return a.determineStatus().ordinal() - b.determineStatus().ordinal();
                                }
                            });
                        }
                        if (currentState.getGroup().equals(AlertListState.GROUPBY_SUBJECT)) {
                            // Sort by subject
                            builder.add(new Comparator<FiringRule>() {
                                @Override
                                public int compare(FiringRule a, FiringRule b) {
                                    // Orders by the enum's declaration order of each alert's
                                    // subject.
                                    return a.determineSubject().ordinal() - b.determineSubject().ordinal();
                                }
                            });
                        }
                        // Sort by current sorting criteria
                        builder.add(getComparator(currentState.getSortCriteria()));

                        // Apply sorting
                        Collections.sort(filteredAndSortedAlerts, builder.build());

                        // Tells other listeners the alert state changed; they see CALLER_ID and
                        // the handler above skips its own event.
                        if (alertDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
                            eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.ALERT_STATE,
                                    CALLER_ID));
                        }

                        // Must run once per response, since it also replaces previousState; a
                        // second call would compare the state with itself.
                        if (needViewReset()) {
                            view.reset();
                            view.resetScroll();
                        }

                        // Expanded groups and entries come from the place, so they survive
                        // refreshes and navigation.
                        view.setData(filteredAndSortedAlerts,
                                currentState.getGroup(),
                                currentState.getExpandedGroupsMap());
                        view.setDetails(currentState.getExpandedEntries());
                        view.showLoadingIndicator(false);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        view.showLoadingIndicator(false);
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onCancelled() {
                        view.showLoadingIndicator(false);
                        Tools.log("cancelled");
                    }
                });
    }

    @Override
    protected boolean needViewReset() {
        boolean viewReset = previousState == null ||
                currentState.differsOnStateParameters(previousState) ||
                alertDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup());

        // Replace previous state by current state
        previousState = currentState;

        return viewReset;
    }

    private Comparator<FiringRule> getComparator(final SortingCriteria sortingCriteria) {
        // Only the time key is supported; any other key throws IllegalStateException.
        if (sortingCriteria.getSortKey().equals(AlertListState.SORTBY_TIME.getSortKey())) {
            return new Comparator<FiringRule>() {
                @Override
                public int compare(FiringRule o1, FiringRule o2) {
                    // The sign flips the order: with timestamps 100 and 200, ascending gives -1
                    // (100 first) and descending gives 1 (200 first).
                    return (sortingCriteria.isAscending() ? 1 : -1) *
                            Long.valueOf(o1.getFiringSinceTimestampInS()).
                                    compareTo(Long.valueOf(o2.getFiringSinceTimestampInS()));
                }
            };
        }
        throw new IllegalStateException("Unknown sort key");
    }

    /**
     * Keeps the alerts the filter accepts, in the collection's iteration order, in a new mutable
     * list.
     */
    private List<FiringRule> filterList(Collection<FiringRule> alerts, AlertFilter filter) {
        List<FiringRule> filteredAlerts = Lists.newArrayList();
        for (FiringRule alert : alerts) {
            if (filter.test(alert)) {
                filteredAlerts.add(alert);
            }
        }
        return filteredAlerts;
    }
}
