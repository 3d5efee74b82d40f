package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.gwt.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TaskListView extends GenericListView {
  
  /**
   * Set the list of tasks to display
   * @param taskList list of tasks to display
   * @param selectedEntryId id of the selected entry
   * @param expandedParentEntries expanded entries (id -> number)
   * @param limitReached flag for whether this list view has reached its limit
   */
  void setData(List<TaskInfo> taskList, String selectedEntryId, Map<String,
      Integer> expandedParentEntries, boolean limitReached);
  /**
   * allDetailsForIds holds the ids whose details are covered by this call.
   */
  void setDetails(List<TaskInfo> taskDetailsList, Set<String> allDetailsForIds);

  void setLatestHmLog(AuditEvent hmEvent);
  void setLatestLogs(List<AuditEvent> logList);

  void setSubTaskSummary(SubTasksSummary summary);

  /**
   * Fills the dialog with the retrieved snapshots.
   */
  void setSnapshotsForDialog(String type, List<VolumeSnapshot> snapshotList,
      boolean allSnapshotsForArchivalRetrieved);

  /**
   * Called when the list is scrolled.
   */
  void manageScrollEvent();

  /**
   * Switches use of the per-task view cache on or off.
   */
  void manageViewCache(boolean doManageViewCache);

  /**
   * Ids of the entries currently in the viewport.
   */
  Set<String> getViewPortIdSet();

  HandlerRegistration addExpandTaskObserver(Observer<String> observer);
  HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);
  HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);
  HandlerRegistration addActionOnTasksObserver(Observer<ActionOnTasks> observer);
  HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> observer);
  HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer);
  HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);
  /**
   * Observer receives the grouping chosen by the user.
   */
  HandlerRegistration addGroupBy(Observer<String> observer);
}
