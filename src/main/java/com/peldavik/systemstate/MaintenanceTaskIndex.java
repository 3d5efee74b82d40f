/*
 * Indexes maintenance task entries by id and keeps several derived views in step with that map:
 * the runnable (active) entries, the active ids per task type, the latest begin timestamp per
 * type, and the terminated entry with the latest end per type. addTask and removeTask are
 * synchronized and update all views together. The getters take no lock. clear empties every view
 * but keeps one id set per type.
 */
package com.peldavik.systemstate;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Mutable index for maintenance tasks.
 *
 * Keeps track of latest terminated tasks by task type.
 *
 * <p>
 * A map of all stored task records is maintained internally for external access.
 *
 */
class MaintenanceTaskIndex {
    /**
     * Default latest begin time for a type that has had no task.
     */
    private static final long ZERO_TIMESTAMP = 0L;

    private final ConcurrentMap<TaskId, TaskEntry> tasksById;
    /**
     * A skip-list set, so the ordering of TaskEntry decides both the iteration order and which
     * entries count as duplicates.
     */
    private final Collection<TaskEntry> runnableTasks;
    private final EnumMap<MAINTENANCEDATAMODEL.TaskType, Long> latestBeginTimestamps;
    private final EnumMap<MAINTENANCEDATAMODEL.TaskType, TaskRecord> terminatedTasks;
    /**
     * Filled with an empty set for every type in the constructor, so get(type) never returns null.
     */
    private final EnumMap<MAINTENANCEDATAMODEL.TaskType, Set<TaskId>> activeTaskIdsByType;

    MaintenanceTaskIndex() {
        super();
        this.runnableTasks = new ConcurrentSkipListSet<TaskEntry>();
        this.tasksById = new ConcurrentSkipListMap<TaskId, TaskEntry>();
        this.latestBeginTimestamps = new EnumMap<>(MAINTENANCEDATAMODEL.TaskType.class);
        this.terminatedTasks = new EnumMap<>(MAINTENANCEDATAMODEL.TaskType.class);
        this.activeTaskIdsByType = new EnumMap<MAINTENANCEDATAMODEL.TaskType, Set<TaskId>>
            (MAINTENANCEDATAMODEL.TaskType.class);
        for (MAINTENANCEDATAMODEL.TaskType taskType : MAINTENANCEDATAMODEL.
                TaskType.values()) {
            activeTaskIdsByType.put(taskType, new ConcurrentSkipListSet<TaskId>());
        }
    }

    synchronized boolean addTask(TaskEntry newEntry) {
        final TaskId newId = newEntry.getId();
        final TaskEntry oldEntry = tasksById.get(newId);
        // Re-adding an equivalent entry under the same id changes nothing and returns false.
        if (oldEntry != null && oldEntry.isEquivalentTo(newEntry)) {
            return false;
        }

        assert oldEntry == null || !matchesState(oldEntry, newEntry.getTaskStateProto())
                : "Expensive reference exchange requested for " + newEntry;

        tasksById.put(newId, newEntry);

        final MAINTENANCEDATAMODEL.TaskType taskType = newEntry.getTaskType();
        // The latest begin time only grows. If 2000 is stored and a replacement begins at 1500,
        // 2000 stays.
        latestBeginTimestamps.put(taskType, Math.max(newEntry.getBeginTimestampMs(),
                    getLatestBeginTimestamp(taskType)));
        if (newEntry.isTerminated()) {
            TaskRecord current = getLatestTerminatedTask(taskType);
            // On equal end times the newer entry wins, because the comparison is >=.
            if (current == null || newEntry.getEndTimestampMs() >= current.getEndTimestampMs()) {
                terminatedTasks.put(taskType, newEntry);
            }
        }
        if (newEntry.isActive()) {
            runnableTasks.add(newEntry);
            activeTaskIdsByType.get(taskType).add(newId);
        }

        if (oldEntry == null) {
            return true;
        }

        assert oldEntry.getTaskType() == taskType: "old: " + oldEntry + " new: " + newEntry;
        // The old runnable entry is always replaced; the id stays only while the new entry is active.
        if (oldEntry.isActive()) {
            runnableTasks.remove(oldEntry);
            // Re-adding is needed because, if the old and new entries compare equal, the add above
            // was a no-op and the remove just dropped the element.
            if (newEntry.isActive()) {
                runnableTasks.add(newEntry);
            } else {
                activeTaskIdsByType.get(taskType).remove(newId);
            }
        }
        // The two-argument remove only deletes the mapping if it still points at the old entry, so
        // a later terminated task of the same type survives. No earlier terminated task is
        // restored afterwards.
        if (oldEntry.isTerminated() && !newEntry.isTerminated()) {
            terminatedTasks.remove(taskType, oldEntry);
        }
        return true;
    }

