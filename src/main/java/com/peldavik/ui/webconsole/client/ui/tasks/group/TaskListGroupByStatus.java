/*
 * Group header for tasks in one status group. The header shows a localized title for that status,
 * and its summary widget runs in status mode, so it shows only the task count. createGroupRow and
 * createOptionsBox build the widgets, the constructor fills them from a sample task, and observers
 * forward expand and select actions to the container's observables. setGroupExpanded and
 * setGroupSelected push state back into the controls, and TASKS access decides what is wired and
 * enabled.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.ui.tasks.TaskUtils;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.AbstractGroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

public class TaskListGroupByStatus extends AbstractGroupingContainer<TaskInfo> {
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Sample task whose status group supplies both the header title and the selectability check.
     */
    private TaskInfo task;
    /**
     * Assigned only in createOptionsBox and createGroupRow, yet used by the constructor right
     * after super(). They carry no initializers because one would run after super() and could
     * overwrite what those methods set.
     */
    private OptionsBox taskOptionsBox;
    private Label statusNameLabel;
    private GroupSummaryWidget summaryWidget;

    public TaskListGroupByStatus(String groupName, TaskInfo task, boolean groupExpanded, UserPrivileges userPrivileges) {
        super(groupName, groupExpanded, userPrivileges);

        this.task = task;

        // prepare caption label
        statusNameLabel.setText(translateTaskStateToTitle(task.getTaskStatusGroup()));

        // set expand state and options box
        taskOptionsBox.enableExpandButton(hasExpandAccess());
        taskOptionsBox.setExpandButtonValue(this.groupExpanded);
    }

    public void setSummary(GroupSummary summary) {
        summaryWidget.setSummary(summary);
    }

    @Override
    public void setGroupExpanded(Boolean expanded) {
        // Runs the parent's panel change first, so the button reflects groupExpanded as it stands
        // afterwards; the button's enabled state is re-checked against access each time.
        super.setGroupPanelExpanded(expanded);

        taskOptionsBox.enableExpandButton(hasExpandAccess());
        taskOptionsBox.setExpandButtonValue(groupExpanded);
    }

    @Override
    public void setGroupSelected(CheckboxState state) {
        // The same status group named in the header decides, through TaskUtils, whether the group
        // checkbox is usable. Selection also needs full or limited-actions access, and the value
        // is set even when the box is disabled.
        taskOptionsBox.enableSelectionBox(TaskUtils.canBeSelected(task.getTaskStatusGroup()) && hasSelectionAccess());
        taskOptionsBox.setSelectionBoxValue(state);
    }

    @Override
    protected Widget createOptionsBox() {
        taskOptionsBox = new OptionsBox();

        // Read-only users still get the expand observer, but only full and limited-actions users
        // get the selection observer.
        if (hasExpandAccess()) {
            taskOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean newValue) {
                    // Passes the button's new value straight to the container's expand observers.
                    expandGroupPanelObservable.notifyObservers(newValue);
                }
            });
        }

        if (hasSelectionAccess()) {
            taskOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean newValue) {
                    // Passes the checkbox's new value straight to the container's selection
                    // observers.
                    groupSelectedObservable.notifyObservers(newValue);
                }
            });
        }

        return taskOptionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder builder = new GroupRow.Builder();

        // Clicking anywhere on the group panel is turned into an expand-button click, so a panel
        // click and a button click reach the button the same way.
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                taskOptionsBox.fireClickExpandButton();
            }
        });

        // add StatusNameLabel;
        statusNameLabel = new Label();
        builder.addHeaderLabel(statusNameLabel, 716, 0, 16);

        // add summary widget
        summaryWidget = new GroupSummaryWidget(TaskInfo.TaskGroupType.STATUS, builder.getDataRowHeight());
        builder.getDataRowBuilder().addWidget(summaryWidget, null, 0, 16);

        return builder.build();
    }

    @Override
    protected Widget createDetailsWidget() {
        return null;
    }

    private boolean hasExpandAccess() {
        // Expanding accepts full, read-only or limited-actions access for the TASKS feature.
        return userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL, AccessType.READONLY,
                AccessType.LIMITED_ACTIONS);
    }

    private boolean hasSelectionAccess() {
        // Selecting is narrower than expanding: read-only access is not enough.
        return userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL, AccessType.LIMITED_ACTIONS);
    }

    /**
     * Maps nine status groups to headlines, giving canceled and canceling separate titles even
     * though GroupSummary counts them together. A null status throws NullPointerException at the
     * switch, as any Java enum switch does.
     */
    private static final String translateTaskStateToTitle(TaskInfo.TaskStatusGroup status) {
        switch (status) {
        case CANCELED: {
            return MESSAGES.titleCancelled();
        }

        case FAILED: {
            return MESSAGES.titleFailed();
        }

        case FINISHED: {
            return MESSAGES.titleCompleted();
        }

        case FINISHED_WITH_ERRORS: {
            return MESSAGES.titleCompletedWithErrors();
        }

        case RUNNING: {
            return MESSAGES.titleRunning();
        }

        case LONG_RUNNING: {
            return MESSAGES.titleLongRunning();
        }

        case SCHEDULED: {
            return MESSAGES.titleScheduled();
        }

        case QUEUED: {
            return MESSAGES.titleQueued();
        }

        case CANCELING: {
            return MESSAGES.titleCanceling();
        }
        }

        // Reached only for a status group that has no case above, and it aborts the constructor.
        throw new IllegalArgumentException("Unknown task state");
    }

    /**
     * Headline texts; the failed, long-running and completed-with-errors titles also tell the user
     * what to do next.
     */
    @LocalizableResource.DefaultLocale("en")
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Tasks: {0}")
        @Description("Label for the number of tasks per status")
        String numberOfTasksLabel(int numberOfTask);

        @DefaultMessage("Queued")
        @Description("Headline for section with queued tasks")
        String titleQueued();

        @DefaultMessage("Scheduled: will run in a few moments")
        @Description("Headline for section with scheduled tasks")
        String titleScheduled();

        @DefaultMessage("Running")
        @Description("Headline for section with running tasks")
        String titleRunning();

        @DefaultMessage("Running with long-running operations: check the state of ongoing operations in task details")
        @Description("Headline for section with running tasks")
        String titleLongRunning();

        @DefaultMessage("Failed: review failure reason and cancel task to confirm")
        @Description("Headline for section with failed tasks")
        String titleFailed();

        @DefaultMessage("Completed")
        @Description("Headline for section with completed tasks")
        String titleCompleted();

        @DefaultMessage("Cancelled")
        @Description("Headline for section with cancelled tasks")
        String titleCancelled();

        @DefaultMessage("Canceling")
        @Description("Headline for section with canceling tasks")
        String titleCanceling();

        @DefaultMessage("Completed with errors: review and handle error list in task details, cancel task when done")
        @Description("Headline for section with canceling tasks")
        String titleCompletedWithErrors();
    }
}
