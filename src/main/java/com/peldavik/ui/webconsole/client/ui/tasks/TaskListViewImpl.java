/*
 * Renders the task list, either flat or grouped by owner, status or type, with infinite scrolling,
 * and passes user actions on it to observers such as a presenter. setData records which tasks are
 * selectable in each group and which groups exist, then lets the scroll engine page rows in. The
 * engine's callbacks build group headers and task entries and register them in maps keyed by group
 * id and task id. Later updates such as setDetails, setLatestLogs and setSubTaskSummary reach only
 * entries still in those maps, and they copy their data into taskViewCacheMap so that an entry
 * rendered again after scrolling can restore it. Selection and expansion live in ListSelection and
 * ListExpansion, not in the widgets, so checkboxes and expand buttons are set again from them
 * whenever widgets are built. Subclasses supply the complete task data, the group ids, group
 * membership and group summaries.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import static com.peldavik.ui.shared.utils.Observable.createObservable;
import static com.peldavik.ui.webconsole.client.state.TaskListState.DEFAULT_SORT;
import static com.peldavik.ui.webconsole.client.state.TaskListState.SORTBY_OWNER;
import static com.peldavik.ui.webconsole.client.state.TaskListState.SORTBY_PRIORITY;
import static com.peldavik.ui.webconsole.client.state.TaskListState.SORTBY_STARTTIME;
import static com.peldavik.ui.webconsole.client.state.TaskListState.SORTBY_TYPE;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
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
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedResources;
import com.peldavik.ui.webconsole.client.ui.tasks.TaskViewCacheMap.TaskEntryData;
import com.peldavik.ui.webconsole.client.ui.tasks.group.GroupSummary;
import com.peldavik.ui.webconsole.client.ui.tasks.group.TaskGroupSwitch;
import com.peldavik.ui.webconsole.client.ui.tasks.group.TaskListGroupByOwner;
import com.peldavik.ui.webconsole.client.ui.tasks.group.TaskListGroupByStatus;
import com.peldavik.ui.webconsole.client.ui.tasks.group.TaskListGroupByType;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionEnabler;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationOnTask;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionProcessor;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionProcessor;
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
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskGroupType;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskStatusGroup;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

/** View that renders the task list. */
public abstract class TaskListViewImpl extends GenericListViewImpl implements TaskListView {
    public interface WidgetMessages extends Messages {
        @DefaultMessage("task UUID")
        @Description("Label for taskUUID in title panel")
        String titlePanelLabelTaskUuid();

        @DefaultMessage("State")
        @Description("Label for task state in title panel")
        String titlePanelLabelTaskState();

        @DefaultMessage("Priority")
        @Description("Label for task priority in title panel")
        String titlePanelLabelPriority();

        @DefaultMessage("Owner")
        @Description("Label for task owner in title panel")
        String titlePanelLabelOwner();

        @DefaultMessage("Task type")
        @Description("Label for task type in title panel")
        String titlePanelLabelTaskType();

        /**
         * The header shows this "Status" label on the column that generateListHeader sorts by
         * start time.
         */
        @DefaultMessage("Status")
        @Description("Label for task progress in title panel")
        String titlePanelLabelProgress();

        @DefaultMessage("Start time")
        @Description("Label for task start time in title panel")
        String titlePanelLabelTaskStartTime();

        /**
         * setData adds this as the only list widget when it receives an empty task list.
         */
        @DefaultMessage("No tasks.")
        @Description("Message indicating that the list of tasks is empty.")
        String noTasks();

        @DefaultMessage("Task")
        @Description("Title for menu")
        String task();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * The scroll engine gets this prefix, and the collapse handler adds it in front of a group id
     * to find that group's placements. Both uses must build the same string, or collapsing a group
     * will not remove its rows.
     */
    private static final String TASK_PAGEABLE_PREFIX = "task_pageable:::-";

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        // Runs once when the class loads, so the stylesheet is in the page before any instance
        // renders. The Css interface declares no class names.
        CSS.ensureInjected();
    }

    /**
     * Each observable sends one kind of user event to the observers registered through the
     * matching add*Observer method. Expand details carries a task id, expand group and collapse
     * all carry lists of group ids, and group by carries the switch value as a string.
     */
    private final Observable<String> expandDetailsObservable = createObservable();
    private final Observable<List<String>> expandGroupObservable = createObservable();
    private final Observable<List<String>> collapseAllObservable = createObservable();
    /**
     * This fires from the action processor's observer, and every selection is cleared straight
     * after it.
     */
    private final Observable<ActionOnTasks> actionOnTaskObservable = createObservable();
    private final Observable<CreateTaskRequest> createTaskObservable = createObservable();
    private final Observable<String> requestSnapshotListObservable = createObservable();
    private final Observable<String> groupByObservable = createObservable();
    private final Observable<Target> goToTargetObservable = createObservable();

