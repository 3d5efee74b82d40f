package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskId;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.database.RecordIterable;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table2;
import com.peldavik.systemstate.TaskVisitor;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

public class TaskRecordStore {
    /**
     * Serialized records above this size are not written; the default is 1 << 20 = 1,048,576
     * bytes.
     */
    private static final LongConstant recordSizeLimit =
            new LongConstant("tasks.recordSizeLimitBytes", 1 << 20 /* 1 MiB */);
    private static final Counter3 recordSizeExceededMetric =
            new Counter3(
                    "/maintenance/task_record_size_limit_exceeded",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of times a task update was discarded, because the task record size limit has been exceeded.");

    public static final Function idsFunction = new TaskIdsFunction();
    /**
     * A single empty target string is the index key for schedulable meta tasks.
     */
    static final List noTargets = Collections.singletonList("");
    public static final Function targetsFunction = new RunningTargetFunction();

    /** keyed by the TaskId string */
    private final Table2 database;
    /** subtasks by parent task id */
    private final QuotaIndex targetIndex;
    /** tasks by running target */
    private final QuotaIndex subTaskIndex;

    public TaskRecordStore(Table2 database, QuotaIndex targetIndex, QuotaIndex subTaskIndex) {
        this.database = database;
        this.targetIndex = targetIndex;
        this.subTaskIndex = subTaskIndex;
    }

    public MAINTENANCEDATAMODEL.PersistentTaskState loadRecord(
            TaskId taskId, DatabaseTransaction tx) {
        return (MAINTENANCEDATAMODEL.PersistentTaskState) database.readCurrentIn(
                taskId.toString(), tx);
    }

    /**
     * Visits all task records in {@link TaskId} order.
     */
    public void writeProgressUpdate(RecordVisitor visitor) {
        // Visits the whole key range because both bounds are null.
        database.forEachInRange(null, null, visitor, true);
    }

    /**
     * @return an iterator that iterates over all task records in {@link TaskId} order.
     */
    public RecordIterable scanAllRecords() {
        return database.iterator();
    }

    /**
     * Visits the given tasks, or all task records in {@link TaskId} order starting with the given task.
     */
    public void updateTasks(
            final List taskIds,
            TaskId startTaskExclusive,
            TaskVisitor taskVisitor) {
        updateTasksAndNotify(taskIds, startTaskExclusive, taskVisitor, true);
    }

    /**
     * Visits the given tasks, or all task records in {@link TaskId} order starting with the given task.
     */
    public void updateTasksAndNotify(
            final List taskIds,
            TaskId startTaskExclusive,
            TaskVisitor taskVisitor,
            boolean reverseOrder) {
        TaskRecordVisitor visitor = new TaskRecordVisitor(taskVisitor);

        if (taskIds == null || taskIds.isEmpty()) {
            // An empty id list means visiting the whole range, bounded only by startTaskExclusive,
            // which becomes "" when it is null.
            database.forEachInRange(
                    null, startTaskExclusive == null ? "" : startTaskExclusive.toString(),
                    visitor,
                    reverseOrder);
        } else {
            // Explicit ids are visited by their string keys.
            database.forEachOf(
                    Lists.transform(taskIds, Functions.toStringFunction()),
                    visitor);
        }
    }

    /**
     * @param mainTask - main task 'this' list should include
     * @return list of all task id associated with mainTask
     */
    public SortedSet getTaskFamilyIds(MaintenanceTask mainTask) {
        // The family holds the root id and its direct subtask ids, in sorted order.
        assert mainTask.isRootTask() : "not a root task id " + mainTask;

        SortedSet taskIds = new TreeSet<>();
        taskIds.add(mainTask.getTaskId());
        for (String childId : (List<String>) mainTask.getSubTaskIdList()) {
            taskIds.add(new TaskId(childId));
        }
        return taskIds;
    }

    /**
     * @param rootTaskId - root task whose key prefix is searched
     * @return sorted ids of all tasks whose key starts with the root task id
     */
    public SortedSet getSubTaskIds(TaskId rootTaskId) {
        assert rootTaskId.isRoot() : "not a root task id " + rootTaskId;

        // Finds subtasks by key prefix on the root id string, so the results also include the
        // root's own key.
        Collection tasksWithPrefix =
                database.listKeysWithPrefix(rootTaskId.toString());
        SortedSet taskIds = new TreeSet<>();
        for (String task : (Collection<String>) tasksWithPrefix) {
            taskIds.add(TaskId.parse(task));
        }
        return taskIds;
    }

    /** Serialize and persist the record. */
    public MAINTENANCEDATAMODEL.PersistentTaskState persistTask(
            MaintenanceTask task, DatabaseTransaction tx) {
        // Unchanged tasks return null without a write, just like a record that was over the size
        // limit.
        if (!task.isChanged()) {
            return null;
        }
        MAINTENANCEDATAMODEL.PersistentTaskState state =
                task.toPersistentState();
        // sanity check record size
        int recordSize = state.getSerializedSize();
        // An oversized update is dropped instead of failing the transaction; the caller sees null
        // and the metric counts it.
        if (recordSize > recordSizeLimit.get()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Task update discarded for task id %s, because the update record size %s exceeds the limit %s",
                    task.getTaskId(),
                    UnitFormatter.formatBinaryBytes(recordSize),
                    UnitFormatter.formatBinaryBytes(recordSizeLimit.get()));
            recordSizeExceededMetric.increment();
            return null;
        }
        database.putIn(task.getPrimaryKey(), state, tx);
        return state;
    }

    /** Remove a task entry from the database. */
    public void removeRecord(TaskId taskId, DatabaseTransaction tx) {
        database.deleteIn(taskId.toString(), tx);
    }

    /** Lists all tasks registered for this RPC target. */
    public List listTasksForTarget(
            String target, DatabaseTransaction tx) {
        return subTaskIndex.lookupEntries(target, tx);
    }

    /** @return a new {@link TaskId} never used in the database. */
    public TaskId allocateNewRootId(DatabaseTransaction tx) {

        // start from the last key in use
        TaskId nextTask = TaskId.parse(database.getPreviousKey(null));

        // locate an id that hasn't been used yet
        do {
            nextTask = nextTask == null
                    ? new TaskId(new long[]{1L}) : nextTask.next();
            assert nextTask.isRoot() : "Not a root task id " + nextTask;
        } while (database.existsIn(nextTask.toString(), tx));
        return nextTask;
    }

    List loadSubTaskIds(String parentKey) throws ErrorResponseException {
        List entries =
                subTaskIndex.findFirstPrimaryKeys(parentKey, true);
        List subTaskIds =
                new ArrayList<>(entries.size());
        for (String primaryKey : (List<String>) entries) {
            TaskId subTaskId = TaskId.parse(primaryKey);
            assert subTaskId != null : "Invalid task primary key " + primaryKey;
            // With assertions disabled, keys that cannot be parsed are skipped instead of added as
            // null.
            if (subTaskId == null) {
                continue;
            }
            subTaskIds.add(subTaskId);
        }
        return subTaskIds;
    }
}
