/*
 * Drives a task list page by turning user actions in the view (grouping, filtering, sorting,
 * expanding, collapsing) into a changed place state sent through the PlaceController.
 * onNewApplicationState receives that state and calls refresh, which asks the shared task cache
 * for data, filters and sorts it, hands it to the view, then fetches details for the expanded
 * tasks. A repeating timer, window scrolling, task actions and data-change events from the event
 * bus also lead to refresh, while the holdRefresh and doNotRefreshOnStateChange flags make it
 * return early. onStop dereferences the timers and handlers that only start creates, so start must
 * run first.
 */
package com.peldavik.ui.webconsole.client.presenters;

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
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.TaskDataCache;
import com.peldavik.ui.webconsole.client.events.DataChangeEvent;
import com.peldavik.ui.webconsole.client.state.TaskListState;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.tasks.TaskFilter;
import com.peldavik.ui.webconsole.client.ui.tasks.TaskListView;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.MultiComparator;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditLogRequest;
import com.peldavik.ui.webconsole.shared.events.GetLatestEventRequest;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Presenter of the task list. Generic functionalities that do not depend on
 * task group.
 */
public abstract class TaskListPresenter<T extends TaskListState> extends AbstractListPresenter {

  enum TaskExpandState {
    AUTO_EXPANDED, MANUALLY_COLLAPSED
 }
  /**
   * Orders snapshots newest first by swapping the arguments, so a snapshot created at 2000 ms
   * sorts before one created at 1000 ms; Long.compareTo avoids the int overflow that subtracting
   * millisecond values could cause.
   */
  private static final Comparator<VolumeSnapshot> SORT_BY_NEWEST_SNAPSHOT =
      new Comparator<VolumeSnapshot>() {
        @Override
        public int compare(VolumeSnapshot v1, VolumeSnapshot v2) {
          return Long.valueOf(v2.getCreatedAtTimestampMillis())
              .compareTo(v1.getCreatedAtTimestampMillis());
        }
      };
  /**
   * Tags this presenter's cache requests and the DataChangeEvents it fires; its own event handler
   * ignores events carrying this id, so firing one does not make it refresh itself again.
   */
  private static final String CALLER_ID = MaintenanceTaskListPresenter.class.getSimpleName();
  /**
   * Period of the auto refresh timer, 30 seconds; a manual refresh reschedules the timer, so the
   * next automatic one comes a full period later.
   */
  private static final int ENTRY_TTL_MS = 30_000;
  /**
   * Delay used to reschedule canceledRequestHandlingTimer when a task list request is cancelled.
   */
  private static final int DELAY_BETWEEN_CANCELED_REQUEST_MS = 20;
  /**
   * Scroll debounce delay: each scroll event reschedules scrollTimer, so view.manageScrollEvent
   * runs once scrolling has paused for 80 ms.
   */
  private static final int SCROLL_DELAY_MS = 80;
  /**
   * Audit log username used to find the newest entry written for health-manager-owned tasks.
   */
  private static final String HEALTH_MANAGER_AUDIT_LOG_USER_NAME = "HealthManager";
  private final TaskListView view;
  private final IsWidget pageWidget;
  private final TaskDataCache taskData;
  private final XssuiServiceAsync rpcService;
  private final RpcErrorHandler rpcErrorHandler;
  private NotificationBar notificationPanel;
  private final UserPrivileges userPrivileges;
  private T currentState;
  @Nullable
  private T previousState;
  private Timer autoRefreshTimer;
  private Timer canceledRequestHandlingTimer;
  private VolumeResolver volumeResolver;
  /**
   * Set when a task action succeeds so the next needViewReset returns true even if no state
   * parameter changed; needViewReset clears it.
   */
  private boolean forceRender;
  /**
   * Mirrors the view's hold request; while true every refresh, including the timer-driven and
   * event-driven ones, returns without fetching.
   */
  private boolean holdRefresh;
  /**
   * Last filtered and sorted list given to view.setData; requestAndSetDetails passes it to the
   * view together with the expanded task ids.
   */
  private List<TaskInfo> tasksToRender;
  private Map<String, TaskExpandState> taskExpandStateByTaskIdMap;
  private HandlerRegistration dataChangedEventHandler;
  private HandlerRegistration scrollHandler;
  private Timer scrollTimer;
  private EventBus eventBus;
  /**
   * While true, onNewApplicationState skips one refresh and refresh itself returns early; it is
   * set before place changes that need no reload and during scrolling, and is cleared by
   * onNewApplicationState or by the scroll timer.
   */
  protected boolean doNotRefreshOnStateChange;

