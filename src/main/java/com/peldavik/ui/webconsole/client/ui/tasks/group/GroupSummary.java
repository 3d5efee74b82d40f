/*
 * Tallies a group of tasks: each call to updateSummary records the task's id and raises exactly
 * one counter, chosen by the task's status group. The getters expose the totals for
 * GroupSummaryWidget to render. The task count is the size of the id list, so it includes every
 * non-null task passed in, and a task passed twice counts twice.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.group;

import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupSummary {
  private List<String> taskIds = new ArrayList<>();
  private int runningCount;
  private int scheduledCount;
  private int longRunninCount;
  private int failedCount;
  private int completedWithErrorsCount;
  private int completedCount;
  private int queuedCount;
  private int cancelledCount;

  public void updateSummary(TaskInfo task) {
    if (task == null) {
      return;
    }
    // The id is added before the switch, so a task whose status group reaches the default branch
    // still counts in getTaskCount, even though the exception leaves every status counter
    // unchanged.
    taskIds.add(task.getTaskId());
    switch (task.getTaskStatusGroup()) {
    case CANCELED:
    case CANCELING:
      cancelledCount++;
      break;
    case FAILED:
      failedCount++;
      break;
    case FINISHED:
      completedCount++;
      break;
    case FINISHED_WITH_ERRORS:
      completedWithErrorsCount++;
      break;
    case LONG_RUNNING:
      longRunninCount++;
      break;
    case QUEUED:
      queuedCount++;
      break;
    case RUNNING:
      runningCount++;
      break;
    case SCHEDULED:
      scheduledCount++;
      break;
    default:
      throw new IllegalStateException("Unknown task status group: " + task.getTaskStatusGroup());
    }
  }

  public int getTaskCount() {
    return taskIds.size();
  }

  /**
   * Returns the live list, so changes a caller makes to it show up in getTaskCount.
   */
  public List<String> getTaskIds() {
    return taskIds;
  }

  public int getRunningCount() {
    return runningCount;
  }

  public int getLongRunninCount() {
    return longRunninCount;
  }

  public int getFailedCount() {
    return failedCount;
  }

  public int getCompletedWithErrorsCount() {
    return completedWithErrorsCount;
  }

  public int getCompletedCount() {
    return completedCount;
  }

  public int getQueuedCount() {
    return queuedCount;
  }

  public int getScheduledCount() {
    return scheduledCount;
  }

  public int getCancelledCount() {
    return cancelledCount;
  }
}
