/*
 * Presenter for the external storage locations list. View events for filter, sort, expand and
 * collapse do not touch the list directly: each copies the current place, changes one setting and
 * hands it to the PlaceController, and refresh later reads those settings from the state field
 * that onNewApplicationState sets. A refresh loads the locations from the data cache, filters and
 * sorts them, asks for accounting usage for the locations that remain, and then asks for the
 * license quota. Save and delete go through RPC or the cache and refresh on success. A repeating
 * timer, started in start(), refreshes the list every 30 seconds.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.ExternalStorageLocationDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.ExternalStorageConfigState;
import com.peldavik.ui.webconsole.client.ui.config.storage.ExternalStorageLocationFilter;
import com.peldavik.ui.webconsole.client.ui.config.storage.ExternalStorageLocationListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExternalStorageConfigPresenter extends AbstractListPresenter {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final String CALLER_ID = ExternalStorageConfigPresenter.class.getSimpleName();
    /**
     * 30 * 1000 = 30000 ms, the repeat interval of the auto-refresh timer, both when it is first
     * scheduled and when it is rescheduled after a manual refresh.
     */
    private static final int ENTRY_TTL_MS = 30 * 1000;

    private IsWidget userWidget;
    private ExternalStorageLocationListView view;
    private UserPrivileges userPrivileges;
    private ExternalStorageLocationDataCache dataCache;
    private XssuiServiceAsync rpcService;
    private RpcErrorHandler rpcErrorHandler;
    /**
     * Null until start() calls autoRefresh(). The refresh observer reschedules it, so start() must
     * run before the view sends a refresh event.
     */
    private Timer autoRefreshTimer;
    /**
     * Set by onNewApplicationState; refresh and its callbacks read filter, sort and expansion from
     * it, so a place must arrive before the first refresh.
     */
    private ExternalStorageConfigState state;
    /**
     * Written only by needViewReset, which compares it with the current state to decide whether
     * the view must be reset.
     */
    private ExternalStorageConfigState previousState;

    @Inject
    public ExternalStorageConfigPresenter(@ExternalStorageLocationListView.ExternalStorageConfigWidget IsWidget userWidget,
                                          ExternalStorageLocationListView view,
                                          UserPrivileges userPrivileges,
                                          ExternalStorageLocationDataCache dataCache,
                                          XssuiServiceAsync rpcService,
                                          NotificationBar notificationBar,
                                          RpcErrorHandler rpcErrorHandler, PlaceController placeController) {
        this.userWidget = userWidget;
        this.view = view;
        this.userPrivileges = userPrivileges;
        this.dataCache = dataCache;
        this.rpcService = rpcService;
        this.rpcErrorHandler = rpcErrorHandler;


        view.addFilterObserver(new Observer<FilterAction>() {

            @Override
            public void update(FilterAction object) {
                ExternalStorageConfigState newState = new ExternalStorageConfigState(
                        (ExternalStorageConfigState) placeController.getWhere());
                // The view gives the filter in text form; it is stored in the place in URL form,
                // and refresh converts it back with parseUrlFormat and toTextFormat.
                newState.setFilter(ExternalStorageLocationFilter.parseTextFormat(object.getValue()).toUrlFormat());
                placeController.goTo(newState);
            }
        });

        view.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria object) {
                ExternalStorageConfigState newState = new ExternalStorageConfigState(
                        (ExternalStorageConfigState) placeController.getWhere());
                newState.setSortCriteria(object);
                placeController.goTo(newState);

            }
        });

        view.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean showNotification) {
                // Rescheduling right after the manual refresh pushes the next automatic refresh a
                // full 30000 ms away, because GWT's scheduleRepeating cancels the pending schedule
                // first.
                refresh(showNotification);

                // restart auto refresh
                autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);

            }
        });

        view.addExpandDetailsObserver(new Observer<String>() {

            @Override
            public void update(String externalStorageLocationName) {
                ExternalStorageConfigState newState = new ExternalStorageConfigState(
                        (ExternalStorageConfigState) placeController.getWhere());
                Set<String> expandedEntries = newState.getExpandedEntries();

                // Toggles one entry. For example, with {a, b} expanded, an event for "a" leaves
                // {b}, and an event for "c" gives {a, b, c}.
                if (expandedEntries.contains(externalStorageLocationName)) {
                    expandedEntries.remove(externalStorageLocationName);
                } else {
                    expandedEntries.add(externalStorageLocationName);
                }
                newState.setExpandedEntries(new ArrayList<>(expandedEntries));
                placeController.goTo(newState);
            }
        });

        view.addCollapseAllObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> value) {
                ExternalStorageConfigState newState = new ExternalStorageConfigState(
                        (ExternalStorageConfigState) placeController.getWhere());
                // Collapse-all always empties the expanded entries. Expanded groups are replaced
                // only when the view passes a list; with null the groups in the current place stay
                // as they were.
                newState.setExpandedEntries(new ArrayList<String>());
                if(value != null) {
                    newState.setExpandedGroups(value);
                }
                placeController.goTo(newState);
            }
        });

        view.addUpdateConfigObserver(new Observer<ExternalStorageLocation>() {
            @Override
            public void update(ExternalStorageLocation value) {
                // The same RPC serves both adding and updating a location. On failure the error
                // goes to the shared handler and no refresh follows; on success a status message
                // is shown and the list reloads with notification.
                rpcService.setExternalStorageLocation(value, new AsyncCallback<Void>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        notificationBar.showMessage(MESSAGES.locationAdded(value.getName()),
                                NotificationBar.MessageType.STATUS);
                        refresh(true);
                    }
                });
            }
        });

        view.addDeleteConfigObserver(new Observer<List<String>>() {
            @Override
            public void update(final List<String> list) {
                // Deletion goes through the data cache instead of the RPC service. The success
                // message embeds list.toString(), so two ids appear as "[a, b]".
                dataCache.deleteConfiguration(list, new AsyncCallback<Void>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        notificationBar.showMessage(MESSAGES.deleted(list.toString()),
                                NotificationBar.MessageType.STATUS);
                        refresh(true);
                    }
                });

            }
        });
    }

    @Override
    public void start(AcceptsOneWidget panel, EventBus eventBus) {
        panel.setWidget(userWidget);

        // Start only mounts the widget and resets selection and scroll; data is loaded by
        // onNewApplicationState. autoRefresh() then replaces any timer left from an earlier start.
        view.resetSelection();
        view.resetScroll();

        // refresh timer
        autoRefresh();
    }


    @Override
    protected void refresh(boolean showNotification) {
        // The indicator is switched off in every outcome of the cache request (success, failure
        // and cancel). A later failure of the accounting call happens after it has already been
        // hidden.
        view.showLoadingIndicator(true);

        dataCache.sendRequest(showNotification, CALLER_ID, "",
                new AbstractDataModel.ResponseCallback<List<ExternalStorageLocation>>() {

                    @Override
                    public void onSuccess(List<ExternalStorageLocation> data) {
                        view.showLoadingIndicator(false);

                        // When the cached data has changed, the state is cleaned against the
                        // current storage ids, so expansion and selection entries for removed
                        // locations are dropped before they are used below.
                        if (dataCache.hasDataStateChanged(CALLER_ID, "")) {
                            state.cleanupStateAndMemory(dataCache.getStorageIds(), null);
                        }

                        final ExternalStorageLocationFilter filter = ExternalStorageLocationFilter
                                .parseUrlFormat(state.getFilter());
                        // Pushing the filter back keeps the view's filter text in line with the
                        // place, including after navigation that did not start from the filter
                        // box.
                        view.setFilter(filter.toTextFormat());

                        // filterList returns a new list, so the in-place sort below does not
                        // reorder the list the cache handed over. The comparator holds a single
                        // criterion; an unknown sort key throws in getComparator, and the view is
                        // then left without new data.
                        List<ExternalStorageLocation> sortedAndFilteredLocationList = filterList(data, filter);
                        final MultiComparator.Builder<ExternalStorageLocation> builder = new MultiComparator.Builder<>();
                        builder.add(getComparator(state.getSortCriteria()));

                        Collections.sort(sortedAndFilteredLocationList, builder.build());
                        // needViewReset also records the current state as previousState, so it
                        // must be called exactly once per refresh.
                        if (needViewReset()) {
                            view.reset();
                            view.resetScroll();
                        }

                        final List<ExternalStorageLocation> finalSortedAndFilteredLocationList = sortedAndFilteredLocationList;
                        List<Entity> entities = new ArrayList<>();
                        // One EXTERNAL_STORAGE entity per location that passed the filter,
                        // identified by its id, so usage is asked for only the rows that will be
                        // shown.
                        for (ExternalStorageLocation location : finalSortedAndFilteredLocationList) {
                            entities.add((new Entity.Builder()).type(Entity.Type.EXTERNAL_STORAGE).identifier(
                                    location.getId()).build());
                        }
                        rpcService.getAccounting(entities, new AsyncCallback<List<EntityUsage>>() {

                            @Override
                            public void onFailure(Throwable caught) {
                                rpcErrorHandler.handleRpcError(caught);
                            }

                            @Override
                            public void onSuccess(List<EntityUsage> usages) {
                                // Data, details and usages are put into the view together only
                                // after the accounting call succeeds; if it fails, the view keeps
                                // its previous contents. The license request is chained here, so
                                // it runs only after a successful accounting reply.
                                view.setData(finalSortedAndFilteredLocationList);
                                view.setDetails(state.getExpandedEntries());
                                view.setUsages(usages);
                                // Also request license usage information, so the view can show the used and allowed number.
                                requestExternalStorageLicenseUsage();
                            }
                        });

                    }

                    @Override
                    public void onFailure(Throwable t) {
                        view.showLoadingIndicator(false);
                        rpcErrorHandler.handleRpcError(t);
                    }

                    @Override
                    public void onCancelled() {
                        view.showLoadingIndicator(false);
                    }
                });
    }


    /**
     * Requests license usage. Needed for display in view.
     */
    private void requestExternalStorageLicenseUsage() {
        // usage over all resources
        QuotaRequest request = new QuotaRequest.Builder()
                .addOnlyEntity(new ConsumingEntity.Builder().entityType(ConsumingEntity.Type.SYSTEM).build())
                .addOnlyResourceType(QuotaResource.Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE).build();
        // The request asks for the system-wide consumer and only the logical disk space resource
        // of external storage.
        rpcService.getQuotas(request, new AsyncCallback<List<Quota>>() {
            @Override
            public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
            }

            @Override
            public void onSuccess(List<Quota> quotaList) {
                // A new quota is assembled for the view, not one of the returned ones, holding
                // just this resource's limit and usage.
                Quota.Builder quotaBuilder = new Quota.Builder().entity(new ConsumingEntity.Builder().identifier("quota usage")
                        .entityType(ConsumingEntity.Type.SYSTEM)
                        .build());

                // Only the first non-null quota that has a limit for this resource is used; its
                // usage is added if present. For example, with [null, q1 without a limit, q2 with
                // one], q2 is taken. If none qualifies, the view gets a quota with no limit.
                for (Quota quota : quotaList) {
                    if (quota == null) {
                        continue;
                    }
                    // limit
                    final QuotaResource limit = quota.getQuota(QuotaResource.Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE);
                    if (limit == null) {
                        continue;
                    }
                    quotaBuilder.addLimit(limit);
                    // current usage
                    final QuotaResource usage = quota.getCurrentUsage(QuotaResource.Type.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE);
                    if (usage != null) {
                        quotaBuilder.addCurrentUsage(usage);
                    }
                    break;
                }
                final Quota licenseUsage = quotaBuilder.build();

                view.setLicense(licenseUsage);
            }
        });
    }

    @Override
    protected boolean needViewReset() {
        // A reset is needed on the first refresh (no previous state), when the state parameters
        // differ from the last refresh, or when the cached data has changed.
        boolean needReset = previousState == null || state.differsOnStateParams(previousState)
                || dataCache.hasDataStateChanged(CALLER_ID, "");
        previousState = state;
        return needReset;
    }

    @Override
    public void onNewApplicationState(Place place) {
        // The state is stored even when access is denied, so a later timer refresh still finds a
        // state to read.
        state = (ExternalStorageConfigState) place;

        // Without access the view is cleared and nothing is loaded; with access the load runs
        // without a notification, unlike timer and save-triggered refreshes.
        if (!state.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }

        refresh(false);
    }

    private void autoRefresh() {
        // Cancelling the old timer keeps repeated start() calls from stacking several timers that
        // all refresh.
        if (autoRefreshTimer != null) {
            autoRefreshTimer.cancel();
        }
        autoRefreshTimer = new Timer() {

            @Override
            public void run() {
                refresh(true);
            }
        };

        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
    }

    /**
     * Filter list with given filter.
     *
     * @param locationList
     * @param filter
     * @return new list
     */
    private List<ExternalStorageLocation> filterList(List<ExternalStorageLocation> locationList,
                                                     ExternalStorageLocationFilter filter) {
        // Keeps the input order and returns a new list; an empty input gives an empty list.
        List<ExternalStorageLocation> result = new ArrayList<>();
        for (ExternalStorageLocation location : locationList) {
            if (filter.test(location)) {
                result.add(location);
            }
        }
        return result;
    }

    /**
     * Creates a comparator for the given sort strategy.
     *
     * @param sortCriteria
     *            sort strategy
     * @return comparator for external storage locations
     */
    private Comparator<ExternalStorageLocation> getComparator(SortingCriteria sortCriteria) {
        final Comparator<ExternalStorageLocation> comparator;
        // The name sort key compares getId() values; descending order swaps the arguments instead
        // of negating the result.
        if (sortCriteria.getSortKey().equals(ExternalStorageConfigState.SORTBY_NAME.getSortKey())) {
            comparator = new Comparator<ExternalStorageLocation>() {

                @Override
                public int compare(ExternalStorageLocation first, ExternalStorageLocation second) {
                    if (sortCriteria.isAscending()) {
                        return first.getId().compareTo(second.getId());
                    }
                    return second.getId().compareTo(first.getId());
                }
            };
        } else if (sortCriteria.getSortKey().equals(ExternalStorageConfigState.SORTBY_TYPE.getSortKey())) {
            comparator = new Comparator<ExternalStorageLocation>() {

                @Override
                public int compare(ExternalStorageLocation first, ExternalStorageLocation second) {
                    // The ordinal comparison is scaled by ±1. For example, ordinals 0 and 2 give
                    // -1 ascending and 1 descending. Keys other than the two known ones throw
                    // IllegalStateException.
                    int asc = sortCriteria.isAscending() ? 1 : -1;
                    return asc * Integer.compare(first.getLocationType().ordinal(),second.getLocationType().ordinal());
                }
            };
        } else {
            throw new IllegalStateException("Unknown sort key");
        }
        return comparator;
    }

    /**
     * Widget inner messages.
     */
    public interface WidgetMessages extends Messages {
        /**
         * In GWT message patterns a doubled single quote prints one quote, and {0} is replaced by
         * the location name.
         */
        @DefaultMessage("External storage location ''{0}'' successfully added/updated")
        @Description("Message for succsessfully updated license key.")
        String locationAdded(String locationName);

        /**
         * Notification for successfully deleted location.
         *
         * @return message
         */
        @DefaultMessage("location(s) \"{0}\" successfully deleted.")
        @Description("Notification message")
        String deleted(String ids);

    }
}
