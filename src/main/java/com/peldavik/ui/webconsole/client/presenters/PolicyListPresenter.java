/*
 * Shows policy rules and carries out edits to them. A refresh asks the cache for rules matching
 * the effective policy query, filters them by text, sorts them, then fetches presets and after
 * that device tags before it renders, and lastly asks for audit logs of the expanded entries.
 * Create, update, reorder and delete go to the RPC service and then refresh. Expansion, filter and
 * query changes are instead written into a copy of the current place and navigated to, and they
 * come back through onNewApplicationState. start creates the auto refresh timer and onStop cancels
 * it; holdRefresh, previousState and reorederRequested decide whether a refresh runs and whether
 * the view is reset.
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
import com.peldavik.ui.webconsole.client.data.PolicyDataCache;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.PolicyListState;
import com.peldavik.ui.webconsole.client.ui.policies.EffectivePolicyQuery;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyFilter;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest;
import com.peldavik.ui.webconsole.shared.policies.CreatePolicyRuleRequest;
import com.peldavik.ui.webconsole.shared.policies.DeletePolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.FilePolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.FilterPolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.TenantPolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.UpdatePolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.VolumePolicySubjectForFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PolicyListPresenter extends AbstractListPresenter {
  public interface WidgetMessages extends Messages {
    /**
     * {0} is the rule name; {1} is the English action word passed in by the caller, "created" or
     * "updated".
     */
    @DefaultMessage("Policy rule \"{0}\" was successfully {1}.")
    String updateRule(String name, String action);

    @DefaultMessage("Tenant domain configuration \"{0}\" successfully deleted.")
    @Description("Notification message")
    String deleted(String tenantDomainName);
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final String CALLER_ID = PolicyListPresenter.class.getSimpleName();
  /**
   * 5 * 60 * 1000 = 300000 ms, the repeat interval of the auto refresh timer.
   */
  private static final int ENTRY_TTL_MS = 5 * 60 * 1000;

  private PolicyListView view;
  private PolicyDataCache policyCache;
  private RpcErrorHandler rpcErrorHandler;
  private UserPrivileges userPrivileges;
  private XssuiServiceAsync rpcService;
  private PolicyListState currentState;
  private Timer autoRefreshTimer;
  private NotificationBar notificationBar;
  /**
   * Set from the view; while true, refresh returns at once, so timer ticks and refresh requests
   * are skipped.
   */
  private boolean holdRefresh;
  /**
   * Set after a successful priority change, so the next render resets the view even when
   * needViewReset returns false; it is cleared on a new place or after that reset.
   */
  private boolean reorederRequested;
  /**
   * The state that needViewReset last compared against and recorded.
   */
  private PolicyListState previousState;
  private IsWidget widget;

  @Inject
  public PolicyListPresenter(PolicyListView popup, @PolicyListView.PolicyListWidget IsWidget widget,
      PolicyDataCache policyCache, final PlaceController placeController,
      UserPrivileges privileges, GoToTargetObserver goToTargetObserver,
      RpcErrorHandler rpcErrorHandler, NotificationBar notificationBar,
      XssuiServiceAsync rpcService) {
    this.view = popup;
    this.widget = widget;
    this.policyCache = policyCache;
    this.rpcErrorHandler = rpcErrorHandler;
    this.userPrivileges = privileges;
    this.rpcService = rpcService;
    this.notificationBar = notificationBar;
    view.addHoldRefreshListObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean object) {
        holdRefresh = object;
      }
    });

    // Refreshes, then reschedules the timer so the next automatic refresh is a full interval away.
    // autoRefreshTimer is created in start, so this assumes start has already run.
    view.addRefreshObserver(new Observer<Boolean>() {

      @Override
      public void update(Boolean showLoadingIndicator) {
        refresh(showLoadingIndicator);
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
      }
    });

    view.addUpdatePolicyRule(new Observer<PolicyRule>() {
      @Override
      public void update(PolicyRule object) {
        // A rule with a null or empty uuid is new and gets created; any other rule is updated.
        if (StringUtil.isNullOrEmpty(object.getUuid())) {
          requestPolicyRuleCreate(object);
        } else {
          requestPolicyRuleUpdate(object);
        }
      }
    });

    view.addReorderPolicyRule(new Observer<ChangePolicyRulePriorityRequest>() {
      @Override
      public void update(ChangePolicyRulePriorityRequest request) {
        requestPolicyRulePriorityChange(request);
      }
    });

    view.addDeletePolicyRules(new Observer<List<String>>() {
      @Override
      public void update(List<String> listOfUuids) {
        requestDeletePolicyRules(listOfUuids);
      }
    });

    view.addExpandGroupObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> object) {
        // Copies the current place, which must be a PolicyListState, and changes one parameter.
        // The navigation comes back through onNewApplicationState, which refreshes the list. The
        // observers below work the same way.
        PolicyListState newState = new PolicyListState((PolicyListState) placeController.getWhere());
        newState.setExpandedGroups(object);
        placeController.goTo(newState);
      }
    });

    view.addEffectivePolicyQuery(new Observer<EffectivePolicyQuery>() {
      @Override
      public void update(EffectivePolicyQuery object) {
        PolicyListState newState = new PolicyListState((PolicyListState) placeController.getWhere());
        // The query is stored in its URL form; refresh reads it back with getQueryFromUrl.
        newState.setEffectivePolicyQuery(object.parseToUrl());
        placeController.goTo(newState);
      }
    });

    view.addFilterObserver(new Observer<FilterAction>() {
      @Override
      public void update(FilterAction object) {
        PolicyListState newState = new PolicyListState((PolicyListState) placeController.getWhere());
        PolicyFilter filter =
            PolicyFilter.parseTextFormat(object.getValue());
        newState.setFilter(filter.toUrlFormat());
        placeController.goTo(newState);
      }
    });

    view.addExpandDetailsObserver(new Observer<String>() {
      @Override
      public void update(String uuid) {
        PolicyListState newState = new PolicyListState((PolicyListState) placeController.getWhere());
        Set<String> expandedEntries = newState.getExpandedEntries();
        // Toggles one entry: with {a, b} expanded, a click on b leaves {a}, and a click on c gives
        // {a, b, c}.
        if (expandedEntries.contains(uuid)) {
          expandedEntries.remove(uuid);
        } else {
          expandedEntries.add(uuid);
        }
        newState.setExpandedEntries(new ArrayList<>(expandedEntries));
        placeController.goTo(newState);
      }
    });

    view.addCollapseAllObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> object) {
        PolicyListState newState = new PolicyListState((PolicyListState) placeController.getWhere());
        // Collapses every entry. Expanded groups are replaced only when a list is given; null
        // keeps the current groups.
        newState.setExpandedEntries(new ArrayList<>());
        if (object != null) {
          newState.setExpandedGroups(object);
        }
        placeController.goTo(newState);
      }
    });
    view.addGoToTargetObserver(goToTargetObserver);
  }

  @Override
  public void onStop() {
    autoRefreshTimer.cancel();
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(widget);
    view.resetSelection();
    view.resetScroll();
    // A new timer is made on each start and calls refresh(true) every ENTRY_TTL_MS.
    autoRefreshTimer = new Timer() {
      @Override
      public void run() {
        refresh(true);
      }
    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  @Override
  public void onNewApplicationState(Place place) {
    currentState = (PolicyListState) place;
    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }
    // Cleared so that a reorder flag still pending does not carry over into the new place.
    reorederRequested = false;
    refresh(false);
  }


  protected void refresh(boolean forceResetScroll) {
    // Nothing runs until a place has been received, so a timer tick before any place is ignored.
    if (holdRefresh || currentState == null) {
      return;
    }
    view.showLoadingIndicator(true);
    final EffectivePolicyQuery effectivePolicyQuery =
        EffectivePolicyQuery.getQueryFromUrl(currentState.getEffectivePolicyQuery());
    final FilterPolicyRulesRequest request = generateFilterPolicyRulesRequest(effectivePolicyQuery);
    // forceResetScroll is passed to the cache as the first argument to sendRequest.
    policyCache.sendRequest(forceResetScroll, CALLER_ID,
        request, new AbstractDataModel.ResponseCallback<List<PolicyRule>>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onCancelled() {
            view.showLoadingIndicator(false);
          }

          @Override
          public void onSuccess(List<PolicyRule> ruleList) {
            // When the cache reports changed data for the group, the state drops expanded entries
            // and groups whose keys are no longer in the complete data map.
            if (policyCache.hasDataStateChanged(CALLER_ID, currentState.getGroup())) {
              currentState.cleanupStateAndMemory(policyCache.getCompleteDataMap().keySet(), null);
            }
            view.setEffectivePolicyQuery(effectivePolicyQuery);
            PolicyFilter filter = PolicyFilter.parseUrlFormat(currentState.getFilter());
            view.setFilter(filter.toTextFormat());
            // The text filter is applied here, on top of the subject filter the server already
            // applied.
            final List<PolicyRule> filteredRules = filterResults(filter, ruleList);
            MultiComparator.Builder<PolicyRule> multicompBuilder =
                new MultiComparator.Builder<PolicyRule>();
            // Comparators are added with scope first and ordering number second; MultiComparator
            // combines them into one order.
            multicompBuilder.add(getComparator(new SortingCriteria(
                PolicyListState.SORTBY_SCOPE.getSortKey(),
                PolicyListState.SORTBY_SCOPE.isAscending())));
            multicompBuilder.add(getComparator(new SortingCriteria(
                PolicyListState.SORTBY_ORDERING_NUMBER.getSortKey(),
                PolicyListState.SORTBY_ORDERING_NUMBER.isAscending())));
            Collections.sort(filteredRules, multicompBuilder.build());
            // Presets and then device tags are fetched one after the other, and the view is
            // updated only if both succeed.
            rpcService
                .getPolicyPresets(new AsyncCallback<List<PolicyPreset>>() {
                  @Override
                  public void onSuccess(final List<PolicyPreset> prefixes) {
                    rpcService.getDeviceTags(new AsyncCallback<List<String>>() {
                      @Override
                      public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                      }

                      @Override
                      public void onSuccess(List<String> deviceTags) {
                        // needViewReset also records currentState as previousState, so it must be
                        // called only once per render. A reorder resets the rows but keeps the
                        // scroll position.
                        if (needViewReset()) {
                          view.reset();
                          view.resetScroll();
                        } else if (reorederRequested) {
                          reorederRequested = false;
                          view.reset();
                        }
                        // Also passes the expanded groups and whether the request carried a
                        // subject filter.
                        view.setData(filteredRules, prefixes, deviceTags,
                            currentState.getExpandedGroupsMap(), request.isFilterPolicyRequest());
                        view.setDetails(filteredRules, currentState.getExpandedEntries());
                        // Audit logs are requested only after the rows exist, so setLatestLogs has
                        // rows to fill.
                        requestAndSetLatestLogs();
                        view.showLoadingIndicator(false);
                      }
                    });
                  }

                  @Override
                  public void onFailure(Throwable caught) {
                    rpcErrorHandler.handleRpcError(caught);
                  }
                });
          }
        });
  }

  /**
   * Returns true when there is no previous state, when a state parameter differs or when the cache
   * data changed. For example, the first render after start has previousState null and so resets;
   * a second call with the same state and unchanged data returns false.
   */
  @Override
  protected boolean needViewReset() {
    boolean needsReset =
        previousState == null || currentState.differsOnStateParameters(previousState);
    needsReset = needsReset || policyCache.hasDataStateChanged(CALLER_ID, currentState.getGroup());
    previousState = currentState;
    return needsReset;
  }

  private void requestPolicyRuleCreate(final PolicyRule newRule) {
    // Create, update, reorder and delete all refresh on failure too, so the view always shows the
    // server's data again.
    rpcService.createPolicyRule(new CreatePolicyRuleRequest.Builder().policyRule(newRule).build(),
        new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            refresh(true);
          }

          @Override
          public void onSuccess(Void result) {
            notificationBar.showMessage(MESSAGES.updateRule(newRule.getName(), "created"),
                NotificationBar.MessageType.STATUS);
            refresh(true);
          }
        });
  }

  private void requestPolicyRuleUpdate(final PolicyRule rule) {
    rpcService.updatePolicyRules(new UpdatePolicyRulesRequest.Builder().addPolicyRule(rule).build(),
        new AsyncCallback<Void>() {

          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            refresh(true);
          }

          @Override
          public void onSuccess(Void result) {
            notificationBar.showMessage(MESSAGES.updateRule(rule.getName(), "updated"),
                NotificationBar.MessageType.STATUS);
            refresh(true);
          }
        });
  }

  private void requestPolicyRulePriorityChange(ChangePolicyRulePriorityRequest request) {
    rpcService.changePolicyRulePriority(request, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
        refresh(true);
      }

      @Override
      public void onSuccess(Void result) {
        // Set before refreshing so the render that follows resets the view.
        reorederRequested = true;
        refresh(true);
      }
    });
  }

  private void requestDeletePolicyRules(List<String> ruleUuids) {
    rpcService.deletePolicyRules(
        new DeletePolicyRulesRequest.Builder().addAllPolicyRulleUuids(ruleUuids).build(),
        new AsyncCallback<Void>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            refresh(true);
          }

          @Override
          public void onSuccess(Void result) {
            refresh(true);
          }
        });
  }

  private void requestAndSetLatestLogs() {
    // Sends one request for each expanded rule uuid; with nothing expanded the list sent is empty.
    List<GetLatestEventRequest> reqList = new ArrayList<>();
    for (String ruleUuid : currentState.getExpandedEntries()) {
      reqList.add(new GetLatestEventRequest.Builder().subjectType(AuditEvent.SubjectType.POLICY_RULE)
          .subjectId(ruleUuid).build());
    }
    rpcService.getLatestAuditLog(reqList, new AsyncCallback<List<AuditEvent>>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(List<AuditEvent> events) {
        view.setLatestLogs(events);
      }
    });
  }

  private static FilterPolicyRulesRequest generateFilterPolicyRulesRequest(
      EffectivePolicyQuery query) {
    FilterPolicyRulesRequest.Builder filterRequest = new FilterPolicyRulesRequest.Builder();
    PolicySubjectForFilter.Builder subjectsBuilder = new PolicySubjectForFilter.Builder();
    // Only the non-null query fields are added to the subject.
    if (query.isGlobal() != null) {
      subjectsBuilder.global(query.isGlobal());
    }
    if (query.getTenantId() != null) {
      subjectsBuilder.tenant(
          new TenantPolicySubjectForFilter.Builder().uuid(query.getTenantId())
              .build());
    }
    if (query.getVolumeId() != null) {
      subjectsBuilder.volume(
          new VolumePolicySubjectForFilter.Builder().uuid(query.getVolumeId())
              .build());
    }
    if (query.getFilePath() != null) {
      subjectsBuilder.file(
          new FilePolicySubjectForFilter.Builder().path(query.getFilePath())
              .build());
    }
    PolicySubjectForFilter policySubject = subjectsBuilder.build();
    // A subject with no filter is left off, so a query with every field null gives a request with
    // no subject.
    if (!policySubject.hasNoFilter()) {
      filterRequest.policySubject(policySubject);
    }
    return filterRequest.build();
  }

  /**
   * An unknown sort key throws IllegalStateException. The ordering number comparator honours the
   * ascending flag. The scope comparator ignores that flag and always sorts by ascending ordinal.
   */
  private static Comparator<PolicyRule> getComparator(final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(PolicyListState.SORTBY_ORDERING_NUMBER.getSortKey())) {
      return new Comparator<PolicyRule>() {
        @Override
        public int compare(PolicyRule o1, PolicyRule o2) {
          // Multiplying by -1 reverses the order: a compareTo of 1 becomes -1 when the order is
          // descending.
          int multiplicator = sortingCriteria.isAscending() ? 1 : -1;
          return multiplicator * o1.getOrderingNumber().compareTo(o2.getOrderingNumber());
        }
      };
    } else if (sortingCriteria.getSortKey().equals(PolicyListState.SORTBY_SCOPE.getSortKey())) {
      return new Comparator<PolicyRule>() {
        @Override
        public int compare(PolicyRule o1, PolicyRule o2) {
          return getScopeOrdinal(o1).compareTo(getScopeOrdinal(o2));
        }
      };
    } else {
      throw new IllegalStateException("Unknown sort key");
    }
  }

  /**
   * CLIENT is 0 and sorts first, up to GLOBAL_DEFAULT at 5, which sorts last; any other value
   * reaches the exception.
   */
  private static Integer getScopeOrdinal(PolicyRule rule) {
    switch (rule.getPriorScope()) {
      case CLIENT:
        return 0;
      case FILE:
        return 1;
      case VOLUME:
        return 2;
      case TENANT:
        return 3;
      case GLOBAL:
        return 4;
      case GLOBAL_DEFAULT:
        return 5;
    }
    throw new IllegalStateException("Unknown prior scope: " + rule.getPriorScope());
  }

  /**
   * Keeps the rules that pass filter.test, in their input order, in a new list, so sorting it
   * leaves the cache's list untouched.
   */
  private List<PolicyRule> filterResults(final PolicyFilter filter,
      Collection<PolicyRule> collection) {
    List<PolicyRule> filteredRules = new ArrayList<>();
    for (PolicyRule rule : collection) {
      if (filter.test(rule)) {
        filteredRules.add(rule);
      }
    }
    return filteredRules;

  }
}
