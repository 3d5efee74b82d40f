/*
 * Maps a persisted task record to the keys under which the running-target index lists it; a null
 * result leaves the record out of the index. apply casts its argument to PersistentTaskState, so
 * an argument of any other type fails with ClassCastException.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

class RunningTargetFunction implements Function {
    public List targetsFor(MAINTENANCEDATAMODEL.PersistentTaskState record) {
        // Null records and QUEUED tasks are never indexed. Root-type tasks get the single
        // empty-string key from noTargets. Other tasks get their running target, which can be
        // empty for a non-terminal task that has no target yet.
        if (record == null || record.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.QUEUED) {
            return null;
        }
        if (TaskTypes.isRootType(record.getTaskDescriptor().getTaskType())) {
            // meta tasks are only indexed while scheduled and not yet running anywhere
            return record.getRunningAtRpcTarget().isEmpty()
                    && record.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.SCHEDULED
                    ? TaskRecordStore.noTargets : null;
        } else if (TaskRecord.isTerminal(record.getTaskState())
                && record.getRunningAtRpcTarget().isEmpty()) {
            // remove tasks from the index
            return null;
        } else {
            // index normal tasks by their running target
            return Collections.singletonList(record.getRunningAtRpcTarget());
        }
    }

    @Override
    public Object apply(Object value) {
        return targetsFor((MAINTENANCEDATAMODEL.PersistentTaskState) value);
    }
}
