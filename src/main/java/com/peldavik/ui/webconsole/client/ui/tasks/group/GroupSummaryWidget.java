/*
 * Renders a GroupSummary as one row of labels: the task count first, then, for owner and type
 * groupings, a badge per status. setSummary rebuilds the row from scratch on each call using
 * EntryRow.Builder with the configured row height. Each label is added with the same PADDING
 * value.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

public class GroupSummaryWidget extends Composite {
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private final static int PADDING = 16;
  private FlowPanel container;
  private TaskInfo.TaskGroupType groupType;
  private int rowHeight;

  /**
   * groupType decides which badges appear and stays fixed for the widget's lifetime; rowHeight is
   * handed to every row builder.
   */
  public GroupSummaryWidget(TaskInfo.TaskGroupType groupType, int rowHeight) {
    this.groupType = groupType;
    this.rowHeight = rowHeight;

    container = new FlowPanel();
    initWidget(container);
  }

  public void setSummary(GroupSummary summary) {
    // Clearing first makes each call replace the previous row, and a null summary leaves the
    // widget empty.
    container.clear();
    if (summary == null) {
      return;
    }

    EntryRow.Builder rowBuilder = new EntryRow.Builder();
    rowBuilder.setRowHeight(rowHeight);

    // append number of tasks
    HTML numberOfTasks = new HTML(MESSAGES.numberOfTasksLabel(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary.getTaskCount())));
    EntryRow.decorateLabelAsGroupContext(numberOfTasks);
    rowBuilder.addWidget(numberOfTasks, null, 0, PADDING);

    // append status of tasks
    switch (groupType) {
    case OWNER:
    case TYPE:
      // add failed status
      if (summary.getFailedCount() > 0) {
        Label failedTasksLabel = new Label(MESSAGES.failed(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary
            .getFailedCount())));
        EntryRow.decorateLabelAsGroupContext(failedTasksLabel);
        failedTasksLabel.addStyleName(APPStyle.getCss().errorBadge());
        rowBuilder.addWidget(failedTasksLabel, null, 0, PADDING);
      }

      // add completed with errors status
      if (summary.getCompletedWithErrorsCount() > 0) {
        Label unsuccessfullyTasks = new Label(MESSAGES.completedWithErrors(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary
            .getCompletedWithErrorsCount())));
        EntryRow.decorateLabelAsGroupContext(unsuccessfullyTasks);
        unsuccessfullyTasks.addStyleName(APPStyle.getCss().errorBadge());
        rowBuilder.addWidget(unsuccessfullyTasks, null, 0, PADDING);
      }

      // add running tasks
      Label runningTasksLabel = new Label();
      EntryRow.decorateLabelAsGroupContext(runningTasksLabel);
      if (summary.getLongRunninCount() > 0) {
        runningTasksLabel.setText(MESSAGES.running(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary.getRunningCount()
            + summary.getLongRunninCount())
            + " (" + summary.getLongRunninCount() + " long-running)"));
        runningTasksLabel.addStyleName(APPStyle.getCss().warningBadge());
      } else {
        runningTasksLabel.setText(MESSAGES.running(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary.getRunningCount())));
      }
      rowBuilder.addWidget(runningTasksLabel, null, 0, PADDING);

      // add queued tasks
      if (summary.getQueuedCount() > 0) {
        Label queuedTasksLabel = new Label(MESSAGES.queued(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary.getQueuedCount())));
        EntryRow.decorateLabelAsGroupContext(queuedTasksLabel);
        rowBuilder.addWidget(queuedTasksLabel, null, 0, PADDING);
      }

      // add scheduled tasks
      if (summary.getScheduledCount() > 0) {
        Label scheduledTasksLabel = new Label(MESSAGES.scheduled(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary
            .getScheduledCount())));
        EntryRow.decorateLabelAsGroupContext(scheduledTasksLabel);
        rowBuilder.addWidget(scheduledTasksLabel, null, 0, PADDING);
      }

      // add cancelled tasks
      if (summary.getCancelledCount() > 0) {
        Label cancelledTasksLabel = new Label(MESSAGES.cancelled(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(summary
            .getCancelledCount())));
        EntryRow.decorateLabelAsGroupContext(cancelledTasksLabel);
        rowBuilder.addWidget(cancelledTasksLabel, null, 0, PADDING);
      }
      break;
    case STATUS:
      break;
    // An unhandled group type throws after the container has been cleared, so the widget is left
    // empty.
    default:
      throw new IllegalStateException("Unknown task group type: " + groupType);
    }

    // Everything goes into a single built row, so after a non-null summary the container holds
    // exactly one child.
    container.add(rowBuilder.build());
  }

  /**
   * Each placeholder receives a number that is already formatted as a string, not an int.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Tasks: {0}")
    String numberOfTasksLabel(String taskCount);

    @DefaultMessage("Failed: {0}")
    String failed(String failedCount);

    @DefaultMessage("Completed with errors: {0}")
    String completedWithErrors(String errorCount);

    @DefaultMessage("Running: {0}")
    String running(String runningCount);

    @DefaultMessage("Scheduled: {0}")
    String scheduled(String scheduledCount);

    @DefaultMessage("Queued: {0}")
    String queued(String queuedCount);

    @DefaultMessage("Cancelled: {0}")
    String cancelled(String cancelledCount);
  }
}