    /**
     * Synchronized like addTask; an unknown id is ignored.
     */
    synchronized void removeTask(TaskId id) {
        // An unknown id returns early. The latest begin timestamp is not lowered by a removal.
        final TaskRecord oldEntry = tasksById.remove(id);
        if (oldEntry == null) {
            return;
        }

        assert oldEntry.getId().equals(id)
            : "id: " + id + " task: " + oldEntry;

        final MAINTENANCEDATAMODEL.TaskType taskType = oldEntry.getTaskType();
        if (oldEntry.isTerminated()) {
            terminatedTasks.remove(taskType, oldEntry);
        }
        // Removing an element that was never added to these sets has no effect.
        if (!oldEntry.isTerminated() && !oldEntry.isInactive()) {
            runnableTasks.remove(oldEntry);
            activeTaskIdsByType.get(taskType).remove(id);
        }
    }

    TaskEntry getTask(TaskId id) {
        return tasksById.get(id);
    }

    Collection<TaskRecord> getAllTasks() {
        // A live read-only view of the map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(tasksById.values());
    }

    Collection<TaskEntry> getRunnableTasks() {
        // A snapshot copy, so callers can iterate it while tasks change.
        return new ArrayList<TaskEntry>(runnableTasks);
    }

    TaskRecord getLatestTerminatedTask(MAINTENANCEDATAMODEL.TaskType taskType) {
        return terminatedTasks.get(taskType);
    }

    Iterable<TaskRecord> getTerminatedTasks() {
        // A live view of the EnumMap values, at most one per task type.
        return terminatedTasks.values();
    }

    long getLatestBeginTimestamp(MAINTENANCEDATAMODEL.TaskType taskType) {
        return latestBeginTimestamps.getOrDefault(taskType, ZERO_TIMESTAMP);
    }

    Collection<TaskId> getActiveTaskIds(MAINTENANCEDATAMODEL.TaskType taskType) {
        return Collections.unmodifiableSet(activeTaskIdsByType.get(taskType));
    }

    void clear() {
        tasksById.clear();
        runnableTasks.clear();
        latestBeginTimestamps.clear();
        terminatedTasks.clear();
        // Keep one id set per task type, as created in the constructor.
        for (Set<TaskId> taskIds : activeTaskIdsByType.values()) {
            taskIds.clear();
        }
    }

    /**
     * The stored task matches only if it began no earlier than the new state's progress and agrees
     * on both the terminal and active flags. For example, a stored begin of 100 against a new
     * begin of 200 gives false.
     */
    static boolean matchesState(TaskRecord task,
            MAINTENANCEDATAMODEL.PersistentTaskStateOrBuilder newTaskState) {
        if (task.getBeginTimestampMs() < newTaskState.getTaskProgress().getBeginTimestampMs()) {
            return false;
        }
        if (task.isTerminated() != TaskRecord.isTerminal(newTaskState.getTaskState())) {
            return false;
        }
        if (task.isActive() != TaskRecord.isActive(newTaskState.getTaskState())) {
            return false;
        }
        return true;
    }
}
