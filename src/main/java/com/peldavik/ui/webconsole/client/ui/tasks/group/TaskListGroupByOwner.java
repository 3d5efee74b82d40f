/*
 * Group header for tasks that share an owner type. createGroupRow builds the header with the owner
 * label and an owner-mode GroupSummaryWidget, createOptionsBox builds the expand and selection
 * controls, and the constructor then fills both from a sample task. User actions on the controls
 * are forwarded to the container's expand and selection observables, while setGroupExpanded and
 * setGroupSelected push state back into the controls. Access to the TASKS feature decides which
 * controls are wired and enabled.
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

public class TaskListGroupByOwner extends AbstractGroupingContainer<TaskInfo> {
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Sample task for the group: its owner type names the header, and its status group decides
   * whether the group can be selected.
   */
  private TaskInfo task;
  /**
   * These fields have no initializers because they are assigned only in createOptionsBox and
   * createGroupRow, yet the constructor uses them right after super(). An initializer here would
   * run after super() and could overwrite what those methods set.
   */
  private OptionsBox taskOptionsBox;
  private Label ownerNameLabel;
  private GroupSummaryWidget summaryWidget;

  public TaskListGroupByOwner(String groupName, TaskInfo task, boolean groupExpanded, UserPrivileges userPrivileges) {
    super(groupName, groupExpanded, userPrivileges);

    this.task = task;

    // prepare owner name label
    ownerNameLabel.setText(convertTaskOwnerToMenuText(task.getOwnerTypeOrDefault()));

    // set expand state and options box
    taskOptionsBox.enableExpandButton(hasExpandAccess());
    taskOptionsBox.setExpandButtonValue(this.groupExpanded);
  }

  public void setSummary(GroupSummary summary) {
    summaryWidget.setSummary(summary);
  }

  @Override
  public void setGroupSelected(CheckboxState state) {
    // Selection is enabled only when TaskUtils accepts the sample task's status group and the user
    // has full or limited-actions access. The checkbox value is set in either case.
    taskOptionsBox.enableSelectionBox(TaskUtils.canBeSelected(task.getTaskStatusGroup()) && hasSelectionAccess());
    taskOptionsBox.setSelectionBoxValue(state);
  }

  @Override
  public void setGroupExpanded(Boolean expanded) {
    // Runs the parent's panel change before groupExpanded is read for the button.
    super.setGroupPanelExpanded(expanded);

    taskOptionsBox.enableExpandButton(hasExpandAccess());
    taskOptionsBox.setExpandButtonValue(groupExpanded);
  }

  @Override
  protected Widget createOptionsBox() {
    taskOptionsBox = new OptionsBox();

    // Without the matching access a control gets no observer, so user changes to it go nowhere.
    if (hasExpandAccess()) {
      taskOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean newValue) {
          expandGroupPanelObservable.notifyObservers(newValue);
        }
      });
    }

    if (hasSelectionAccess()) {
      taskOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean newValue) {
          groupSelectedObservable.notifyObservers(newValue);
        }
      });
    }

    return taskOptionsBox;
  }

  @Override
  protected Widget createGroupRow() {
    GroupRow.Builder builder = new GroupRow.Builder();

    // A click anywhere on the group panel is routed to the expand button through
    // fireClickExpandButton.
    addGroupPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        taskOptionsBox.fireClickExpandButton();
      }
    });

    // add ownerNameLabel;
    ownerNameLabel = new Label();
    builder.addHeaderLabel(ownerNameLabel, 716, 0, 16);

    // add summary widget
    summaryWidget = new GroupSummaryWidget(TaskInfo.TaskGroupType.OWNER, builder.getDataRowHeight());
    builder.getDataRowBuilder().addWidget(summaryWidget, null, 0, 16);

    return builder.build();
  }

  @Override
  protected Widget createDetailsWidget() {
    return null;
  }

  /**
   * Expanding accepts full, read-only or limited-actions access; selecting, below, leaves out
   * read-only.
   */
  private boolean hasExpandAccess() {
    return userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL, AccessType.READONLY,
            AccessType.LIMITED_ACTIONS);
  }

  private boolean hasSelectionAccess() {
    return userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL, AccessType.LIMITED_ACTIONS);
  }

  /**
   * Any owner type other than user or health manager throws here, which aborts the constructor.
   */
  private static String convertTaskOwnerToMenuText(TaskInfo.OwnerType owner) {
    switch (owner) {
    case USER:
      return MESSAGES.userOwner();
    case HEALTH_MANAGER:
      return MESSAGES.healthManagerOwner();
    default:
      throw new IllegalStateException("Unknown owner type: " + owner);
    }
  }

  @LocalizableResource.DefaultLocale("en")
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Health Manager")
    @Description("Human readable text")
    String healthManagerOwner();

    @DefaultMessage("Administrator")
    @Description("Human readable text")
    String userOwner();
  }
}
