package com.peldavik.systemstate;

import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * A task record of the system state cache, with the log position of the state it holds. Entries
 * order by task id.
 */
class TaskEntry extends TaskRecord implements Comparable<TaskEntry> {

    private volatile LogSequenceNumber lsn;

    TaskEntry(PersistentTaskState data, LogSequenceNumber lsn) {
        super(data);
        this.lsn = lsn;
    }

    LogSequenceNumber getLsn() {
        return lsn;
    }

    /** Takes a newer state of the same task in place. */
    synchronized void update(LogSequenceNumber newLsn, PersistentTaskState data) {
        // Only a state of the same task may be taken; setState derives the id again from the new
        // descriptor.
        assert getId().toString().equals(data.getTaskDescriptor().getTaskId())
                : "update of " + getId() + " with " + data.getTaskDescriptor().getTaskId();
        setState(data);
        lsn = newLsn;
    }

    /**
     * @return true if the other entry's state is one this entry can take in place (the task
     *     index then need not change)
     */
    boolean isEquivalentTo(TaskEntry other) {
        return MaintenanceTaskIndex.matchesState(this, other.getTaskStateProto());
    }

    @Override
    public int compareTo(TaskEntry other) {
        // Ordering, and so equality in sorted sets, is by task id alone, not by state or log
        // position.
        return getId().compareTo(other.getId());
    }
}
