/*
 * Renders one task as a row in a task list, with an options box for expand, select and a context
 * menu, and an expandable details panel. The row's widgets are created by the three create*
 * overrides. setData then fills them from a TaskInfo, covering the state icon, owner and priority
 * labels, task type, target text, target-type icons, progress bar, time text and summary. User
 * actions leave the row only through the five Observables that callers subscribe to with the add*
 * methods. setDetails, setLatestLog and setLatestHmLog push extra data into the TaskDetails panel
 * once it exists. setData dereferences the entry-row labels without null checks, so createEntryRow
 * must have run before the first setData call.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import static com.peldavik.ui.webconsole.client.ui.tasks.TaskUtils.convertSchedulingReasonToHumanReadable;
import static com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow.decorateAsListEntryLabel;
import static com.peldavik.ui.webconsole.client.utils.Tools.capitalizeFirstLetter;
import static com.peldavik.ui.webconsole.client.utils.Tools.convertTaskTypeToName;
import static com.peldavik.ui.webconsole.client.utils.Tools.evaluateElapsedTime;
import static com.peldavik.ui.webconsole.client.utils.Tools.evaluateTimestampForTimeGone;
import static com.peldavik.ui.webconsole.client.utils.Tools.formatToDateMedium;
import static com.peldavik.ui.webconsole.client.utils.Tools.getSnapshotNameFromSnapshotSubject;
import static com.peldavik.ui.webconsole.client.utils.Tools.getVolumeUuidFromSnapshotSubject;
import static com.peldavik.ui.webconsole.client.utils.Tools.isCollectionNullOrEmpty;
import static com.peldavik.ui.webconsole.client.utils.Tools.isEllipsisActive;
import static com.peldavik.ui.webconsole.client.utils.Tools.replaceUnderscoresBySpace;
import static com.peldavik.ui.webconsole.client.utils.VolumeUtils.getFullyQualifiedVolumeName;
import static com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskState.RUNNING;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionEnabler;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationOnTask;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationTaskContext;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionProcessor;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ProgressBar;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.SubjectList;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.Performance;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The widget fields below are null until the matching create* override runs. The task and taskUuid
 * fields are null until the first setData call.
 */
public class TaskListEntry extends ListEntryContainer {
    /**
     * GWT.create builds the Messages implementation at compile time from the annotations on
     * WidgetMessages, so each method returns its default text with the arguments filled in.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Shown as the target when a task has no usable subjects. The context menu also looks for this
     * text to disable its show-target entry.
     */
    private static final String DASH = "—";

    static {
        // Runs once when the class loads, so the stylesheet is in the page before any row applies
        // its class names.
        CSS.ensureInjected();
    }