  public TaskListPresenter(TaskListView view, IsWidget widget, TaskDataCache taskData,
      XssuiServiceAsync rpcService, VolumeResolver volumeResolver, GoToTargetObserver goToTargetObserver,
      PlaceController placeController, UserPrivileges userPrivileges,
      NotificationBar notificationPanel, RpcErrorHandler rpcErrorHandler) {
    this.view = view;
    this.pageWidget = widget;
    this.taskData = taskData;
    this.rpcService = rpcService;
    this.rpcErrorHandler = rpcErrorHandler;
    this.userPrivileges = userPrivileges;
    this.volumeResolver = volumeResolver;
    this.notificationPanel = notificationPanel;
    taskExpandStateByTaskIdMap = new HashMap<>();
    // Its run only cancels itself; refresh cancels it on success and schedules it again when a
    // request is cancelled.
    canceledRequestHandlingTimer = new Timer() {
      @Override
      public void run() {
        cancel();
      }
    };

    // register observers
    view.addHoldRefreshListObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean hold) {
        holdRefresh = hold;
      }
    });
    // Each state observer reads the current state, changes one field and navigates; the place
    // change reaches onNewApplicationState, which refreshes unless the suppression flag is set.
    view.addGroupBy(new Observer<String>() {
      @Override
      public void update(String groupName) {
        T state = getCurrentState(placeController);
        state.setGroup(groupName);
        placeController.goTo(state);
      }
    });
    view.addExpandTaskObserver(new Observer<String>() {
      @Override
      public void update(String taskId) {
        T state = getCurrentState(placeController);
        Set<String> expandedEntries = state.getExpandedEntries();
        // Toggles the task: an id already expanded is collapsed, any other id is expanded.
        if (expandedEntries.contains(taskId)) {
          expandedEntries.remove(taskId);
        } else {
          expandedEntries.add(taskId);
        }
        // Set before goTo so the resulting state change skips the full list refresh; only the
        // details for the tasks in the viewport are fetched instead.
        doNotRefreshOnStateChange = true;
        state.setExpandedEntries(new ArrayList<>(expandedEntries));
        placeController.goTo(state);
        requestAndSetDetails(view.getViewPortIdSet(), true);
      }
    });
    view.addExpandGroupObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> groupNames) {
        T state = getCurrentState(placeController);
        state.setExpandedGroups(groupNames);
        doNotRefreshOnStateChange = true;
        placeController.goTo(state);
        requestAndSetDetails(view.getViewPortIdSet(), false);
      }
    });
    view.addCollapseAllObserver(new Observer<List<String>>() {
      @Override
      public void update(List<String> groupNames) {
        T state = getCurrentState(placeController);
        // Clears every expanded task; the expanded groups are replaced only when a list is given,
        // so null keeps the current groups. No flag is set, so the place change triggers a normal
        // refresh.
        state.setExpandedEntries(new ArrayList<>());
        if (groupNames != null) {
          state.setExpandedGroups(groupNames);
        }
        placeController.goTo(state);
      }
    });
    view.addFilterObserver(new Observer<FilterAction>() {
      @Override
      public void update(FilterAction action) {
        T state = getCurrentState(placeController);
        // The view supplies filter text; it is stored in URL form, and refresh reads it back with
        // parseUrlFormat.
        state.setFilter(TaskFilter.parseTextFormat(action.getValue()).toUrlFormat());
        placeController.goTo(state);
      }
    });
    view.addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria sortingCriteria) {
        T state = getCurrentState(placeController);
        state.setSortCriteria(sortingCriteria);
        placeController.goTo(state);
      }
    });
    view.addRefreshObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean forceFetchData) {
        refresh(forceFetchData);
        // Restarting the repeating timer after a manual refresh keeps an automatic refresh from
        // following right after it.
        autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
      }
    });
    view.addActionOnTasksObserver(new Observer<ActionOnTasks>() {
      @Override
      public void update(ActionOnTasks actionOnTasks) {
        processActionOnTasks(actionOnTasks);
      }
    });
    view.addCreateTaskObserver(new Observer<CreateTaskRequest>() {
      @Override
      public void update(CreateTaskRequest request) {
        processCreateTaskRequest(request);
      }
    });
    view.addRequestSnapshotListObserver(new Observer<String>() {
      @Override
      public void update(final String volumeUuid) {
        // Snapshots are fetched on demand per volume; on failure the dialog gets a null list with
        // the error flag set.
        rpcService.getSnapshotList(volumeUuid, new AsyncCallback<List<VolumeSnapshot>>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
            view.setSnapshotsForDialog(volumeUuid, null, true /* hasError */);
          }

          @Override
          public void onSuccess(List<VolumeSnapshot> snapshots) {
            Collections.sort(snapshots, SORT_BY_NEWEST_SNAPSHOT);
            view.setSnapshotsForDialog(volumeUuid, snapshots, false /* hasError */);
          }
        });
      }
    });

    view.addGoToTargetObserver(goToTargetObserver);
  }

  /**
   * Shows the page widget, registers the data-change handler, resets selection and scroll, starts
   * the auto refresh timer and scroll debouncing, then loads the list without forcing a fetch. The
   * null check keeps repeated starts from stacking handlers; onStop clears the field so the next
   * start registers again.
   */
  public void start(final AcceptsOneWidget containerWidget, final EventBus eventBus) {
    this.eventBus = eventBus;
    containerWidget.setWidget(pageWidget);
    super.start();

    if (dataChangedEventHandler == null) {
      dataChangedEventHandler = eventBus.addHandler(DataChangeEvent.TYPE, new DataChangeEvent.Handler() {
        @Override
        public void onDataChange(DataChangeEvent event) {
          // Events fired by this presenter are skipped; only task state changes from elsewhere
          // force a fetch.
          if (event.getCallerId().equals(CALLER_ID)) {
            return;
          }
          if (event.getDataType() == DataChangeEvent.DataType.TASK_STATE) {
            refresh(true);
          }
        }
      });
    }
    view.resetSelection();
    view.resetScroll();
    autoRefresh();
    startScrollHandler();
    refresh(false);
  }

  @Override
  public void onNewApplicationState(Place newState) {
    // Unchecked cast: the place must be of type T. It is stored before the access check, and
    // without access the view is cleared and nothing is requested.
    currentState = (T) newState;
    if (!currentState.isAccessGranted(userPrivileges)) {
      view.clearAll();
      return;
    }
    if (doNotRefreshOnStateChange) {
      // The flag is consumed here, so only the first state change after it was set skips the
      // refresh.
      doNotRefreshOnStateChange = false;
      return;
    }
    refresh(false);
  }

  /**
   * Cancels both timers and removes both handlers, resets the expand map and the view, then forces
   * the view cache handling; nulling dataChangedEventHandler lets a later start register it again.
   */
  public void onStop() {
    autoRefreshTimer.cancel();
    scrollTimer.cancel();
    scrollHandler.removeHandler();
    dataChangedEventHandler.removeHandler();
    dataChangedEventHandler = null;
    taskExpandStateByTaskIdMap.clear();
    view.reset();
    view.manageViewCache(true);
    super.stop();
  }

  protected abstract T getCurrentState(PlaceController placeCtrl);
  protected abstract GetTaskListRequest createTaskListRequest();

  /**
   * Returns early, in this order, when the presenter is inactive, refresh is held, no state has
   * arrived yet or refresh is suppressed; forceRefresh is passed to the cache with this
   * presenter's request.
   */
  @Override
  protected void refresh(final boolean forceRefresh) {
    if (!isActive()) {
      return;
    }
    if (holdRefresh) {
      return;
    }
    if (currentState == null || doNotRefreshOnStateChange) {
      return;
    }
    view.showLoadingIndicator(/* show= */true);
    taskData.sendRequest(forceRefresh, CALLER_ID, createTaskListRequest(),
        new AbstractDataModel.ResponseCallback<List<TaskInfo>>() {
          @Override
          public void onSuccess(List<TaskInfo> taskList) {
            // The presenter may have stopped while the request was pending; then only the loading
            // indicator is hidden.
            if (!isActive()) {
              view.showLoadingIndicator(/* show= */false);
              return;
            }
            canceledRequestHandlingTimer.cancel();
            // When the cache reports changed data for the current group, other listeners are told
            // through the event bus and the state is pruned against the ids still present in the
            // complete data map for that group.
            boolean hasDataStateChanged = taskData.hasDataStateChanged(CALLER_ID, currentState.getGroup());
            if (hasDataStateChanged) {
              eventBus.fireEvent(
                  new DataChangeEvent(DataChangeEvent.DataType.TASK_STATE, CALLER_ID));
              currentState.cleanupStateAndMemory(taskData.getCompleteDataMap(TaskInfo.TaskGroupType.valueOf(currentState.getGroup())).keySet(), null);
            }
            TaskFilter filter = TaskFilter.parseUrlFormat(currentState.getFilter());
            view.setFilter(currentState.getFilter());
            List<TaskInfo> filteredTaskList = filterResults(filter, taskList, volumeResolver);
            Comparator<TaskInfo> taskComparator = getComparator(currentState.getSortCriteria());
            MultiComparator.Builder<TaskInfo> multiComparatorBuilder =
                new MultiComparator.Builder<>();
            // For the STATUS, OWNER and TYPE groups a comparator on that field's enum ordinal is
            // added first and the chosen sort criterion second; any other group name adds only the
            // sort criterion.
            if (currentState.getGroup().equals(TaskInfo.TaskGroupType.STATUS.name())) {
              multiComparatorBuilder.add(new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo entry1, TaskInfo entry2) {
                  return entry1.getTaskStatusGroup().ordinal()
                      - entry2.getTaskStatusGroup().ordinal();
                }
              });
            } else if (currentState.getGroup().equals(TaskInfo.TaskGroupType.OWNER.name())) {
              multiComparatorBuilder.add(new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo entry1, TaskInfo entry2) {
                  return entry1.getOwnerTypeOrDefault().ordinal()
                      - entry2.getOwnerTypeOrDefault().ordinal();
                }
              });
            } else if (currentState.getGroup().equals(TaskInfo.TaskGroupType.TYPE.name())) {
              multiComparatorBuilder.add(new Comparator<TaskInfo>() {
                @Override
                public int compare(TaskInfo entry1, TaskInfo entry2) {
                  return entry1.getTaskType().ordinal() - entry2.getTaskType().ordinal();
                }
              });
            }
            multiComparatorBuilder.add(taskComparator);
            Collections.sort(filteredTaskList,  multiComparatorBuilder.build());
            // needViewReset also records the current state and clears forceRender, so it must be
            // called once per render.
            if (needViewReset()) {
              view.reset();
              view.resetScroll();
            }
            view.manageViewCache(/* force= */false);
            view.setData(filteredTaskList, currentState.getGroup(),
                Tools.convertKeyByNumberTextToMap(currentState.getExpandedGroups()),
                hasDataStateChanged);
            // Stored before requestAndSetDetails, which passes this list to the view.
            tasksToRender = filteredTaskList;
            requestAndSetDetails(view.getViewPortIdSet(), true);
            view.showLoadingIndicator(/* show= */false);
          }

          @Override
          public void onFailure(Throwable t) {
            rpcErrorHandler.handleRpcError(t);
          }

          @Override
          public void onCancelled() {
            canceledRequestHandlingTimer.cancel();
            // Restart the canceled-request handling timer after a short delay
            canceledRequestHandlingTimer.schedule(DELAY_BETWEEN_CANCELED_REQUEST_MS);
          }
        });
  }

  /**
   * Check whether view should be reset especially after current state changes the
   * fields related to filter, group and orderBy.
   *
   * @return true if required to reset the view
   */
  @Override
  protected boolean needViewReset() {
    // Example: if only the expanded entries changed and the cache reports no change,
    // differsOnStateParameters decides; after this call the state is recorded and forceRender
    // cleared, so an immediate second call returns true only if the cache still reports changed
    // data.
    boolean needReset = forceRender || previousState == null
        || currentState.differsOnStateParameters(previousState)
        || taskData.hasDataStateChanged(CALLER_ID, currentState.getGroup());
    previousState = currentState;
    forceRender = false;
    return needReset;
  }

  private void autoRefresh() {
    // A new timer is created on each start; it forces a fetch every 30 seconds until onStop
    // cancels it.
    autoRefreshTimer = new Timer() {
      @Override
      public void run() {
        refresh(/* forceFetchData= */true);
      }
    };
    autoRefreshTimer.scheduleRepeating(ENTRY_TTL_MS);
  }

  private void startScrollHandler() {
    scrollTimer = new Timer() {
      @Override
      public void run() {
        view.manageScrollEvent();
        doNotRefreshOnStateChange = false;
      }
    };
    scrollHandler = Window.addWindowScrollHandler(new Window.ScrollHandler() {
      @Override
      public void onWindowScroll(Window.ScrollEvent scrollEvent) {
        // Set while scrolling so place changes during the scroll skip their refresh; cleared when
        // the debounced timer runs.
        doNotRefreshOnStateChange = true;
        scrollTimer.schedule(SCROLL_DELAY_MS);
      }
    });
  }

  private void requestAndSetDetails(Set<String> viewPortIds, boolean doForceRequest) {
    // Without expanded tasks the view's details are cleared with nulls and no request is sent.
    // Otherwise the latest audit logs go out as one batch, while health-manager logs and subtask
    // summaries each run as a chain of one request at a time over their own copy of the ids.
    Set<String> expandedEntries = new HashSet<>(currentState.getExpandedEntries());
    if (expandedEntries == null || expandedEntries.isEmpty()) {
      view.setDetails(null, null);
      return;
    }
    view.setDetails(tasksToRender, expandedEntries);
    requestAndSetLatestLogs(expandedEntries);
    // copy the set so that removals by the iterators do not affect the expanded entries
    requestAndSetLatestHMLogs(new ArrayList<>(expandedEntries).iterator());
    requestAndSetSubTasksSummaries(new ArrayList<>(expandedEntries).iterator());
  }

  private void requestAndSetSubTasksSummaries(final Iterator<String> requestIterator) {
    // Each callback removes the handled id from its private list and recurses while ids remain, so
    // at most one summary request is in flight; a failure is reported and the chain continues.
    // Example: ids a, b, c are requested as a, then b, then c.
    if(requestIterator.hasNext()) {
          String taskId = requestIterator.next();
          rpcService.getSubTaskSummary(taskId, new AsyncCallback<SubTasksSummary>() {
              @Override
              public void onFailure(Throwable caught) {
                rpcErrorHandler.handleRpcError(caught);
                requestIterator.remove();
                if (requestIterator.hasNext()) {
                  requestAndSetSubTasksSummaries(requestIterator);
                }
              }

              @Override
              public void onSuccess(SubTasksSummary summary) {
                view.setSubTaskSummary(summary);
                requestIterator.remove();
                if (requestIterator.hasNext()) {
                  requestAndSetSubTasksSummaries(requestIterator);
                }
              }
            });
        }
  }

  /**
   * Builds one latest-event request per expanded task id and sends them in a single call, only
   * when the user has full or read-only access to the latest audit log feature.
   */
  private void requestAndSetLatestLogs(Set<String> requestIterator) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LATEST_AUDIT_LOG,
        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
      return;
    }
    List<GetLatestEventRequest> logRequests = new ArrayList<>();
    for(String subjectId : requestIterator) {
        logRequests.add(new GetLatestEventRequest.Builder().subjectType(
            AuditEvent.SubjectType.TASK).subjectId(subjectId).build());
    }
    rpcService.getLatestAuditLog(logRequests,
        new AsyncCallback<List<AuditEvent>>() {
          @Override
          public void onFailure(Throwable caught) {
            rpcErrorHandler.handleRpcError(caught);
          }

          @Override
          public void onSuccess(List<AuditEvent> logs) {
            view.setLatestLogs(logs);
          }
        });
  }

  /**
   * Same access check as the batched logs; ids missing from the complete data map of the current
   * group, or whose owner is not the health manager, are dropped without a request and the chain
   * moves on.
   */
  private void requestAndSetLatestHMLogs(final Iterator<String> requestIterator) {
    if (!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LATEST_AUDIT_LOG,
        UserPrivileges.AccessType.FULL,
        UserPrivileges.AccessType.READONLY)) {
      return;
    }
    if(requestIterator.hasNext()) {
      String taskId = requestIterator.next();
      TaskInfo taskInfo = taskData.getCompleteDataMap(TaskInfo.TaskGroupType.valueOf(currentState.getGroup())).get(taskId);
      if(taskInfo == null || taskInfo.getOwnerTypeOrDefault() != TaskInfo.OwnerType.HEALTH_MANAGER) {
        requestIterator.remove();
        if (requestIterator.hasNext()) {
          requestAndSetLatestHMLogs(requestIterator);
        }
        return;
      }
      // Asks for one audit entry on this task written by the health-manager user, with
      // oldest-first ordering turned off.
      AuditLogRequest logRequest = new AuditLogRequest.Builder()
          .onlySubjectType(AuditEvent.SubjectType.TASK).onlySubjectId(taskId)
          .onlyUsername(HEALTH_MANAGER_AUDIT_LOG_USER_NAME).logsLimit(1)
          .oldestLogFirst(false).build();
      rpcService.getAuditLog(logRequest, new AsyncCallback<List<AuditEvent>>() {
        @Override
        public void onFailure(Throwable caught) {
          rpcErrorHandler.handleRpcError(caught);
          requestIterator.remove();
          if (requestIterator.hasNext()) {
            requestAndSetLatestHMLogs(requestIterator);
          }
        }

        @Override
        public void onSuccess(List<AuditEvent> log) {
          // A null or empty result leaves the view's health-manager log for this task unchanged.
          if (log != null && !log.isEmpty()) {
            view.setLatestHmLog(log.get(0));
          }
          requestIterator.remove();
          if (requestIterator.hasNext()) {
            requestAndSetLatestHMLogs(requestIterator);
          }
        }
      });
    }

  }

  /**
   * On success forceRender makes the following refresh reset the view, and the fetch is forced so
   * the action's result shows at once.
   */
  private void processActionOnTasks(ActionOnTasks actionOnTasks) {
    rpcService.processActionOnTask(actionOnTasks, new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(Void result) {
        forceRender = true;
        refresh(/* forceFetchData= */true);
      }
    });
  }

  private void processCreateTaskRequest(final CreateTaskRequest request) {
    rpcService.createTask(request, new AsyncCallback<String>() {
      @Override
      public void onFailure(Throwable caught) {
        rpcErrorHandler.handleRpcError(caught);
      }

      @Override
      public void onSuccess(String taskId) {
        // After creation the list is refetched, other listeners are told through the event bus,
        // and the notification bar shows the task type name and the new id.
        refresh(/* forceFetchData= */true);
        eventBus.fireEvent(new DataChangeEvent(DataChangeEvent.DataType.TASK_STATE, CALLER_ID));
        notificationPanel.showMessage(
            SharedMessages.MESSAGES.taskSubmitted(
                Tools.convertTaskTypeToName(request.getTaskType()), taskId),
            NotificationBar.MessageType.STATUS); // The TaskSubmitted message is used to display created task ID
      }
    });
  }

  /**
   * Builds the comparator for the sort key; the direction is read on each comparison and
   * descending order swaps the operands. Type compares the enums with compareTo, start time
   * compares the timestamps as Long, and an unknown key throws IllegalStateException.
   */
  private static Comparator<TaskInfo> getComparator(final SortingCriteria sortingCriteria) {
    if (sortingCriteria.getSortKey().equals(TaskListState.SORTBY_TARGET.getSortKey())) {
      return new Comparator<TaskInfo>() {
        @Override
        public int compare(TaskInfo task1, TaskInfo task2) {
          if (sortingCriteria.isAscending()) {
            return task1.getSingleTargetUuidFromRestrictionLists().compareTo(
                task2.getSingleTargetUuidFromRestrictionLists());
          } else {
            return task2.getSingleTargetUuidFromRestrictionLists().compareTo(
                task1.getSingleTargetUuidFromRestrictionLists());
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(TaskListState.SORTBY_PRIORITY.getSortKey())) {
      return new Comparator<TaskInfo>() {
        @Override
        public int compare(TaskInfo task1, TaskInfo task2) {
          if (sortingCriteria.isAscending()) {
            return task1.getTaskPriority().ordinal() - task2.getTaskPriority().ordinal();
          } else {
            return task2.getTaskPriority().ordinal() - task1.getTaskPriority().ordinal();
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(TaskListState.SORTBY_OWNER.getSortKey())) {
      return new Comparator<TaskInfo>() {
        @Override
        public int compare(TaskInfo task1, TaskInfo task2) {
          if (sortingCriteria.isAscending()) {
            return task1.getOwnerTypeOrDefault().ordinal()
                - task2.getOwnerTypeOrDefault().ordinal();
          } else {
            return task2.getOwnerTypeOrDefault().ordinal()
                - task1.getOwnerTypeOrDefault().ordinal();
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(TaskListState.SORTBY_TYPE.getSortKey())) {
      return new Comparator<TaskInfo>() {
        @Override
        public int compare(TaskInfo task1, TaskInfo task2) {
          if (sortingCriteria.isAscending()) {
            return task1.getTaskType().compareTo(task2.getTaskType());
          } else {
            return task2.getTaskType().compareTo(task1.getTaskType());
          }
        }
      };
    } else if (sortingCriteria.getSortKey().equals(TaskListState.SORTBY_STARTTIME.getSortKey())) {
      return new Comparator<TaskInfo>() {
        @Override
        public int compare(TaskInfo task1, TaskInfo task2) {
          if (sortingCriteria.isAscending()) {
            return Long.valueOf(task1.getBeginTimestampMs())
                .compareTo(Long.valueOf(task2.getBeginTimestampMs()));
          } else {
            return Long.valueOf(task2.getBeginTimestampMs())
                .compareTo(Long.valueOf(task1.getBeginTimestampMs()));
          }
        }
      };
    }
    throw new IllegalStateException("Unknown sort key");
  }

  /**
   * Returns a new list of the tasks that pass the filter, in input order, without changing
   * taskList; an empty input gives an empty list.
   */
  private static List<TaskInfo> filterResults(TaskFilter filter,
      List<TaskInfo> taskList, VolumeResolver volumeResolver) {
    List<TaskInfo> filteredTaskList = new ArrayList<>();
    for (TaskInfo task : taskList) {
      if (filter.test(task, volumeResolver)) {
        filteredTaskList.add(task);
      }
    }
    return filteredTaskList;
  }
}
