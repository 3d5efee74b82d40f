/*
 * Presents the rule list and keeps it in step with the current RuleListState. Each view action
 * that changes filter, sort, grouping or expansion copies the place the PlaceController shows,
 * edits it and navigates to it, and onNewApplicationState then stores that place as currentState
 * and refreshes. refresh requests rules from RuleDataCache and then, inside that callback, firing
 * alerts from AlertDataCache; it filters and sorts the rules and pushes everything to the view. A
 * repeating timer created in start forces a refresh every 30 seconds until onStop cancels it. The
 * holdRefresh flag, driven by the view, suppresses refreshes and some state changes while it is
 * true.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.common.collect.Lists;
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
import com.peldavik.ui.webconsole.client.data.AlertDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.RuleDataCache;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.ui.rules.RuleFilter;
import com.peldavik.ui.webconsole.client.ui.rules.RuleListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RuleListPresenter extends AbstractListPresenter {
    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);
    /**
     * Identifies this presenter to both data caches, both in data requests and when asking
     * RuleDataCache for its latest data hash.
     */
    private static final String CALLER_ID = RuleListPresenter.class.getSimpleName();
    /**
     * Period of the auto-refresh timer in milliseconds, so 30000 is 30 seconds; the refresh
     * observer also uses it to restart that period after a manual refresh.
     */
    private static final int ENTRY_TTL_MS = 30000;
    private final RuleListView view;
    private final IsWidget widget;
    private final RuleDataCache ruleDataCache;
    private final RpcErrorHandler rpcErrorHandler;
    private final AlertDataCache alertDataCache;
    private final UserPrivileges userPrivileges;
    /**
     * State seen at the last needViewReset call; it is null until the first completed refresh,
     * which therefore always resets the view.
     */
    private RuleListState previousState;
    private RuleListState currentState;
    /**
     * Rule data hash recorded at the last needViewReset call, 0 before that; it is compared with
     * the cache's current hash to detect changed data.
     */
    private int latestDataHash;
    /**
     * Created in start, so the refresh observer and onStop, which both use it, rely on start
     * having run first.
     */
    private Timer autoRefreshTimer;
    /**
     * True while the view reports its hold state as open; refresh returns early, and the filter,
     * expand and sort observers ignore input, while it is set.
     */
    private boolean holdRefresh;

    @Inject
    public RuleListPresenter(final RuleListView display,
            @RuleListView.RuleListWidget IsWidget widget, GoToTargetObserver goToTargetObserver,
            final RuleDataCache ruleDataCache, AlertDataCache alertDataCache,
            UserPrivileges userPrivileges, final XssuiServiceAsync rpcService,
            final PlaceController placeController,
            final RpcErrorHandler rpcErrorHandler,
            final NotificationBar messagingPanel) {
        this.view = display;
        this.widget = widget;
        this.ruleDataCache = ruleDataCache;
        this.alertDataCache = alertDataCache;
        this.rpcErrorHandler = rpcErrorHandler;
        this.userPrivileges = userPrivileges;

        // The view's value is copied as-is, so a true value stays in effect until the view reports
        // false.
        display.addHoldRefreshListObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                holdRefresh = isOpen;
            }
        });

        display.addFilterObserver(new Observer<FilterAction>() {
            @Override
            public void update(FilterAction newFilter) {
                if (holdRefresh) {
                    return;
                }
                // Builds on a copy of the place the controller currently shows rather than editing
                // it; the cast assumes that place is a RuleListState.
                RuleListState updatedState =
                        new RuleListState((RuleListState) placeController.getWhere());
                // The typed filter text is parsed and re-encoded in URL form for the state, the
                // reverse of refresh, which parses the URL form and puts the text form back into
                // the view.
                updatedState.setFilter(
                        RuleFilter.parseTextFormat(newFilter.getValue()).toUrlFormat());
                placeController.goTo(updatedState);
            }
        });

        display.addExpandObserver(new Observer<String>() {
            @Override
            public void update(String ruleName) {
                if (holdRefresh) {
                    return;
                }
                RuleListState updatedState =
                        new RuleListState((RuleListState) placeController.getWhere());
                // Toggles the rule: an expanded rule is collapsed and a collapsed one is expanded,
                // and the resulting set is written back as a list.
                Set<String> entriesToShowDetail = updatedState.getExpandedEntries();
                if (entriesToShowDetail.contains(ruleName)) {
                    entriesToShowDetail.remove(ruleName);
                } else {
                    entriesToShowDetail.add(ruleName);
                }
                updatedState.setExpandedEntries(new ArrayList<String>(entriesToShowDetail));
                placeController.goTo(updatedState);
            }
        });

        display.addRefreshObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean trigger) {
                // Refreshes with the flag the view passes, then reschedules the timer; GWT's
                // scheduleRepeating cancels the pending schedule, so the next automatic refresh
                // comes a full 30 seconds after this one.
                refresh(trigger);
                autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
            }
        });

        display.addGroupByObserver(new Observer<String>() {
            @Override
            public void update(String groupBy) {
                // Unlike the filter, expand and sort observers, a grouping change is applied even
                // while holdRefresh is set.
                RuleListState updatedState =
                        new RuleListState((RuleListState) placeController.getWhere());
                updatedState.setGroup(groupBy);
                placeController.goTo(updatedState);
            }
        });

        display.addSortByObserver(new Observer<SortingCriteria>() {
            @Override
            public void update(SortingCriteria sortBy) {
                if (holdRefresh) {
                    return;
                }
                RuleListState updatedState =
                        new RuleListState((RuleListState) placeController.getWhere());
                updatedState.setSortCriteria(sortBy);
                placeController.goTo(updatedState);
            }
        });

        display.addUpdateObserver(new Observer<RuleDescriptor>() {
            @Override
            public void update(final RuleDescriptor rule) {
                // Saves the edited rule; on success it shows a status message with the rule
                // identifier and forces a refresh so the list shows the saved values.
                ruleDataCache.configureRule(rule, new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        String notification = MESSAGES.updateSuccessful(rule.getRuleIdentifier());
                        messagingPanel.showMessage(notification, NotificationBar.MessageType.STATUS);
                        refresh(true);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        rpcErrorHandler.handleRpcError(e);
                    }
                });
            }
        });
        display.addSilenceAlertObserver(new Observer<SilenceAlertRequest>() {

            @Override
            public void update(SilenceAlertRequest data) {
                // Wraps the single request in a list for the batch RPC and forces a refresh once
                // the server confirms.
                rpcService.silenceAlerts(Lists.newArrayList(data),
                        new AsyncCallback<Void>() {
                    @Override
                    public void onFailure(Throwable e) {
                        rpcErrorHandler.handleRpcError(e);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        refresh(true);
                    }
                });
            }
        });
        display.addExpandGroupObserver(new Observer<List<String>>() {

            @Override
            public void update(List<String> updatedExpandedGroups) {
                RuleListState updatedState =
                        new RuleListState((RuleListState) placeController.getWhere());
                updatedState.setExpandedGroups(updatedExpandedGroups);
                placeController.goTo(updatedState);
            }
        });

        display.addCollapseAllObserver(new Observer<List<String>>() {

            @Override
            public void update(List<String> updatedExpandedGroups) {
                RuleListState updatedState =
                        new RuleListState((RuleListState) placeController.getWhere());
                // Collapse all always clears the expanded rule entries, but expanded groups are
                // replaced only when the view supplies a list, so null keeps the existing ones.
                updatedState.setExpandedEntries(new ArrayList<String>());
                if (updatedExpandedGroups != null) {
                    updatedState.setExpandedGroups(updatedExpandedGroups);
                }
                placeController.goTo(updatedState);
            }
        });

        display.addGoToTargetObserver(goToTargetObserver);
    }

    @Override
    public void start(AcceptsOneWidget containerWidget, EventBus eventBus) {
        containerWidget.setWidget(widget);
        view.resetScroll();

        // A new timer is created on each start; a tick refreshes with forceCacheRefresh set, but
        // only once a state has been received and access to it is granted.
        autoRefreshTimer = new Timer() {
            @Override
            public void run() {
                if (currentState != null && currentState.isAccessGranted(userPrivileges)) {
                    refresh(true);
                }
            }
        };
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
    }

    @Override
    public void onNewApplicationState(Place place) {
        currentState = (RuleListState) place;
        // Without access the view is emptied and no data is requested; with access, refresh gets
        // false for forceCacheRefresh, unlike the timer and the view actions, which pass true.
        if (!currentState.isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        refresh(false);
    }

    public void onStop() {
        autoRefreshTimer.cancel();
    }

    @Override
    protected void refresh(final boolean forceCacheRefresh) {
        // A tick or action during a hold is skipped, not queued. The two requests are chained, so
        // alerts are requested only after the rules arrive, and either failure goes to
        // rpcErrorHandler.
        if (holdRefresh) {
            return;
        }
        view.showLoadingIndicator(true);
        ruleDataCache.sendRequest(forceCacheRefresh, CALLER_ID, "",
                new AbstractDataModel.ResponseCallback<List<RuleDescriptor>>() {
            @Override
            public void onSuccess(final List<RuleDescriptor> allRules) {
                alertDataCache.sendRequest(forceCacheRefresh, CALLER_ID, "",
                        new AbstractDataModel.ResponseCallback<List<FiringRule>>() {
                    @Override
                    public void onSuccess(List<FiringRule> alertDescriptors) {
                        // This comparison must come before needViewReset, which overwrites
                        // latestDataHash; when the cache's hash for this caller and group has
                        // changed, the state is cleaned up against the keys of the complete rule
                        // map.
                        if (latestDataHash != ruleDataCache.getLatestDataHash(CALLER_ID,
                                currentState.getGroup())) {
                            currentState.cleanupStateAndMemory(
                                    ruleDataCache.getCompleteDataMap().keySet(), null);
                        }
                        // Any throwable from parsing the filter, sorting or updating the view,
                        // including the IllegalStateException getComparator throws for an unknown
                        // sort key, is passed to rpcErrorHandler.
                        try {
                            RuleFilter filter = RuleFilter.parseUrlFormat(currentState.getFilter());
                            view.setFilter(filter.toTextFormat());
                            List<RuleDescriptor> filteredList = filterList(allRules, filter);

                            MultiComparator.Builder<RuleDescriptor> comparatorBuilder =
                                    new MultiComparator.Builder<>();
                            // With subject grouping, rules are first ordered by the declaration
                            // order of their subject; for example, ordinals 0 and 2 give -2, so
                            // the first subject comes first. The chosen sort criteria is added
                            // after this comparator.
                            if (currentState.getGroup().equals(RuleDescriptor.RuleGroupType.SUBJECT.name())) {
                                comparatorBuilder.add(new Comparator<RuleDescriptor>() {
                                    @Override
                                    public int compare(RuleDescriptor o1, RuleDescriptor o2) {
                                        return o1.getRuleSubject().ordinal()
                                                - o2.getRuleSubject().ordinal();
                                    }
                                });
                            }
                            comparatorBuilder.add(getComparator(currentState.getSortCriteria()));
                            Collections.sort(filteredList, comparatorBuilder.build());

                            // needViewReset also records the current state and hash as the new
                            // baseline; it is called once per completed refresh, after the hash
                            // comparison above.
                            if (needViewReset()) {
                                view.reset();
                                view.resetScroll();
                            }
                            view.setData(filteredList, currentState.getGroup(),
                                    currentState.getExpandedGroupsMap());
                            view.setDetails(filteredList, currentState.getExpandedEntries());
                            view.setFiringRules(alertDescriptors);
                            view.showLoadingIndicator(false);
                        } catch (Throwable e) {
                            rpcErrorHandler.handleRpcError(e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        rpcErrorHandler.handleRpcError(e);
                    }

                    @Override
                    public void onCancelled() {}
                });
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }

            @Override
            public void onCancelled() {}
        });
    }

    @Override
    protected boolean needViewReset() {
        int latestHash = ruleDataCache.getLatestDataHash(CALLER_ID, currentState.getGroup());
        boolean needViewReset = (previousState == null ||
                currentState.differsOnFilterOrSort(previousState) ||
                this.latestDataHash != latestHash);
        previousState = currentState;
        this.latestDataHash = latestHash;
        return needViewReset;
    }

    /**
     * Keeps the rules the filter accepts, in their input order, in a new list, so the sort in
     * refresh does not reorder the list received from the cache.
     */
    private List<RuleDescriptor> filterList(List<RuleDescriptor> list, RuleFilter filter) {
        List<RuleDescriptor> orderedList = new ArrayList<>();
        for (RuleDescriptor ruleDescriptor : list) {
            if (filter.test(ruleDescriptor)) {
                orderedList.add(ruleDescriptor);
            }
        }
        return orderedList;
    }

    /**
     * Builds a comparator for one of the three known sort keys; the ascending flag is read on
     * every comparison, and any other key throws IllegalStateException.
     */
    private static Comparator<RuleDescriptor> getComparator(final SortingCriteria sortingCriteria) {
        if (sortingCriteria.getSortKey().equals(RuleListState.SORTBY_ENABLED.getSortKey())) {
            return new Comparator<RuleDescriptor>() {
                @Override
                public int compare(RuleDescriptor rule1, RuleDescriptor rule2) {
                    if (sortingCriteria.isAscending()) {
                        // Boolean order puts false before true, so ascending order lists disabled
                        // rules before enabled ones.
                        return Boolean.valueOf(rule1.isEnabled()).compareTo(rule2.isEnabled());
                    } else {
                        return Boolean.valueOf(rule2.isEnabled()).compareTo(rule1.isEnabled());
                    }
                }
            };
        } else if (sortingCriteria.getSortKey().equals(RuleListState.SORTBY_RULEID.getSortKey())) {
            return new Comparator<RuleDescriptor>() {
                @Override
                public int compare(RuleDescriptor rule1, RuleDescriptor rule2) {
                    if (sortingCriteria.isAscending()) {
                        // The comparison ignores case, so "alpha" and "Alpha" compare equal and
                        // "abc" sorts before "ABD".
                        return rule1.getRuleIdentifier().compareToIgnoreCase(rule2.getRuleIdentifier());
                    } else {
                        return rule2.getRuleIdentifier().compareToIgnoreCase(rule1.getRuleIdentifier());
                    }
                }
            };
        } else if (sortingCriteria.getSortKey().equals(RuleListState.SORTBY_SEVERITY.getSortKey())) {
            return new Comparator<RuleDescriptor>() {
                @Override
                public int compare(RuleDescriptor o1, RuleDescriptor o2) {
                    if (sortingCriteria.isAscending()) {
                        return o1.getSeverity().compareTo(o2.getSeverity());
                    } else {
                        return o2.getSeverity().compareTo(o1.getSeverity());
                    }
                }
            };
        }
        throw new IllegalStateException("Unknown rule sort key");
    }

    /**
     * GWT Messages interface: GWT.create generates the implementation, and {0} in each default
     * message is replaced by the method's argument.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Email has been sent to {0}")
        @Description("Message for succsessfully sent e-mail")
        String emailSent(String sendTo);

        @DefaultMessage("Rule \"{0}\" successfully updated")
        @Description("Message for succsessfully sent e-mail")
        String updateSuccessful(String ruleName);
    }
}