    /**
     * Per-task view data (root task details, sub-task summary, latest log, latest HM event).
     * Entries rendered again restore it. manageViewCache prunes it and handleViewReset clears it.
     */
    private TaskViewCacheMap taskViewCacheMap;
    // key is groupId
    private Map<String, Group> renderedGroupMap;
    // key is taskId
    private final Map<String, TaskListEntry> renderedTaskListEntryMap;

    // runtime variables
    private Iterable<TaskInfo> rootTasksToRender;
    private final TenantResolver tenantResolver;
    private final VolumeResolver volumeResolver;
    private final ExternalStorageResolver externalStorageResolver;
    private final DeviceRepository deviceRepository;
    /**
     * Holds the selectable task ids for each group and which of them are selected. It is the
     * source that group and entry checkboxes are reset from when rebuilt.
     */
    private final ListSelection taskSelection;
    /**
     * Tracks expanded groups under each grouping name (the TaskGroupType name) and expanded items,
     * plus the group counts passed into setData.
     */
    private final ListExpansion taskExpansion;
    /**
     * The privilege event handler and the task entries and group widgets built here read these
     * privileges.
     */
    private UserPrivileges userPrivileges;

    // widgets
    private InfiniteScrollEngine<TaskInfo> infiniteScrollEngine;
    /**
     * Assigned only in createAllAlertsOptionBox, which generateListHeader calls. setData,
     * setDetails and the privilege handler all use it, so the header must be built before them.
     */
    private OptionsBox allTasksOptionsBox;
    /**
     * The menu handler registered before this field is assigned reads it only when a menu event
     * fires, and the constructor has set it by then.
     */
    private TaskActionProcessor taskActionProcessor;
    private ActionMenu taskMenu;
    /**
     * Its selected group type decides how every task's group id is extracted, whether group
     * headers exist and which complete data map subclasses return.
     */
    private TaskGroupSwitch groupSwitch;

