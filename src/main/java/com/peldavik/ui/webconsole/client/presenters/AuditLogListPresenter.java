/*
 * Shows the audit log tab as pages of audit events requested through AuditLogDataCache. View
 * actions for filter, sort and navigation write into a copy of the current AuditLogListState and
 * navigate with placeController.goTo. onNewApplicationState turns the filter and navigation stored
 * in the place into an AuditLogRequest and shows the sorted result. A 30 s repeating timer,
 * created in start and cancelled in onStop, forces refreshes. The refresh and filter observers
 * reschedule that timer, so they rely on start having run first.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.base.Strings;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.AuditLogDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.state.AuditLogListState;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogFilter;
import com.peldavik.ui.webconsole.client.ui.auditlog.AuditLogListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.events.AuditDatabaseKey;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditLogRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Presenter for the Audit Log tab
 *
 */
@Singleton
public class AuditLogListPresenter extends AbstractListPresenter {

    private static final String CALLER_ID = AuditLogListPresenter.class.getSimpleName();
    /**
     * Auto-refresh period: 1000 * 30 = 30000 ms.
     */
    private static final int ENTRY_TTL_MS = 1000 * 30;

    private AuditLogListView view;
    private IsWidget widget;
    private AuditLogDataCache auditLogDataCache;
    /**
     * previousState is replaced only in needViewReset and tells the filter observer whether the
     * filter changed.
     */
    private AuditLogListState currentState, previousState;
    private RpcErrorHandler rpcErrorHandler;
    private UserPrivileges userPrivileges;
    private Timer autoRefreshTimer;

