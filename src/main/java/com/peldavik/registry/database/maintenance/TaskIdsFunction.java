package com.peldavik.registry.database.maintenance;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Index key function of the sub task index: a sub task is indexed under the id of its parent
 * task; root tasks (and records without a valid id) are not indexed (null).
 */
class TaskIdsFunction implements Function {
    public List parentIdsFor(MAINTENANCEDATAMODEL.PersistentTaskState record) {
        if (record == null) {
            return null;
        }
        // An unparsable id gives a null TaskId, and so no index entry.
        TaskId taskId = TaskId.parse(record.getTaskDescriptor().getTaskId());
        if (taskId == null || taskId.isRoot()) {
            return null;
        }
        // The parent's id in its string form is the only key.
        return Collections.singletonList(taskId.getSuperTaskId().toString());
    }

    @Override
    public Object apply(Object value) {
        // A value of another type fails the cast with ClassCastException.
        return parentIdsFor((MAINTENANCEDATAMODEL.PersistentTaskState) value);
    }
}