    /**
     * Used only for RUNNING tasks in setStateIcon.
     */
    private static final SafeHtml PLAY_ICON = new FontAwesome5.Builder()
            .icon(FontAwesome5.Icon.PLAY_CIRCLE)
            .style(FontAwesome5.Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Used for QUEUED and SCHEDULED tasks, which have not started yet.
     */
    private static final SafeHtml PAUSE_ICON = new FontAwesome5.Builder()
            .icon(FontAwesome5.Icon.PAUSE_CIRCLE)
            .style(FontAwesome5.Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Used for every end state and for CANCELING. Colour alone tells these states apart.
     */
    private static final SafeHtml STOP_ICON = new FontAwesome5.Builder()
            .icon(FontAwesome5.Icon.STOP_CIRCLE)
            .style(FontAwesome5.Style.SOLID)
            .build()
            .toSafeHtml();

    /**
     * Emits the task id and the new checkbox value when the user toggles selection.
     */
    private Observable<IdAndBoolean> taskSelectedObservable = Observable.createObservable();
    /**
     * Emits the task id and the expanded state that results after the toggle.
     */
    private Observable<IdAndBoolean> taskExpandedObservable = Observable.createObservable();
    /**
     * Relays navigation requests raised inside the TaskDetails panel.
     */
    private Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    /**
     * Emits the MenuKey the user picked in the burger menu.
     */
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    /**
     * Emits true when the context menu opens and false when it closes.
     */
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

    /**
     * Set from the task on every setData call. The expand notification and the menu's
     * TaskActionEnabler read it.
     */
    private String taskUuid;

    /**
     * The tenant and volume resolvers turn volume ids into fully qualified names here. They are
     * also passed to TaskDetails.
     */
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver;
    private DeviceRepository deviceRepository;
    private ExternalStorageResolver externalStorageResolver;
    /**
     * A single-row grid with one fixed column per kind of target icon. setTaskTargetTypes rebuilds
     * it on every setData call.
     */
    private FlexTableExtended taskTargetTypeGrid;

    private HTML stateIcon;
    private Label taskTarget;
    private Label taskTypeTag;
    private HTML taskTime;
    private TaskDetails taskDetailsWidget;
    private OptionsBox taskOptionsBox;

    private ProgressBar bar;
    private Label summaryLabel;
    /**
     * The TaskInfo from the latest setData call. The selection observer and the context menu read
     * it when the user acts, not when they are created.
     */
    private TaskInfo task;
    private Label ownerLabel;
    private Label priorityLabel;

    /**
     * Only stores the collaborators. Child widgets are built later by the create* overrides.
     */
    public TaskListEntry(UserPrivileges userPrivileges,
                         TenantResolver tenantResolver,
                         VolumeResolver volumeResolver,
                         DeviceRepository deviceRepository,
                         ExternalStorageResolver externalStorageResolver) {
        super(userPrivileges);
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.deviceRepository = deviceRepository;
        this.externalStorageResolver = externalStorageResolver;
    }

    /**
     * The returned registration removes the observer again. The same holds for each add* method
     * below.
     */
    public HandlerRegistration addTaskSelected(Observer<IdAndBoolean> observer) {
        return taskSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addTaskExpanded(Observer<IdAndBoolean> observer) {
        return taskExpandedObservable.registerObserver(observer);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    /**
     * Keeps the checkbox in step with the row's selection state. taskOptionsBox is used without a
     * null check, so the options box must already exist.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        taskOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Mirrors the expanded state onto the expand button so that programmatic and user changes
        // look the same.
        super.setExpanded(expanded);
        taskOptionsBox.setExpandButtonValue(expanded);
    }

    /**
     * Fills every row widget from the task. Calling it again with fresh data replaces all
     * displayed values, including styles and visibility. This lets one row be refreshed in place.
     */
    public void setData(TaskInfo taskInfo) {
        task = taskInfo;
        taskUuid = taskInfo.getTaskId();

        // The null check skips this part when the options box has not been created yet. The
        // current isSelected and isExpanded values are reapplied so a refreshed row keeps its
        // checkbox and expand state.
        if (taskOptionsBox != null) {
            taskOptionsBox
                    .enableSelectionBox(TaskUtils.canBeSelected(taskInfo.getTaskStatusGroup()) &&
                            hasSelectionAccess());
            taskOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
            taskOptionsBox.enableExpandButton(hasExpandAccess());
            taskOptionsBox.setExpandButtonValue(isExpanded);
        }

        // Tasks owned by the health manager get a fixed, icon-styled label. Named owners get plain
        // text, so the two icon styles are removed in that branch. This undoes the styling when a
        // row switches from a health-manager task to a user task.
        if (taskInfo.getOwnerTypeOrDefault() == TaskInfo.OwnerType.HEALTH_MANAGER) {
            ownerLabel.addStyleName(APPStyle.getCss().labelAsIcon());
            ownerLabel.addStyleName(CSS.icon());
            ownerLabel.setVisible(true);
            ownerLabel.setText(MESSAGES.healthManager());
        } else if (taskInfo.getOwnerName() != null && !taskInfo.getOwnerName().isEmpty()) {
            ownerLabel.removeStyleName(APPStyle.getCss().labelAsIcon());
            ownerLabel.removeStyleName(CSS.icon());
            ownerLabel.setVisible(true);
            ownerLabel.setText(taskInfo.getOwnerName());
        } else {
            // The label is hidden and emptied when the task has no owner name, so stale text from
            // an earlier task cannot remain.
            ownerLabel.setVisible(false);
            ownerLabel.setText("");
        }

        setStateIcon(taskInfo);
        taskTypeTag.setText(convertTaskTypeToName(taskInfo.getTaskType()));

        // Priority is shown only for running, scheduled, queued and finished tasks. The enum name
        // is lower-cased and its underscores become spaces, so a constant named ABC_DEF is shown
        // as "abc def".
        if (taskInfo.getTaskPriority() != null
                && (taskInfo.getTaskState() == TaskInfo.TaskState.RUNNING
                || taskInfo.getTaskState() == TaskInfo.TaskState.SCHEDULED
                || taskInfo.getTaskState() == TaskInfo.TaskState.QUEUED
                || taskInfo.getTaskState() == TaskInfo.TaskState.FINISHED)) {
            priorityLabel.setVisible(true);
            priorityLabel.setText(replaceUnderscoresBySpace(taskInfo.getTaskPriority().name().toLowerCase()));
        } else {
            priorityLabel.setVisible(false);
            priorityLabel.setText("");
        }
        // The bar is given the success and failure fractions on every call. The third argument and
        // the visibility are true only while the task is RUNNING, so the bar is hidden in every
        // other state.
        bar.setProgress(taskInfo.getProgress().getSuccessFraction(), taskInfo.getProgress().getFailureFraction(),
                                            taskInfo.getTaskState() == RUNNING);
        bar.setVisible(taskInfo.getTaskState() == RUNNING);
        // This runs before the time and summary updates. An unknown task or subject type throws
        // inside it, and setData then stops with the time and summary still showing the previous
        // task's values.
        setTaskTarget(taskInfo);

        // Finished states show a status word, the time elapsed since the end timestamp and the
        // medium-format end date, all through completedTimeInfo. A running task shows the time
        // elapsed since its begin timestamp. States that have not ended or started hide the time
        // cell.
        switch (taskInfo.getTaskState()) {
            case CANCELED:
                taskTime.setVisible(true);
                taskTime.setHTML(MESSAGES.completedTimeInfo("Cancelled", evaluateTimestampForTimeGone(taskInfo.getEndTimestampMs()),
                        formatToDateMedium(taskInfo.getEndTimestampMs())));
                break;
            case FAILED:
                taskTime.setVisible(true);
                taskTime.setHTML(MESSAGES.completedTimeInfo("Failed", evaluateTimestampForTimeGone(taskInfo.getEndTimestampMs()),
                        formatToDateMedium(taskInfo.getEndTimestampMs())));
                break;
            case FINISHED:
                taskTime.setVisible(true);
                taskTime.setHTML(MESSAGES.completedTimeInfo("Completed", evaluateTimestampForTimeGone(taskInfo.getEndTimestampMs()),
                        formatToDateMedium(taskInfo.getEndTimestampMs())));
                break;
            case RUNNING:
                taskTime.setVisible(true);
                taskTime.setHTML("Running for " + evaluateElapsedTime(taskInfo.getBeginTimestampMs()));
                break;
            case CANCELING:
            case QUEUED:
            case SCHEDULED:
                taskTime.setHTML("");
                taskTime.setVisible(false);
                break;
        }

        // The summary joins up to three parts with single spaces, in this order: the error
        // message, the first scheduling reason and the progress summary. Each part has its first
        // letter capitalised, and parts that are null or empty are left out.
        List<String> sumPartList = new ArrayList<>();
        if (!Strings.isNullOrEmpty(taskInfo.getErrorMessage())) {
            sumPartList.add(capitalizeFirstLetter(taskInfo.getErrorMessage()));
        }
        // Only the first scheduling reason is shown, even when the list has more.
        List<TaskInfo.SchedulingReason> schedulingReasons = taskInfo.getSchedulingReasons();
        if (schedulingReasons != null && !schedulingReasons.isEmpty()) {
            String humReadableReason = capitalizeFirstLetter(
                    convertSchedulingReasonToHumanReadable(schedulingReasons.get(0)));
            // A period is added unless the reason already ends with one, and a trailing space
            // follows in both cases. For example, "waiting for resources" becomes "Waiting for
            // resources. ".
            sumPartList.add(capitalizeFirstLetter(
                    humReadableReason.concat(humReadableReason.endsWith(".")
                            ? " "
                            : ". ")));
        }
        if (!Strings.isNullOrEmpty(taskInfo.getProgress().getHumanReadableSummary())) {
            sumPartList.add(capitalizeFirstLetter(taskInfo.getProgress().getHumanReadableSummary().trim()));
        }
        String finalSummary = Joiner.on(" ").join(sumPartList);
        // The same text goes into the title so the full summary is shown on hover when the label
        // is cut off.
        summaryLabel.setText(finalSummary);
        summaryLabel.setTitle(finalSummary);
    }

    /**
     * Ignored while the row is collapsed or before the details panel exists. A root task takes
     * precedence over a subtask summary, and when both are null nothing changes.
     */
    public void setDetails(@Nullable TaskInfo task, @Nullable SubTasksSummary subTasksSummary) {
        if (isExpanded && taskDetailsWidget != null) {
            if (task != null) {
                taskDetailsWidget.setRootTaskData(task);
            } else if  (subTasksSummary != null) {
                taskDetailsWidget.setSubTasksSummary(subTasksSummary);
            }
        }
    }

    /**
     * Unlike setDetails, this forwards the log whether or not the row is expanded, as long as the
     * details panel exists.
     */
    public void setLatestLog(AuditEvent latestLog) {
        if (taskDetailsWidget != null) {
            taskDetailsWidget.setLatestLog(latestLog);
        }
    }

    /**
     * Forwards the latest health-manager log to the details panel on the same terms as
     * setLatestLog.
     */
    public void setLatestHmLog(AuditEvent latestHmLog) {
        if (taskDetailsWidget != null) {
            taskDetailsWidget.setLatestHmLog(latestHmLog);
        }
    }

    /**
     * Stores the box in taskOptionsBox for later state syncing. Each control is wired only when
     * the user has the matching privilege, so without access the control gets no observer.
     */
    @Override
    protected Widget createOptionsBox() {
        taskOptionsBox = new OptionsBox();
        taskOptionsBox.addStyleName(CSS.optionsBox());

        if (hasExpandAccess()) {
            // The value passed in is ignored and the current expanded state is flipped. Because of
            // this, a panel click that fires the expand button also toggles the row, and listeners
            // receive the state after the flip.
            taskOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    setExpanded(!isExpanded);
                    taskExpandedObservable.notifyObservers(new IdAndBoolean(taskUuid, isExpanded));
                }
            });
        }

        // Uses the checkbox value directly. The id is read from task, so setData must have run
        // before the user can tick the box.
        if (hasSelectionAccess()) {
            taskOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    setSelected(value);
                    taskSelectedObservable.notifyObservers(new IdAndBoolean(task.getTaskId(), value));
                }
            });
        }

        // The burger menu is attached only for users with FULL or LIMITED_ACTIONS access to tasks.
        // Its picks and its open and close events are forwarded unchanged to the row's own
        // observables.
        if (hasMenuAccess()) {
            BurgerContextMenu contextMenu = createContextMenu();
            contextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
            contextMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    menuActionObservable.notifyObservers(event.getValue());
                }
            });
            contextMenu.addOpenHandler(new OpenHandler<Menu>() {
                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            contextMenu.addCloseHandler(new CloseHandler<Menu>() {
                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            taskOptionsBox.setActionWidget(contextMenu);
        }
        return taskOptionsBox;
    }

    /**
     * Lays out the row's widgets through an EntryRow.Builder and keeps references to each label
     * for setData to update.
     */
    @Override
    protected Widget createEntryRow() {
        final EntryRow.Builder builder = new EntryRow.Builder();

        // Clicking anywhere on the row panel simulates a click on the expand button, so expansion
        // takes the same observer path as the button itself.
        addPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                taskOptionsBox.fireClickExpandButton();
            }
        });

        stateIcon = new HTML();
        builder.addLabel(stateIcon, 32, 0, 0);
        // The state icon is a font glyph, so its size comes from the font size and its colour from
        // the colour that setStateIcon sets.
        stateIcon.getElement().getStyle().setFontSize(16.0, Style.Unit.PX);

        priorityLabel = new Label();
        priorityLabel.addStyleName(APPStyle.getCss().labelAsIcon());
        // Both icon styles are present from the start. setData removes them from ownerLabel for
        // named owners and adds them back for health-manager tasks.
        priorityLabel.addStyleName(CSS.icon());
        builder.addLabel(priorityLabel, 64, 0, 16);

        ownerLabel = new Label();
        ownerLabel.addStyleName(APPStyle.getCss().labelAsIcon());
        ownerLabel.addStyleName(CSS.icon());
        builder.addLabel(ownerLabel, 108, 16, 16);

        taskTypeTag = new Label();
        builder.addLabel(taskTypeTag, 170, 16, 0);

        taskTargetTypeGrid = new FlexTableExtended();
        taskTargetTypeGrid.addStyleName(CSS.icon());
        builder.addWidget(taskTargetTypeGrid, 54, 4, 0);

        taskTarget = new Label();
        builder.addLabel(taskTarget, 251, 16, 16);

        // Progress bar, time and summary share this panel, each with a 16px right margin, so
        // hiding the bar for tasks that are not running closes its gap.
        HorizontalPanel additionInfoTaskPanel = new HorizontalPanel();
        builder.addWidget(additionInfoTaskPanel, null, 16, 16);

        bar = new ProgressBar(82.0, 17.0, true);
        bar.addStyleName(CSS.taskRowProgressBar());
        bar.addStyleName(APPStyle.getCss().label14_17_M_g());
        bar.getElement().getStyle().setMarginRight(16.0, Style.Unit.PX);
        additionInfoTaskPanel.add(bar);

        taskTime = new HTML();
        decorateAsListEntryLabel(taskTime);
        taskTime.getElement().getStyle().setMarginRight(16.0, Style.Unit.PX);
        additionInfoTaskPanel.add(taskTime);

        summaryLabel = new Label();
        decorateAsListEntryLabel(summaryLabel);
        summaryLabel.getElement().getStyle().setMarginRight(16.0, Style.Unit.PX);
        additionInfoTaskPanel.add(summaryLabel);
        return builder.build();
    }

    /**
     * Wraps TaskDetails in a DetailsContainer. The go-to-target observer relays TaskDetails
     * navigation requests out through this row's goToTargetObservable.
     */
    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer detailsWidget = new DetailsContainer();

        taskDetailsWidget = new TaskDetails(tenantResolver, volumeResolver, externalStorageResolver, userPrivileges);
        taskDetailsWidget.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        detailsWidget.add(taskDetailsWidget);
        return detailsWidget;
    }

    /**
     * The icon and its colour are picked by state. Finished and running tasks use the severity
     * colour, failed tasks use red, and the rest use gray. The icon is cleared first, so if an
     * unknown state throws, the cell is left empty.
     */
    private void setStateIcon(TaskInfo taskInfo) {
        stateIcon.setHTML("");
        switch (taskInfo.getTaskState()) {
            case CANCELED:
                stateIcon.setHTML(STOP_ICON);
                stateIcon.getElement().getStyle().setColor(APPStyle.getCss().gray1());
                break;
            case FAILED:
                stateIcon.setHTML(STOP_ICON);
                stateIcon.getElement().getStyle().setColor(APPStyle.getCss().red());
                break;
            case FINISHED:
                stateIcon.setHTML(STOP_ICON);
                stateIcon.getElement().getStyle().setColor(getSeverityColor(taskInfo));
                break;
            case RUNNING:
                stateIcon.setHTML(PLAY_ICON);
                stateIcon.getElement().getStyle().setColor(getSeverityColor(taskInfo));
                break;
            case CANCELING:
                stateIcon.setHTML(STOP_ICON);
                stateIcon.getElement().getStyle().setColor(APPStyle.getCss().gray1());
                break;
            case QUEUED:
                stateIcon.setHTML(PAUSE_ICON);
                stateIcon.getElement().getStyle().setColor(APPStyle.getCss().gray1());
                break;
            case SCHEDULED:
                stateIcon.setHTML(PAUSE_ICON);
                stateIcon.getElement().getStyle().setColor(APPStyle.getCss().gray1());
                break;
            default:
                throw new IllegalStateException("Unknown task state: " + taskInfo.getTaskState());
        }
    }

    /**
     * First collects the subject ids from the task scope by subject type, skipping lists that are
     * null or empty. Then the task type decides which kinds of subject count as the target and how
     * the label reads. TASK subjects are accepted but never shown.
     */
    private void setTaskTarget(TaskInfo task) {
        List<String> deviceUuids = new ArrayList<>();
        List<String> volumeUuids = new ArrayList<>();
        List<String> cleanDevices = new ArrayList<>();
        List<String> snapshotUuids = new ArrayList<>();
        List<String> serviceUuids = new ArrayList<>();

        for (SubjectList subjectList : task.getScope()) {
            final List<String> subjectIds = subjectList.getSubjectIds();
            if (subjectIds == null || subjectIds.isEmpty()) {
                continue;
            }

            switch (subjectList.getType()) {
                case DEVICE:
                    deviceUuids.addAll(subjectIds);
                    break;
                case VOLUME:
                    volumeUuids.addAll(subjectIds);
                    break;
                case UNFORMATTED_DEVICE:
                    cleanDevices.addAll(subjectIds);
                    break;
                case SNAPSHOT:
                    snapshotUuids.addAll(subjectIds);
                    break;
                case TASK:
                    // do nothing
                    break;
                case SERVICE:
                    serviceUuids.addAll(subjectIds);
                    break;
                default:
                    throw new IllegalStateException("Unsupported subject type");
            }
        }

        boolean hasDevices = !isCollectionNullOrEmpty(deviceUuids);
        boolean hasVolumes = !isCollectionNullOrEmpty(volumeUuids);
        boolean hasCleanDevices = !isCollectionNullOrEmpty(cleanDevices);
        boolean hasSnapshots = !isCollectionNullOrEmpty(snapshotUuids);
        boolean hasServices = !isCollectionNullOrEmpty(serviceUuids);

        // Each branch writes exactly one text to taskTarget. Task types not listed here throw,
        // which ends setData early.
        switch (task.getTaskType()) {
            case FSTRIM:
            case DRAIN:
            case REBALANCE_DATA_DEVICES:
            case CLEANUP:
                // Device-only task types label a single device by its id and several devices as
                // multiple devices. With no devices they show the dash.
                if (hasDevices) {
                    setTargetIfRestrictedDevicesAvailable(deviceUuids);
                } else {
                    setNoTargets();
                }
                break;
            case MAKE_DEVICE:
                if (hasCleanDevices) {
                    setTargetIfCleanDevicesAvailable(cleanDevices);
                } else {
                    setNoTargets();
                }
                break;
            case SCRUB:
            case CONVERT_FILES:
            case UPDATE_FILE_SIZES:
                // Volumes take precedence over devices, so a task with both shows only the volume
                // label.
                if (hasVolumes) {
                    setTargetIfRestrictedVolumesAvailable(volumeUuids);
                } else if (hasDevices) {
                    setTargetIfRestrictedDevicesAvailable(deviceUuids);
                } else {
                    setNoTargets();
                }
                break;
            case REGENERATE:
            case CATCH_UP:
            case ENFORCE_PLACEMENT:
                // Here a task with both volumes and devices gets the combined multiple-targets
                // label instead of preferring one kind.
                if (hasVolumes && hasDevices) {
                    taskTarget.setText(MESSAGES.multipleTargets());
                } else if (hasVolumes) {
                    setTargetIfRestrictedVolumesAvailable(volumeUuids);
                } else if (hasDevices) {
                    setTargetIfRestrictedDevicesAvailable(deviceUuids);
                } else {
                    setNoTargets();
                }
                break;
            case PULL_DATA:
            case PUSH_DATA:
            case RECODE_FILES:
            case COPY_FILES:
            case MOVE_FILES:
                // Copy-style tasks show only the source volume. Device subjects are ignored, so a
                // task with only devices shows the dash.
                if (hasVolumes) {
                    if (volumeUuids.size() > 1) {
                        taskTarget.setText(MESSAGES.multipleSourceVolumes());
                    } else {
                        taskTarget.setText(MESSAGES.copySourceVolume(
                                getFullyQualifiedVolumeName(volumeUuids.get(0),
                                        tenantResolver, volumeResolver)));
                    }
                } else {
                    setNoTargets();
                }
                break;
            case ERASE_VOLUMES:
            case CHECK_FILES:
            case DELETE_FILES_IN_VOLUMES:
            case RETENTION_CLEANUP:
            case REACCOUNT_VOLUMES:
            case TIERING:
            case UPDATE_DATABASE_SCHEMA:
                if (hasVolumes) {
                    setTargetIfRestrictedVolumesAvailable(volumeUuids);
                } else {
                    setNoTargets();
                }
                break;
            case ERASE_SNAPSHOTS:
                if (hasSnapshots) {
                    setTargetIfRestrictedSnapshotsAvailable(snapshotUuids);
                } else {
                    setNoTargets();
                }
                break;
            case REBALANCE_METADATA_DEVICES:
                // Always labelled as all volumes, whatever the scope holds.
                setAllVolumesTarget();
                break;
            case RELEASE_ROLLOUT:
                if (hasServices) {
                    setTargetIfRestrictedServiceAvailable(serviceUuids);
                } else {
                    setNoTargets();
                }
                break;
            default:
                throw new IllegalStateException("Unknown task type: " + task.getTaskType());
        }
        // The reveal style is cleared right away, because the new text has not been laid out and
        // any earlier truncation state no longer applies.
        taskTarget.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        // The deferred command runs after the browser has rendered the new text, which is when
        // isEllipsisActive can measure whether the label overflows.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                // Once rendered, mark the target label as revealable if its text is truncated.
                taskTarget.setStyleName(APPStyle.getCss().rowElementLabelReveal(),
                        isEllipsisActive(taskTarget.getElement()));
            }
        });
        // Target-type icons come from the task's performance list, not from its scope.
        setTaskTargetTypes(task.getPerformanceList());
    }

    private void setNoTargets() {
        taskTarget.setText(DASH);
    }

    /**
     * The caller passes a non-empty list. A single device is shown by its raw id rather than a
     * resolved name.
     */
    private void setTargetIfRestrictedDevicesAvailable(List<String> deviceUuids) {
        if (deviceUuids.size() > 1) {
            taskTarget.setText(MESSAGES.multipleDevices());
        } else {
            taskTarget.setText(MESSAGES.targetDevice(deviceUuids.get(0)));
        }
    }

    /**
     * The caller passes a non-empty list. It follows the same one-or-many rule as devices, with
     * the unformatted-device texts.
     */
    private void setTargetIfCleanDevicesAvailable(List<String> deviceIds) {
        if (deviceIds.size() > 1) {
            taskTarget.setText(MESSAGES.multipleUnformattedDevices());
        } else {
            taskTarget.setText(MESSAGES.targetUnformattedDevice(deviceIds.get(0)));
        }
    }

    /**
     * A single volume id is resolved through the tenant and volume resolvers into its fully
     * qualified name before it is shown.
     */
    private void setTargetIfRestrictedVolumesAvailable(List<String> volumeUuids) {
        if (volumeUuids.size() > 1) {
            taskTarget.setText(MESSAGES.multipleVolumes());
        } else {
            taskTarget.setText(MESSAGES.targetVolume(getFullyQualifiedVolumeName(volumeUuids.get(0),
                    tenantResolver, volumeResolver)));
        }
    }

    /**
     * A single service is shown by its raw id, and several as multiple services.
     */
    private void setTargetIfRestrictedServiceAvailable(List<String> serviceUuids) {
        if (serviceUuids.size() > 1) {
            taskTarget.setText(MESSAGES.multipleServices());
        } else {
            taskTarget.setText(MESSAGES.targetService(serviceUuids.get(0)));
        }
    }
    /**
     * A snapshot subject is split into a volume id and a snapshot name. If either part comes back
     * null or empty, the raw subject is shown. Otherwise the resolved volume name is shown with
     * the snapshot name in quotes.
     */
    private void setTargetIfRestrictedSnapshotsAvailable(List<String> snapshotUuids) {
        if (snapshotUuids.size() > 1) {
            taskTarget.setText(MESSAGES.multipleSnapshots());
        } else {
            String snapshotSubject = snapshotUuids.get(0);
            String volumeUuid = getVolumeUuidFromSnapshotSubject(snapshotSubject);
            String snapshotName = getSnapshotNameFromSnapshotSubject(snapshotSubject);
            if (Strings.isNullOrEmpty(volumeUuid) || Strings.isNullOrEmpty(snapshotName)) {
                taskTarget.setText(MESSAGES.targetUnparsableSnapshot(snapshotSubject));
            } else {
                taskTarget.setText(MESSAGES.targetSnapshot(getFullyQualifiedVolumeName(volumeUuid,
                        tenantResolver, volumeResolver), snapshotName));
            }
        }
    }

    private void setAllVolumesTarget() {
        taskTarget.setText(MESSAGES.allVolumesTarget());
    }

    /**
     * The grid is rebuilt from scratch on each call. Every performance type has its own fixed
     * cell: FILE and SCANNING use column 0, VOLUME uses column 1 and REGISTRY uses column 2.
     * Repeated types overwrite the same cell, so at most three icons appear. For example, [VOLUME,
     * FILE, BYTE] gives icons in columns 0 and 1.
     */
    private void setTaskTargetTypes(List<Performance> taskTargetTypes) {
        taskTargetTypeGrid.clear();
        taskTargetTypeGrid.setCellPadding(0);
        taskTargetTypeGrid.setCellSpacing(0);
        if (!isCollectionNullOrEmpty(taskTargetTypes)) {
            for (Performance performance : taskTargetTypes) {
                switch (performance.getType()) {
                    case REGISTRY:
                        taskTargetTypeGrid.setWidget(0, 2, new Image(RES.dirIcon()));
                        taskTargetTypeGrid.getCellFormatter().setStyleName(0, 2, CSS.margin());
                        break;
                    case FILE:
                    case SCANNING:
                        taskTargetTypeGrid.setWidget(0, 0, new Image(RES.dataDevIcon()));
                        taskTargetTypeGrid.getCellFormatter().setStyleName(0, 0, CSS.margin());
                        break;
                    case VOLUME:
                        taskTargetTypeGrid.setWidget(0, 1, new Image(RES.metaDeviceIcon()));
                        taskTargetTypeGrid.getCellFormatter().setStyleName(0, 1, CSS.margin());
                        break;
                    case BYTE:
                        // This continue moves on to the next performance entry, so BYTE adds no
                        // icon.
                        continue;
                    default:
                        // An unknown performance type throws and leaves the icons placed so far in
                        // the grid.
                        throw new IllegalStateException("Unknown performance type: " + performance.getType());
                }
            }
        }
    }

    /**
     * Entries are rebuilt from the current task and target label each time the menu calls
     * generateMenuEntries, so they reflect the latest setData call.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                TaskActionEnabler enabler = TaskActionEnabler.getEnabler(taskUuid, task);
                List<MenuEntry> entries = Lists.newArrayList();

                // Whether a single target can be opened is worked out from the displayed target
                // text. The entry is disabled when that text is empty, the dash, or contains any
                // all- or multiple-target label. It is also disabled for a finished ERASE_VOLUMES
                // task. For example, "Volume: x" enables it and "Multiple volumes" disables it.
                boolean targetAvailable = !Strings.isNullOrEmpty(taskTarget.getText())
                        && !taskTarget.getText().contains(MESSAGES.allVolumesTarget())
                        && !taskTarget.getText().contains(MESSAGES.multipleDevices())
                        && !taskTarget.getText().contains(MESSAGES.multipleSnapshots())
                        && !taskTarget.getText().contains(MESSAGES.multipleTargets())
                        && !taskTarget.getText().contains(MESSAGES.multipleUnformattedDevices())
                        && !taskTarget.getText().contains(MESSAGES.multipleVolumes())
                        && !taskTarget.getText().contains(MESSAGES.allDevicesTarget())
                        && !taskTarget.getText().contains(DASH)
                        && !(task.getTaskType() == TaskInfo.TaskType.ERASE_VOLUMES
                        && task.getTaskState() == TaskInfo.TaskState.FINISHED);

                // The show-target entry is added only for users with FULL or READONLY access to
                // volumes. It is still listed but disabled when no single target is available.
                if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.VOLUMES, UserPrivileges.AccessType.FULL,
                        UserPrivileges.AccessType.READONLY)) {
                    entries.add(
                            new MenuEntry(
                                    OperationTaskContext.GO_TO_TARGET,
                                    TaskActionProcessor.MESSAGES.showTarget(),
                                    targetAvailable
                            )
                    );
                }

                // The download entry is added, and always enabled, only when the enabler reports a
                // single errored selection.
                if (enabler.hasSingleErrorSelection()) {
                    entries.add(
                            new MenuEntry(
                                    OperationTaskContext.DOWNLOAD_ERROR_FILE,
                                    TaskActionProcessor.MESSAGES.downloadErrorFile(),
                                    true
                            )
                    );
                }

                // This repeats the check that guards attaching the menu. Cancel, retry and resume
                // are always listed, each enabled by its own enabler check and labelled with a
                // trailing ellipsis.
                if (hasMenuAccess()) {
                    entries.add(
                            new MenuEntry(
                                    OperationOnTask.CANCEL,
                                    TaskActionProcessor.MESSAGES.cancel() + SharedMessages.MESSAGES.elipsis(),
                                    enabler.hasCancelSelection()
                            )
                    );
                    entries.add(
                            new MenuEntry(
                                    OperationOnTask.RETRY,
                                    TaskActionProcessor.MESSAGES.retry() + SharedMessages.MESSAGES.elipsis(),
                                    enabler.hasRetrySelection()
                            )
                    );
                    entries.add(
                            new MenuEntry(
                                    OperationOnTask.RESUME,
                                    TaskActionProcessor.MESSAGES.resume() + SharedMessages.MESSAGES.elipsis(),
                                    enabler.hasResumeSelection()
                            )
                    );
                }
                return entries;
            }
        };
    }

    /**
     * Expanding is the widest permission: READONLY users can open details but cannot select rows
     * or use the menu.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    /**
     * Selection and the menu both need FULL or LIMITED_ACTIONS access to tasks.
     */
    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    private boolean hasMenuAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    /**
     * Green only when the progress reports that every subject operation succeeded, otherwise red.
     */
    private static String getSeverityColor(TaskInfo taskInfo) {
        return taskInfo.getProgress().getAreAllSubjectOperationsOk()
                ? APPStyle.getCss().green()
                : APPStyle.getCss().red();
    }

    /**
     * The image paths are relative to this package's resource folder.
     */
    public interface Resources extends ClientBundle {
        @Source("css/TaskListEntry.css")
        Css css();

        @Source("../shareresources/images/srv_icon_mrc_neutral.png")
        ImageResource metaDeviceIcon();

        @Source("../shareresources/images/srv_icon_sdev_neutral.png")
        ImageResource dataDevIcon();

        @Source("../shareresources/images/srv_icon_dir_neutral.png")
        ImageResource dirIcon();

        interface Css extends CssResource {
            String optionsBox();
            String taskRowProgressBar();
            String icon();
            String margin();
        }
    }

    /**
     * The default texts use numbered placeholders that are filled from the method arguments in
     * order.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Volume: {0}")
        @Description("Label for tasks with a volume target")
        String targetVolume(String targetVolumeName);

        @DefaultMessage("Service: {0}")
        @Description("Label for tasks with a service target")
        String targetService(String service);

        @DefaultMessage("Source volume: {0}")
        @Description("Label for tasks with a volume target")
        String copySourceVolume(String targetVolumeName);

        @DefaultMessage("Multiple source volumes")
        @Description("Label for tasks with a volume target")
        String multipleSourceVolumes();

        @DefaultMessage("Device: {0}")
        @Description("Label for tasks with a device target")
        String targetDevice(String deviceName);

        @DefaultMessage("Unformatted device: {0}")
        @Description("Label for tasks with a device target")
        String targetUnformattedDevice(String deviceName);

        @DefaultMessage("Snapshot: {0} \"{1}\"")
        @Description("Label for tasks with a snapshot target")
        String targetSnapshot(String volumeName, String snapshotName);

        @DefaultMessage("Snapshot: {0}")
        @Description("Label for tasks with an unparsable snapshot target")
        String targetUnparsableSnapshot(String fullyQualifiedSnapshotName);

        @DefaultMessage("Failed")
        @Description("Status message for failed task")
        String taskFailed();

        @DefaultMessage("Finished")
        @Description("Status message for finished task")
        String taskFinished();

        @DefaultMessage("Running")
        @Description("Status message for running task")
        String taskRunning();

        @DefaultMessage("Running ({0})")
        @Description("Status message for running task with percent completed")
        String taskRunningPercent(String percent);

        @DefaultMessage("Canceled")
        @Description("Status message for canceled task")
        String taskCanceled();

        @DefaultMessage("Canceling")
        @Description("Status message for canceled task")
        String taskCanceling();

        @DefaultMessage("Scheduled")
        @Description("Status message for scheduled task")
        String taskScheduled();

        @DefaultMessage("Queued")
        @Description("Status message for queued task")
        String taskQueued();

        @DefaultMessage("All devices")
        @Description("Target label for scrub tasks working on all devices")
        String allDevicesTarget();

        @DefaultMessage("All volumes")
        @Description("Target label for volume placement tasks working on all volumes")
        String allVolumesTarget();

        @DefaultMessage("Multiple volumes")
        @Description("Target label for volume placement tasks working on multiple volumes")
        String multipleVolumes();

        @DefaultMessage("Multiple devices")
        @Description("Title label for cleanup task for multiple devices")
        String multipleDevices();

        @DefaultMessage("Multiple services")
        @Description("Title label for cleanup task for multiple devices")
        String multipleServices();

        @DefaultMessage("Multiple unformatted devices")
        @Description("Title label for cleanup task for multiple devices")
        String multipleUnformattedDevices();

        @DefaultMessage("Multiple snapshots")
        @Description("Title label for EraseSnapshotTask for snapshots")
        String multipleSnapshots();

        @DefaultMessage("Volume and device targets")
        @Description("Title label for cleanup task for simultaneous volume and device targets")
        String multipleTargets();

        @DefaultMessage("Health Manager")
        @Description("Label for marker")
        String healthManager();

        /**
         * Produces the status word, then the relative time, then the date in parentheses. setData
         * passes the status word as a literal string.
         */
        @DefaultMessage("{0} {1} ({2})")
        @Description("Time info")
        String completedTimeInfo(String status, String time, String date);
    }
}