    @Inject
    public AuditLogListPresenter(AuditLogListView view,
                                 @AuditLogListView.AuditLogListWidget IsWidget widget,
                                 AuditLogDataCache auditLogDataCache,
                                 XssuiServiceAsync rpcService,
                                 UserPrivileges userPrivileges,
                                 RpcErrorHandler rpcErrorHandler,
                                 PlaceController placeController,
                                 VolumeResolver volumeResolver) {
        this.view = view;
        this.widget = widget;
        this.auditLogDataCache = auditLogDataCache;
        this.userPrivileges = userPrivileges;
        this.rpcErrorHandler = rpcErrorHandler;

        view.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean forceRefresh) {
                refresh(forceRefresh);
                autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
            }
        });

        view.addFilterObserver(new Observer<FilterAction>() {
            @Override
            public void update(FilterAction rawAction) {
                // Restart the refresh timer
                autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
                AuditLogListState state = new AuditLogListState(((AuditLogListState) placeController.getWhere()));
                // Remove white spaces between 'query-key' and 'value'
                // Remove ';' from typed-text.
                AuditLogFilter rawFilter = AuditLogFilter.getFilterFromTypedText(rawAction.getValue()
                                                        .replaceAll(":\\s+", ":")
                                                        .replace(";", ""));

                // A non-empty free keyword rejects the whole query; the message is shown and the
                // place is left unchanged.
                if (!Strings.isNullOrEmpty(rawFilter.getAnyKeyword())) {
                    view.setFilterMessage("Invalid query");
                    return;
                }

                // Rejecting unknown subject types here means the place never holds one, which
                // getParametersFromStateAndGenerateRequest relies on when it calls valueOf.
                if (rawFilter.hasInvalidSubjectType()) {
                    view.setFilterMessage("Invalid subject type");
                    return;
                }

                state.setFilter(AuditLogFilter.parseToUrl(rawFilter));

                // Reset navigation if filter has changed
                if (state.differsOnFilter(previousState)) {
                    Navigator navigator = Navigator.parseFromUrl(state.getNavigation());
                    navigator.setKey("");
                    navigator.setDirection(Navigator.Direction.FIRST);
                    state.setNavigation(Navigator.parseToURL(navigator));
                }

                placeController.goTo(state);
            }
        });

        view.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria sortingCriteria) {
                AuditLogListState state = new AuditLogListState(((AuditLogListState) placeController.getWhere()));
                state.setSortCriteria(sortingCriteria);
                placeController.goTo(state);
            }
        });

        view.addNavigationObserver(new Observer<Navigator>() {
            @Override
            public void update(Navigator navigator) {
                AuditLogListState state = new AuditLogListState(((AuditLogListState) placeController.getWhere()));
                state.setNavigation(Navigator.parseToURL(navigator));
                placeController.goTo(state);
            }
        });
    }

    @Override
    public void onStop() {
        // Only the timer is stopped; start creates a new one on the next activation.
        autoRefreshTimer.cancel();
    }

    /**
     * Initializes the view and starts the auto refresh for {@link AuditLogListPresenter}
     *
     */
    @Override
    public void start(AcceptsOneWidget acceptsOneWidget, EventBus eventBus) {
        acceptsOneWidget.setWidget(widget);
        view.resetScroll();
        autoRefresh();
    }

    @Override
    public void onNewApplicationState(Place place) {
        currentState = (AuditLogListState)place;

        // Without access the view is emptied and no request is sent; the timer keeps running, but
        // refresh checks access too.
        if (!currentState.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }

        // do not reset timer, when moving from one page to another
        requestAuditLogList(getParametersFromStateAndGenerateRequest(), false);
    }

    @Override
    protected void refresh(boolean forceRefresh) {
        // currentState is null until the first place arrives, so timer ticks before that do
        // nothing.
        if (currentState != null && currentState.isAccessGranted(userPrivileges)) {
            requestAuditLogList(getParametersFromStateAndGenerateRequest(), forceRefresh);
        }
    }

    @Override
    protected boolean needViewReset() {
        // True on first display, when a state parameter differs from the last one, or when the
        // cache reports changed data. Also replaces previousState, so it must be called once per
        // response.
        boolean viewReset = previousState == null ||
                currentState.differsOnStateParameters(previousState) ||
                auditLogDataCache.hasDataStateChanged(CALLER_ID, currentState.getGroup());

        // Replace previous state by current state
        previousState = currentState;

        return viewReset;
    }

    private void autoRefresh() {
        // A new Timer is created on every start; onStop cancels the current one.
        autoRefreshTimer = new Timer() {
            @Override
            public void run() {
                refresh(true);
            }
        };

        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
    }

    private void requestAuditLogList(AuditLogRequest request, boolean forceRefresh) {
        // Clears any "Invalid query" message left from a rejected filter before showing new
        // results.
        view.setFilterMessage("");
        view.showLoadingIndicator(true);
        auditLogDataCache.sendRequest(forceRefresh, CALLER_ID, request,
                new AbstractDataModel.ResponseCallback<List<AuditEvent>>() {
                    @Override
                    public void onSuccess(List<AuditEvent> auditEvents) {
                        view.showLoadingIndicator(false);
                        // set filter
                        AuditLogFilter auditLogFilter = AuditLogFilter.getFilterFromUrl(currentState.getFilter());
                        view.setFilter(AuditLogFilter.parseToTypedText(auditLogFilter));

                        // sort events
                        sortResults(currentState.getSortCriteria(), auditEvents);

                        // update the ui
                        if (needViewReset()) {
                            view.reset();
                            view.resetScroll();
                        }

                        // The navigator from the place is passed so the view can show the current
                        // page position.
                        view.setData(auditEvents,
                                Navigator.parseFromUrl(currentState.getNavigation()),
                                auditLogFilter);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onCancelled() {
                        view.showLoadingIndicator(false);
                    }
                });
    }

    /**
     * Get parameters from state
     * to build the request to query audit logs.
     *
     */
    private AuditLogRequest getParametersFromStateAndGenerateRequest() {
        // Builds every request parameter from the place alone, so navigating to the same URL
        // always repeats the same query.
        Navigator navigator = Navigator.parseFromUrl(currentState.getNavigation());
        AuditLogFilter auditLogFilter = AuditLogFilter.getFilterFromUrl(currentState.getFilter());

        // Get parameters from URL state
        AuditEvent.SubjectType subjectType = Strings.isNullOrEmpty(auditLogFilter.getSubjectType()) ?
                null : AuditEvent.SubjectType.valueOf(auditLogFilter.getSubjectType().toUpperCase());
        String subjectId = Strings.isNullOrEmpty(auditLogFilter.getSubjectId()) ? null : auditLogFilter.getSubjectId();
        AuditDatabaseKey startKey = AuditDatabaseKey.parseFromFingerprint(navigator.getKey());
        // The limit depends on the paging direction, as computed by Navigator.
        int logsLimit = navigator.getDirectionDependentLimit();
        // Only PREV and LAST read from the oldest end; FIRST and NEXT read newest first.
        boolean oldestLogFirst = navigator.getDirection() == Navigator.Direction.PREV ||
                            navigator.getDirection() ==  Navigator.Direction.LAST;

        // generate the request
        return generateAuditLogRequest(subjectType, subjectId, startKey, logsLimit, oldestLogFirst);
    }

    /**
     * Generate request for given subject type, subject ID, start key and limit.
     */
    private AuditLogRequest generateAuditLogRequest(@Nullable AuditEvent.SubjectType subjectType,
                                                    @Nullable String subjectId,
                                                    @Nullable AuditDatabaseKey startKey,
                                                    int logsLimit,
                                                    boolean oldestLogFirst) {
        // Limit and order are always set; subject type, subject ID and start key are added only
        // when non-null, so null means no restriction.
        AuditLogRequest.Builder auditLogRequestBuilder = new AuditLogRequest.Builder()
                .logsLimit(logsLimit)
                .oldestLogFirst(oldestLogFirst);
        if (subjectType != null) {
            auditLogRequestBuilder.onlySubjectType(subjectType);
        }
        if (subjectId != null) {
            auditLogRequestBuilder.onlySubjectId(subjectId);
        }
        if (startKey != null) {
            auditLogRequestBuilder.startAtKey(startKey);
        }
        return auditLogRequestBuilder.build();
    }

    /**
     * For the time key, ascending compares o1 to o2 and descending swaps them: timestamps 100 and
     * 200 sort as 100, 200 ascending and as 200, 100 descending.
     */
    private static final void sortResults(final SortingCriteria sortingCriteria, List<AuditEvent> data) {
        Comparator<AuditEvent> comparator = null;
        if (sortingCriteria.getSortKey().equals(AuditLogListState.SORTBY_TIME.getSortKey())) {
            comparator = new Comparator<AuditEvent>() {
                @Override
                public int compare(AuditEvent o1, AuditEvent o2) {
                    if (sortingCriteria.isAscending()) {
                        return Long.valueOf(o1.getTimestampInMs()).compareTo(o2.getTimestampInMs());
                    }
                    return Long.valueOf(o2.getTimestampInMs()).compareTo(o1.getTimestampInMs());
                }
            };
        }
        Collections.sort(data, comparator);
    }
}
