/*
 * A collapsible group row in the task list that gathers tasks of one task type under a header
 * showing the type name and a summary widget. The base container builds the options box and group
 * row through the create methods, and the constructor then fills them from the task. Expand and
 * select events from the options box are passed on to the group's observables, but only for users
 * with the matching access level. Clicking anywhere on the group panel is routed through the
 * expand button, so both paths report expansion the same way.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.group;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.tasks.TaskUtils;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.AbstractGroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

public class TaskListGroupByType extends AbstractGroupingContainer<TaskInfo> {

    private TaskInfo task;
    private OptionsBox taskOptionsBox;
    private Label typeLabel;
    private GroupSummaryWidget summaryWidget;

    /**
     * typeLabel and taskOptionsBox are assigned only in createGroupRow and createOptionsBox, so
     * those must already have run during the super call for these lines to work.
     */
    public TaskListGroupByType(final String groupName, final TaskInfo task, boolean expand, final UserPrivileges userPrivileges) {
        super(groupName, expand, userPrivileges);
        this.task = task;

        typeLabel.setText(Tools.convertTaskTypeToName(task.getTaskType()));
        taskOptionsBox.enableExpandButton(hasExpandAccess());
        taskOptionsBox.setExpandButtonValue(groupExpanded);
    }

    public void setSummary(final GroupSummary summary) {
        this.summaryWidget.setSummary(summary);
    }

    @Override
    public void setGroupSelected(CheckboxState state) {
        // The box is enabled only when the task's status group allows selection and the user has
        // selection access. The value is set even when the box is disabled, so it still shows the
        // group's state.
        taskOptionsBox.enableSelectionBox(TaskUtils.canBeSelected(task.getTaskStatusGroup()) && hasSelectionAccess());
        taskOptionsBox.setSelectionBoxValue(state);
    }

    @Override
    public void setGroupExpanded(Boolean groupExpanded) {
        super.setGroupPanelExpanded(groupExpanded);
        taskOptionsBox.enableExpandButton(hasExpandAccess());
        // Reads the field rather than the argument, so the button shows whatever value the base
        // class settled on.
        taskOptionsBox.setExpandButtonValue(this.groupExpanded);
    }

    @Override
    protected Widget createOptionsBox() {
        taskOptionsBox = new OptionsBox();

        // Without expand access no observer is attached, so toggling the button does not reach
        // expandGroupPanelObservable.
        if (hasExpandAccess()) {
            taskOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    expandGroupPanelObservable.notifyObservers(value);
                }
            });
        }

        if (hasSelectionAccess()) {
            taskOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(final Boolean value) {
                    groupSelectedObservable.notifyObservers(value);
                }
            });
        }

        return taskOptionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder rowBuilder = new GroupRow.Builder();

        // A click on the panel fires the expand button's click, so it passes through the same
        // observer as a direct button press.
        this.addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                taskOptionsBox.fireClickExpandButton();
            }
        });
        typeLabel = new Label();
        rowBuilder.addHeaderLabel(typeLabel, 716, 0, 16);
        summaryWidget = new GroupSummaryWidget(TaskInfo.TaskGroupType.TYPE, rowBuilder.getDataRowHeight());
        rowBuilder.getDataRowBuilder().addWidget(summaryWidget, null, 0, 16);
        return rowBuilder.build();
    }

    @Override
    protected Widget createDetailsWidget() {
        return null;
    }
    private boolean hasExpandAccess() {
        // READONLY users may expand groups, but hasSelectionAccess below leaves them out, so they
        // cannot select.
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.LIMITED_ACTIONS);
    }
}