    /**
     * Constructs the view that renders the task list. To be used by child classes.
     *
     * @param bus
     */
    protected TaskListViewImpl(EventBus bus, TenantResolver tenantResolver,
            VolumeResolver volumeResolver, DeviceRepository deviceRepository,
            ExternalStorageResolver externalStorageResolver, UserPrivileges userPrivileges) {
        super(bus);
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;
        this.deviceRepository = deviceRepository;
        this.externalStorageResolver = externalStorageResolver;
        this.userPrivileges = userPrivileges;
        taskSelection = new ListSelection();
        taskExpansion = new ListExpansion();

        // The cache and both render maps are created before the scroll engine. The engine's
        // callbacks fill and clear them.
        taskViewCacheMap = new TaskViewCacheMap();
        renderedTaskListEntryMap = new HashMap<>();
        renderedGroupMap = new HashMap<>();

        // Needs getListContainer() from the superclass, so it can only run after super(bus).
        infiniteScrollEngine = createInfiniteScrollEngine();

        groupSwitch = new TaskGroupSwitch();
        groupSwitch.addStyleName(SharedResources.CSS.groupSwitch());
        groupSwitch.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                // Only publishes the new grouping. The rows are regrouped later, in setData, which
                // receives currentGroupType and sets the switch to it.
                groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
                groupSwitch.setFocus(false);
            }
        });
        super.addToolsWidget(groupSwitch);
        taskMenu = createTaskActionMenu();
        taskMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                // Applies the chosen menu key to every currently selected task id, including tasks
                // not rendered at the moment.
                taskActionProcessor.processAction(event.getValue(), taskSelection.getSelection());
            }
        });
        super.addToolsWidget(taskMenu);

        // Actions from the tools menu, group menus and entry menus all go to this one processor.
        // Its observers below forward the resulting requests to this view's own observables.
        taskActionProcessor = new TaskActionProcessor(userPrivileges, volumeResolver);
        taskActionProcessor.addActionOnTasksObserver(new Observer<ActionOnTasks>() {
            @Override
            public void update(ActionOnTasks actionOnTasks) {
                actionOnTaskObservable.notifyObservers(actionOnTasks);
                // Clearing the selection after an action is emitted updates the model, the group
                // headers, the rendered entries and the header checkbox, so the next action starts
                // from nothing selected.
                setAllSelected(false);
            }
        });
        taskActionProcessor.addCreateTaskObserver(new Observer<CreateTaskRequest>() {
            @Override
            public void update(CreateTaskRequest request) {
                createTaskObservable.notifyObservers(request);
                setAllSelected(false);
            }
        });
        taskActionProcessor.addRequestSnapshotListObserver(new Observer<String>() {
            @Override
            public void update(@Nullable String volumeUUID) {
                // The volume id may be null, and it is forwarded unchanged.
                requestSnapshotListObservable.notifyObservers(volumeUUID);
            }
        });
        taskActionProcessor.addGoToTargetObserver(new Observer<Target>() {
            @Override
            public void update(Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });

        // FULL or LIMITED_ACTIONS shows the task menu and enables the select-all box. READONLY
        // also enables the expand button. A read-only user can therefore expand rows but cannot
        // select or act on them.
        bus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                taskMenu.setVisible(userPrivileges.hasAccessToFeature(UiFeature.TASKS,
                        AccessType.FULL, AccessType.LIMITED_ACTIONS));
                allTasksOptionsBox.enableSelectionBox(userPrivileges.hasAccessToFeature(
                        UiFeature.TASKS, AccessType.FULL, AccessType.LIMITED_ACTIONS));
                allTasksOptionsBox.enableExpandButton(userPrivileges.hasAccessToFeature(
                        UiFeature.TASKS, AccessType.FULL, AccessType.READONLY,
                        AccessType.LIMITED_ACTIONS));
            }
        });
    }

    /**
     * Each add method registers on one observable and returns the registration, which can later
     * remove that observer.
     */
    @Override
    public HandlerRegistration addGroupBy(Observer<String> observer) {
        return groupByObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandTaskObserver(Observer<String> observer) {
        return expandDetailsObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer) {
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer) {
        return collapseAllObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addActionOnTasksObserver(Observer<ActionOnTasks> observer) {
        return actionOnTaskObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> observer) {
        return createTaskObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer) {
        return requestSnapshotListObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public void setData(List<TaskInfo> processedDataToRender, String currentGroupType,
            Map<String, Integer> existingGroupsIdsMapWithCounts, boolean needsSorting) {
        // The switch is set first because every group id extracted below, and the data map lookups
        // at the end, depend on the selected group type.
        groupSwitch.setSelectedValue(currentGroupType);
        rootTasksToRender = processedDataToRender;
        // Only tasks whose status group can be selected go into groupIdMap, but every group goes
        // into allGroupIds. Example: selectable task A in group g1 and non-selectable task B in g2
        // give groupIdMap {g1:{A}} and allGroupIds {g1, g2}, so g2 can still expand but offers
        // nothing to select.
        final Map<String, Set<String>> groupIdMap = new HashMap<>();
        final Set<String> allGroupIds = new HashSet<>();
        for (TaskInfo info : rootTasksToRender) {
            final String groupId = info.extractGroupIdByGroupType(groupSwitch.getSelectedGroupType());
            allGroupIds.add(groupId);
            if (TaskUtils.canBeSelected(info.getTaskStatusGroup())) {
                Set<String> selectableTasksInGroup = groupIdMap.get(groupId);
                if (selectableTasksInGroup == null) {
                    selectableTasksInGroup = new HashSet<>();
                    groupIdMap.put(groupId, selectableTasksInGroup);
                }
                selectableTasksInGroup.add(info.getTaskId());
            }
        }
        // ListSelection and ListExpansion receive read-only views of the freshly built
        // collections.
        taskSelection.setData(Collections.unmodifiableMap(groupIdMap));
        taskExpansion.setData(Collections.unmodifiableSet(allGroupIds),
                existingGroupsIdsMapWithCounts);
        // The header checkbox is recomputed from the new selection data before any row is
        // rendered.
        allTasksOptionsBox.setSelectionBoxValue(taskSelection.getAllState());

        // With no tasks, the list and scroll position are reset and only the empty message is
        // shown. The scroll engine and the processor are not given the empty data.
        if (!processedDataToRender.iterator().hasNext()) {
            // no data: show only the empty-list message
            reset();
            resetScroll();
            super.addListWidget(new Label(MESSAGES.noTasks()));
            return;
        }

        // The scroll engine gets the complete task ids and group ids of the current grouping only
        // when needsSorting is set. render runs in both cases.
        if (needsSorting) {
            infiniteScrollEngine.processOnNewData(processedDataToRender,
                    getCompleteDataMapFromCache(groupSwitch.getSelectedGroupType()).keySet(),
                    getGroupIds(groupSwitch.getSelectedGroupType()));
        }

        infiniteScrollEngine.render(processedDataToRender);

        // The processor gets the complete map, not just the rendered page, so an action can look
        // up every selected id.
        taskActionProcessor.setProcessor(
                getCompleteDataMapFromCache(groupSwitch.getSelectedGroupType()));
    }

    @Override
    public void setDetails(List<TaskInfo> rootTasks, Set<String> allExpandedTaskIdsFromState) {
        // Expansion state is replaced before anything else so that the header expand button and
        // each entry below reflect it.
        taskExpansion.setExpandedItems(allExpandedTaskIdsFromState);
        final TaskGroupType type = groupSwitch.getSelectedGroupType();
        // All three groupings are handled the same way. Any other group type throws.
        switch (type) {
        case OWNER:
        case STATUS:
        case TYPE:
            allTasksOptionsBox.setExpandButtonValue(
                    taskExpansion.isAnyGroupOrItemExpandedExpanded(type.name()));
            // Walks rendered entries only. An entry is expanded when its id is in the set, and a
            // null set collapses all of them. Example: with the set {t1} and rendered t1 and t2,
            // t1 is expanded and gets its root task from rootTasks, while t2 is collapsed and its
            // cached root task cleared, so it shows no stale details if rendered again.
            for (Entry<String, TaskListEntry> entry : renderedTaskListEntryMap.entrySet()) {
                if (allExpandedTaskIdsFromState != null
                        && allExpandedTaskIdsFromState.contains(entry.getKey())) {
                    entry.getValue().setExpanded(true);
                    for (TaskInfo taskInfo : rootTasks) {
                        if (taskInfo.getTaskId().equals(entry.getKey())) {
                            TaskListEntry taskEntry =
                                    renderedTaskListEntryMap.get(taskInfo.getTaskId());
                            if (taskEntry != null) {
                                // Only the root task is passed here. The sub-task summary arrives
                                // separately through setSubTaskSummary.
                                taskEntry.setDetails(taskInfo, null);
                                taskViewCacheMap.putRootTask(entry.getKey(), taskInfo);
                            } else {
                                continue;
                            }
                            break;
                        }
                    }
                } else {
                    entry.getValue().setExpanded(false);
                    taskViewCacheMap.putRootTask(entry.getKey(), null);
                }
            }
            break;
        default:
            throw new IllegalStateException("Unknown task group type: " + type);
        }
    }

    @Override
    public void setLatestHmLog(AuditEvent hmLog) {
        // A null event is ignored. An event for a task that is not rendered is not cached either,
        // so it is lost until a later update.
        if (hmLog == null) {
            return;
        }
        final String taskId = hmLog.getSubjectId();
        final TaskListEntry entry = renderedTaskListEntryMap.get(taskId);
        if (entry != null) {
            entry.setLatestHmLog(hmLog);
            taskViewCacheMap.putHmEvent(taskId, hmLog);
        }
    }

    @Override
    public void setLatestLogs(List<AuditEvent> eventList) {
        // A null list is ignored. Each event is routed by its subject id, and only rendered tasks
        // take and cache it.
        if (eventList == null) {
            return;
        }
        for (AuditEvent event : eventList) {
            final String taskId = event.getSubjectId();
            final TaskListEntry entry = renderedTaskListEntryMap.get(taskId);
            if (entry != null) {
                entry.setLatestLog(event);
                taskViewCacheMap.putEvent(taskId, event);
            }
        }
    }

    @Override
    public void setSubTaskSummary(SubTasksSummary subTasksSummary) {
        // The root task is looked up in the complete data of the current grouping. An unknown root
        // task, or one that is not rendered, drops the summary without caching it.
        final TaskInfo rootTask = getCompleteDataMapFromCache(groupSwitch.getSelectedGroupType())
                .get(subTasksSummary.getRootTaskId());
        if (rootTask == null) {
            return;
        }
        final TaskListEntry entry = renderedTaskListEntryMap.get(rootTask.getTaskId());
        if (entry == null) {
            return;
        }
        entry.setDetails(null, subTasksSummary);
        taskViewCacheMap.putSubTasksSummary(subTasksSummary.getRootTaskId(), subTasksSummary);
    }

    @Override
    public void setSnapshotsForDialog(
            String volumeId, List<VolumeSnapshot> snapshots, boolean is_more) {
        // Hands the snapshot results to the task action processor, which raised the snapshot list
        // requests forwarded in the constructor.
        taskActionProcessor.setSnapshotsForDialog(volumeId, snapshots, is_more);
    }

    @Override
    public void manageScrollEvent() {
        // Uses the list from the last setData call, so the engine can render more rows for the
        // current scroll position. Before the first setData this argument is null.
        infiniteScrollEngine.maybeRenderOnScrollEvent(rootTasksToRender);
    }

    @Override
    public void manageViewCache(boolean clearAll) {
        // A full clear drops all cached details. Otherwise only entries whose ids are no longer in
        // the viewport are removed.
        if (clearAll) {
            taskViewCacheMap.clear();
        } else {
            taskViewCacheMap.removeOutdated(getViewPortIdSet());
        }
    }

    @Override
    public Set<String> getViewPortIdSet() {
        // The list container reports the ids of the widgets in the visible area, and
        // manageViewCache uses them to prune the cache.
        return getListContainer().getViewPortIdSet();
    }

    /**
     * Returns the whole task data for the given group type, not only the paged task list which
     * is rendered. Used for group related logic and the task actions.
     *
     * @param groupType OWNER, TYPE or STATUS
     * @return complete map of TaskInfo currently available
     */
    protected abstract Map<String, TaskInfo> getCompleteDataMapFromCache(TaskGroupType groupType);

    /**
     * Returns all group ids for the selected group type.
     */
    protected abstract Set<String> getGroupIds(TaskGroupType groupType);

    /**
     * Returns all task ids for the requested group id according to the requested group type. If
     * grouping is OWNER, then the group id is the owner id. Serves a group selection.
     *
     * @param groupType OWNER, TYPE or STATUS
     * @param groupId that relates to groupType
     */
    protected abstract Collection<String> getTaskIdsForGroup(TaskGroupType groupType, String groupId);

    /**
     * Returns a GroupSummary for a requested group id and its related group type. If the group
     * type is OWNER, then the group id is the owner id.
     *
     * @param groupType OWNER, TYPE or STATUS
     * @param groupId that relates to groupType
     */
    protected abstract GroupSummary getGroupSummaryById(TaskGroupType groupType, String groupId);

    @Override
    protected ListTabHeader generateListHeader() {
        // Cell widths are fixed pixel values. The first cell holds the select/expand options box,
        // and calling createAllAlertsOptionBox here also assigns allTasksOptionsBox. A sortable
        // column starts active only if its sort matches DEFAULT_SORT. The last cell has no label
        // and no sort.
        return new ListTabHeaderBuilder()
                .addCell("", 91, createAllAlertsOptionBox())
                .addCell(MESSAGES.titlePanelLabelPriority(), 138,
                        new HeaderSortState.Builder()
                                .sortKey(SORTBY_PRIORITY.getSortKey())
                                .isActive(SORTBY_PRIORITY == DEFAULT_SORT)
                                .isAscending(SORTBY_PRIORITY.isAscending())
                                .build())
                .addCell(MESSAGES.titlePanelLabelOwner(), 140,
                        new HeaderSortState.Builder()
                                .sortKey(SORTBY_OWNER.getSortKey())
                                .isActive(SORTBY_OWNER == DEFAULT_SORT)
                                .isAscending(SORTBY_OWNER.isAscending())
                                .build())
                .addCell(MESSAGES.titlePanelLabelTaskType(), 527,
                        new HeaderSortState.Builder()
                                .sortKey(SORTBY_TYPE.getSortKey())
                                .isActive(SORTBY_TYPE == DEFAULT_SORT)
                                .isAscending(SORTBY_TYPE.isAscending())
                                .build())
                .addCell(MESSAGES.titlePanelLabelProgress(), 300,
                        // this header column "Status" shall be sorted by start time
                        new HeaderSortState.Builder()
                                .sortKey(SORTBY_STARTTIME.getSortKey())
                                .isActive(SORTBY_STARTTIME == DEFAULT_SORT)
                                .isAscending(SORTBY_STARTTIME.isAscending())
                                .build())
                .addCell("", 200)
                .createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // Clears every cached detail as well as both render maps, so nothing is restored for rows
        // rendered after a reset.
        taskViewCacheMap.clear();
        renderedGroupMap.clear();
        renderedTaskListEntryMap.clear();
    }

    @Override
    protected void setAllSelected(boolean allSelected) {
        // The model is updated first. Group headers are touched only when grouped, because no
        // headers exist otherwise. Entries not yet rendered pick up the state from taskSelection
        // when createTaskEntry builds them.
        taskSelection.selectAll(allSelected);
        if (groupSwitch.isGrouped()) {
            for (Group group : renderedGroupMap.values()) {
                group.setGroupSelected(CheckboxState.parse(allSelected));
            }
        }
        for (TaskListEntry entry : renderedTaskListEntryMap.values()) {
            entry.setSelected(allSelected);
        }
        allTasksOptionsBox.setSelectionBoxValue(CheckboxState.parse(allSelected));
    }

    @Override
    protected String filterHelpText() {
        // The filter help text comes from the task filter's messages.
        return TaskFilter.MESSAGES.filterHelpText();
    }

    private void setupGroupWidget(final Group group, final TaskGroupType groupType) {
        // A null count leaves the group's expansion unset. A count of 1 expands the group and any
        // other count collapses it. Example: a count of 0 gives false.
        final Integer count =
                taskExpansion.determineNumberOfEntriesToShowInGroup(group.getGroupId());
        group.setGroupExpanded(count == null ? null : count.intValue() == 1);
        // Records the resulting state under the active grouping name, then recomputes the header
        // expand button and this group's checkbox from the models.
        taskExpansion.setExpandedGroup(groupType.name(), group.getGroupId(), group.isGroupExpanded());
        allTasksOptionsBox.setExpandButtonValue(
                taskExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
        group.setGroupSelected(taskSelection.getGroupState(group.getGroupId()));
        // The collapse and expand handler records the state under the active grouping.
        // The entry becomes 1 or 0 for the default and the new state.
        group.addExpandGroupPanelObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean expand) {
                taskExpansion.setExpandedGroup(groupType.name(), group.getGroupId(),
                        expand);
                taskExpansion.updateNonDefaultStateGroupMapEntry(groupType.name(),
                        group.getGroupId(), group.isDefaultGroupExpanded() ? 1 : 0, expand ? 1 : 0);
                // Collapsing removes every placement of the group's pageable widget except the
                // first, which leaves the header. Expanding relies on the render that follows to
                // add the rows.
                if (!expand) {
                    group.setGroupExpanded(expand);
                    getListContainer().removeAllButFirstPlacementByPageableId(
                            TASK_PAGEABLE_PREFIX + group.getGroupId());
                }
                // Re-rendering after the model change lets isToHideItemsOfPageableWidget see the
                // new count, and then observers receive the groups whose state differs from their
                // default.
                infiniteScrollEngine.render(rootTasksToRender);
                expandGroupObservable.notifyObservers(taskExpansion.getNonDefaultStateGroups());
            }
        });
        group.addGroupSelectedObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean selected) {
                final Collection<String> allTaskIdsForGivenGroup =
                        getTaskIdsForGroup(groupSwitch.getSelectedGroupType(), group.getGroupId());
                // If the subclass returns no task ids for the group, the click changes neither the
                // model nor any checkbox.
                if (allTaskIdsForGivenGroup == null) {
                    return;
                }
                // Selecting a group updates the model and then the header checkbox. Only entries
                // that are rendered are updated directly.
                taskSelection.selectGroup(group.getGroupId(), selected);
                allTasksOptionsBox.setSelectionBoxValue(taskSelection.getAllState());
                for (String taskId : allTaskIdsForGivenGroup) {
                    // entries not rendered yet take their selection from taskSelection
                    // when they are rendered
                    final TaskListEntry entry = renderedTaskListEntryMap.get(taskId);
                    if (entry != null) {
                        entry.setSelected(selected);
                    }
                }
            }
        });
        group.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                // The group menu's open state is relayed on holdRefreshListObservable, the same
                // way task entries do it.
                holdRefreshListObservable.notifyObservers(isOpen);
            }
        });
        group.addGroupMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
            @Override
            public void update(IdAndValue<MenuKey> idAndValue) {
                // Group menu actions carry their own id, not the current selection.
                taskActionProcessor.processAction(idAndValue.getValue(), idAndValue.getId());
            }
        });
    }

    private TaskListEntry createTaskEntry(final TaskInfo task) {
        // A new entry is built on every render. Putting it in the map at the end replaces any
        // earlier entry for the same task id.
        final TaskListEntry entry = new TaskListEntry(userPrivileges, tenantResolver, volumeResolver,
                deviceRepository, externalStorageResolver);
        // The checkbox starts from the selection model, so a task selected through its group
        // before being rendered shows as checked.
        entry.setSelected(taskSelection.isItemSelected(task.getTaskId()));
        entry.addTaskSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean idAndBoolean) {
                // The group id is taken from the task under the current grouping. When grouped,
                // the matching header is refreshed so it can show a partial or full selection.
                taskSelection.selectItem(idAndBoolean.getId(), idAndBoolean.getValue());
                final String groupId =
                        task.extractGroupIdByGroupType(groupSwitch.getSelectedGroupType());
                if (groupSwitch.isGrouped()) {
                    final Group group = renderedGroupMap.get(groupId);
                    group.setGroupSelected(taskSelection.getGroupState(groupId));
                }
                allTasksOptionsBox.setSelectionBoxValue(taskSelection.getAllState());
            }
        });
        entry.addTaskExpanded(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean expanded) {
                // Collapsing a row drops its cached detail data. Observers are told about the row
                // in both directions.
                if (!expanded.getValue()) {
                    TaskEntryData taskEntryViewData = taskViewCacheMap.get(expanded.getId());
                    if (taskEntryViewData != null) {
                        taskEntryViewData.removeDetailsViewData();
                    }
                }
                expandDetailsObservable.notifyObservers(expanded.getId());
            }
        });
        entry.addGoToTargetObserver(new Observer<Target>() {
            @Override
            public void update(Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        entry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey menuKey) {
                // An entry menu action applies only to this entry's own task, not to the
                // selection.
                taskActionProcessor.processAction(menuKey, task.getTaskId());
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                holdRefreshListObservable.notifyObservers(isOpen);
            }
        });

        // Registered so that later detail, log and summary updates and selection changes can reach
        // this entry.
        renderedTaskListEntryMap.put(task.getTaskId(), entry);
        return entry;
    }

    private ActionMenu createTaskActionMenu() {
        return new ActionMenu(MESSAGES.task(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                // The menu entries are built again each time they are generated, from the current
                // selection and the complete data. The enabler decides which of cancel, retry and
                // resume are enabled.
                final TaskActionEnabler enabler = TaskActionEnabler.getEnabler(
                        taskSelection.getSelection(),
                        getCompleteDataMapFromCache(groupSwitch.getSelectedGroupType()));

                List<MenuEntry> entries = new ArrayList<>();
                entries.add(new MenuEntry(OperationOnTask.CANCEL,
                        TaskActionProcessor.MESSAGES.cancel() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasCancelSelection()));
                entries.add(new MenuEntry(OperationOnTask.RETRY,
                        TaskActionProcessor.MESSAGES.retry() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasRetrySelection()));
                entries.add(new MenuEntry(OperationOnTask.RESUME,
                        TaskActionProcessor.MESSAGES.resume() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasResumeSelection()));
                if (userPrivileges.hasAccessToFeature(UiFeature.TASKS,
                        AccessType.LIMITED_ACTIONS)
                        && userPrivileges.hasAccessToFeature(UiFeature.FEATURE_COPY_WORKER,
                                AccessType.LIMITED_ACTIONS)
                        && !userPrivileges.hasAccessToFeature(UiFeature.VOLUMES)) {
                    // Only shown for users with limited task actions and the copy worker
                    // feature but no volumes access.
                    entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
                    // Unlike the task actions, copy and move are always enabled and do not depend
                    // on the selection.
                    entries.add(new MenuEntry(VolumeActionKeys.OperationTypeCopyJob.COPY,
                            VolumeActionProcessor.MESSAGES.copyTask()
                            + SharedMessages.MESSAGES.elipsis(),
                            true));
                    entries.add(new MenuEntry(VolumeActionKeys.OperationTypeCopyJob.MOVE,
                            VolumeActionProcessor.MESSAGES.moveTask()
                            + SharedMessages.MESSAGES.elipsis(),
                            true));
                }
                return entries;
            }
        };
    }

    private Widget createAllAlertsOptionBox() {
        // Besides returning the widget, this assigns the shared field that other methods use.
        // COLLAPSE selects the expand button's extension style.
        allTasksOptionsBox = new OptionsBox(Extention.COLLAPSE);
        allTasksOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
        allTasksOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean allSelected) {
                setAllSelected(allSelected);
            }
        });
        allTasksOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean expand) {
                // Only a collapse request is handled, and a request to expand is ignored. Grouped,
                // every group and its items collapse and the collapsed group ids are sent. Flat,
                // only the items collapse and null is sent.
                if (!expand) {
                    final TaskGroupType groupType = groupSwitch.getSelectedGroupType();
                    allTasksOptionsBox.setExpandButtonValue(false);
                    if (groupSwitch.isGrouped()) {
                        final List<String> groups = taskExpansion.collapseGroupWithItems(
                                groupType.name());
                        collapseAllObservable.notifyObservers(groups);
                    } else {
                        taskExpansion.collapseItems();
                        collapseAllObservable.notifyObservers(null);
                    }
                }
            }
        });
        return allTasksOptionsBox;
    }

    private InfiniteScrollEngine<TaskInfo> createInfiniteScrollEngine() {
        return new InfiniteScrollEngine<TaskInfo>(getListContainer(), TASK_PAGEABLE_PREFIX) {
            @Override
            protected void beforeRenderOnScrollPosition() {
                // Rendering for a scroll position rebuilds the widgets, so both maps are emptied.
                // The render callbacks below fill them again.
                renderedGroupMap.clear();
                renderedTaskListEntryMap.clear();
            }

            @Override
            protected String defineGroupId(TaskInfo taskInfo) {
                return taskInfo.extractGroupIdByGroupType(groupSwitch.getSelectedGroupType());
            }

            @Override
            protected String defineItemId(TaskInfo taskInfo) {
                return taskInfo.getTaskId();
            }

            @Override
            protected void onFirstElementRemove(String firstScrollElementId) {
                // When the engine drops an edge element, its entry is unregistered so that later
                // updates stop reaching a removed widget. The same applies to the last element
                // below.
                renderedTaskListEntryMap.remove(firstScrollElementId);
            }

            @Override
            protected void onLastElementRemove(String lastScrollElementId) {
                renderedTaskListEntryMap.remove(lastScrollElementId);
            }

            @Override
            protected boolean hasGroupHeader() {
                // Group headers exist only while a grouping is active.
                return groupSwitch.isGrouped();
            }

            @Override
            protected boolean isToHideItemsOfPageableWidget(String groupId,
                    TaskInfo taskInfoInGroup) {
                // With no recorded count, rows are hidden when the group would not expand by
                // default. Otherwise rows are hidden unless the count is 1. Example: with no
                // count, a group whose task is RUNNING shows its rows.
                final Integer count = taskExpansion.determineNumberOfEntriesToShowInGroup(groupId);
                return count == null ? !isGroupDefaultExpanded(groupId, taskInfoInGroup)
                        : count.intValue() != 1;
            }

            @Override
            protected void afterProcessOnNewData() { }

            @Override
            protected Widget renderAndSetGroupEntry(String groupId,
                    TaskInfo taskInfoInGroup) {
                // Each branch builds the header for the active grouping, registers it, sets the
                // subclass summary and wires it through setupGroupWidget. Any other group type
                // throws.
                final TaskGroupType groupType = groupSwitch.getSelectedGroupType();
                final boolean expand = isGroupDefaultExpanded(groupId, taskInfoInGroup);
                switch (groupType) {
                case OWNER:
                    final TaskListGroupByOwner groupOwner = new TaskListGroupByOwner(groupId,
                            taskInfoInGroup, expand, userPrivileges);
                    renderedGroupMap.put(groupId, groupOwner);
                    groupOwner.setSummary(getGroupSummaryById(groupType, groupId));
                    setupGroupWidget(groupOwner, groupType);
                    return groupOwner;
                case STATUS:
                    final TaskListGroupByStatus groupStatus = new TaskListGroupByStatus(groupId,
                            taskInfoInGroup, expand, userPrivileges);
                    renderedGroupMap.put(groupId, groupStatus);
                    groupStatus.setSummary(getGroupSummaryById(groupType, groupId));
                    setupGroupWidget(groupStatus, groupType);
                    return groupStatus;
                case TYPE:
                    final TaskListGroupByType groupByType = new TaskListGroupByType(groupId,
                            taskInfoInGroup, expand, userPrivileges);
                    renderedGroupMap.put(groupId, groupByType);
                    groupByType.setSummary(getGroupSummaryById(groupType, groupId));
                    setupGroupWidget(groupByType, groupType);
                    return groupByType;
                default:
                    throw new IllegalStateException("Unknown task group type: " + groupType);
                }
            }

            @Override
            protected Widget renderAndSetItemEntry(String itemId, TaskInfo taskInfoItem) {
                // createTaskEntry has already registered the entry. Its data and selection are
                // then set from the item and the model.
                final TaskListEntry entry = createTaskEntry(taskInfoItem);
                entry.setData(taskInfoItem);
                entry.setSelected(taskSelection.isItemSelected(taskInfoItem.getTaskId()));
                final TaskEntryData taskEntryViewData =
                        taskViewCacheMap.get(taskInfoItem.getTaskId());

                // Cached details are restored only when the item is expanded, and the root task is
                // applied even if the cache holds null for it. A task with no cache entry always
                // renders collapsed.
                if (taskEntryViewData != null) {
                    final TaskInfo rootTask = taskEntryViewData.getRootTask();
                    final SubTasksSummary subTasksSummary =
                            taskEntryViewData.getSubTasksSummary();
                    final AuditEvent lastLog = taskEntryViewData.getEvent();
                    final AuditEvent lastAffectingHmEvent = taskEntryViewData.getHmEvent();

                    // restore cached details only for expanded entries
                    final boolean isExpanded =
                            taskExpansion.isItemExpanded(taskInfoItem.getTaskId());
                    entry.setExpanded(isExpanded);
                    if (isExpanded) {
                        entry.setDetails(rootTask, null);
                        if (subTasksSummary != null) {
                            entry.setDetails(null, subTasksSummary);
                        }
                        if (lastLog != null) {
                            entry.setLatestLog(lastLog);
                        }
                        if (lastAffectingHmEvent != null) {
                            entry.setLatestHmLog(lastAffectingHmEvent);
                        }
                    }
                } else {
                    entry.setExpanded(false);
                }
                return entry;
            }
        };
    }

    private boolean isGroupDefaultExpanded(String groupId, TaskInfo taskInfoInGroup) {
        // A filter containing "ID:" expands every group. Otherwise failed and running statuses
        // expand by default, other known statuses collapse, and an unknown status fails fast.
        if (!filterBoxIsEmpty() && filterBoxContains("ID:", false)) {
            return true;
        }
        // The status comes from the task passed in for the group. With owner or type grouping,
        // that one task therefore decides the group's default.
        final TaskStatusGroup util = taskInfoInGroup.getTaskStatusGroup();
        switch (util) {
        case CANCELED:
        case CANCELING:
        case FINISHED:
        case FINISHED_WITH_ERRORS:
        case QUEUED:
        case SCHEDULED:
            return false;
        case FAILED:
        case RUNNING:
        case LONG_RUNNING:
            return true;
        default:
            throw new IllegalStateException("Unknown task status group: " + util);
        }
    }

    /** Resource for css. */
    public interface Resources extends ClientBundle {

        /** css styles. */
        public interface Css extends CssResource {
        }

        /**
         * The path is resolved relative to this class's package.
         */
        @Source("css/TaskListViewImpl.css")
        public Css css();
    }
}
