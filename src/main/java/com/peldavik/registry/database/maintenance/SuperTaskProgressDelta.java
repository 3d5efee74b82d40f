/*
 * Translates one subtask's state transition into changes to a super-task's counters (queued,
 * scheduled, running, processed and ok) and to its list of lost task names. The constructor
 * decides each counter's change from the old and new state, and apply adds those changes to a
 * progress record. Unlike the file-count deltas, the counters are not clamped here; non-negativity
 * is only checked by asserts.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.proto.MAINTENANCEDATAMODEL.SuperTaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.SuperTaskProgress.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;

import java.util.ArrayList;
import java.util.List;

class SuperTaskProgressDelta {
    /**
     * Each counter field is -1, 0 or +1, since one transition moves a subtask out of at most one
     * category and into at most one.
     */
    private int queuedSubTasksDelta;
    private int scheduledSubTasksDelta;
    private int runningSubTasksDelta;
    private int processedSubTasksDelta;
    private int okTasksDelta;
    // Lost task names are kept in a list, so they are added to or removed from it
    // separately on state change.
    private String lostTaskName;

    SuperTaskProgressDelta(MAINTENANCEDATAMODEL.TaskState.State oldState, MAINTENANCEDATAMODEL.TaskState.State newState, String taskName) {
        // Callers must pass two different states; with assertions disabled an equal pair simply
        // produces counter changes of zero.
        assert oldState != newState;
        // A move from any terminal state into FAILED leaves every field at its default, so the
        // delta is empty and apply changes nothing.
        if (TaskRecord.isTerminal(oldState) && newState == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
            return;
        }
        // For example, SCHEDULED to QUEUED gives scheduled -1 and queued +1, and the checks below
        // add any active, terminal or FINISHED changes.
        if (oldState == MAINTENANCEDATAMODEL.TaskState.State.SCHEDULED) {
            scheduledSubTasksDelta = -1;
        } else if (newState == MAINTENANCEDATAMODEL.TaskState.State.SCHEDULED) {
            scheduledSubTasksDelta = 1;
        }
        if (oldState == MAINTENANCEDATAMODEL.TaskState.State.QUEUED) {
            queuedSubTasksDelta = -1;
        } else if (newState == MAINTENANCEDATAMODEL.TaskState.State.QUEUED) {
            queuedSubTasksDelta = 1;
        }
        // The running count follows TaskRecord.isActive on both sides. It changes only when the
        // transition crosses between active and inactive.
        if (TaskRecord.isActive(oldState) && !TaskRecord.isActive(newState)) {
            runningSubTasksDelta = -1;
        } else if (!TaskRecord.isActive(oldState) && TaskRecord.isActive(newState)) {
            runningSubTasksDelta = 1;
        }
        // The processed count rises on entering a terminal state and falls on leaving one. apply
        // uses its sign to decide whether a lost name is added or removed.
        if (TaskRecord.isTerminal(oldState) && !TaskRecord.isTerminal(newState)) {
            processedSubTasksDelta = -1;
        } else if (!TaskRecord.isTerminal(oldState) && TaskRecord.isTerminal(newState)) {
            processedSubTasksDelta = 1;
        }
        if (oldState == MAINTENANCEDATAMODEL.TaskState.State.FINISHED) {
            okTasksDelta = -1;
        } else if (newState == MAINTENANCEDATAMODEL.TaskState.State.FINISHED) {
            okTasksDelta = 1;
        }
        assert newState != MAINTENANCEDATAMODEL.TaskState.State.FAILED || !Strings.isNullOrEmpty(taskName) : newState + ": " + taskName;
        // The name is stored only for transitions into or out of FAILED, so such a non-empty name
        // makes the delta non-empty even when no counter changed.
        if (newState == MAINTENANCEDATAMODEL.TaskState.State.FAILED || oldState == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
            lostTaskName = taskName;
        }
    }

    boolean isEmpty() {
        return queuedSubTasksDelta == 0
                && scheduledSubTasksDelta == 0
                && runningSubTasksDelta == 0
                && processedSubTasksDelta == 0
                && okTasksDelta == 0
                && Strings.isNullOrEmpty(lostTaskName);
    }

    MAINTENANCEDATAMODEL.SuperTaskProgress apply(MAINTENANCEDATAMODEL.SuperTaskProgress oldProgress) {
        if (isEmpty()) {
            return oldProgress;
        }
        MAINTENANCEDATAMODEL.SuperTaskProgress.Builder progress = oldProgress.toBuilder();
        // The counters are written without clamping, so a stale delta could store a negative value
        // when assertions are off.
        progress.setSubTaskQueued(oldProgress.getSubTaskQueued() + queuedSubTasksDelta);
        assert progress.getSubTaskQueued() >= 0 : "invalid number of queued subtasks " + progress.getSubTaskQueued();

        progress.setSubTaskScheduled(oldProgress.getSubTaskScheduled() + scheduledSubTasksDelta);
        assert progress.getSubTaskScheduled() >= 0 : "invalid number of scheduled subtasks " + progress.getSubTaskScheduled();

        progress.setSubTaskRunning(oldProgress.getSubTaskRunning() + runningSubTasksDelta);
        assert progress.getSubTaskRunning() >= 0 : "invalid number of running subtasks " + progress.getSubTaskRunning();

        progress.setSubTaskProcessed(oldProgress.getSubTaskProcessed() + processedSubTasksDelta);
        assert progress.getSubTaskProcessed() >= 0 : "invalid number of processed subtasks " + progress.getSubTaskProcessed();

        progress.setTasksOk(oldProgress.getTasksOk() + okTasksDelta);
        assert progress.getTasksOk() >= 0 : "invalid number of ok subtasks " + progress.getTasksOk();

        if (!Strings.isNullOrEmpty(lostTaskName)) {
            // Only a rise in processed appends the name. Any other case, such as FAILED back to a
            // non-terminal state or to FINISHED, removes it.
            if (processedSubTasksDelta > 0) {
                progress.addTaskLost(lostTaskName);
            } else {
                // A copy is edited because the message's repeated field is replaced as a whole.
                // Only the first matching name is removed, and the list is left as it was if the
                // name is absent.
                List<String> losts = new ArrayList<>(oldProgress.getTaskLostList());
                boolean removed = losts.remove(lostTaskName);
                if (removed) {
                    progress.clearTaskLost().addAllTaskLost(losts);
                }
            }
        }
        return progress.build();
    }
}
