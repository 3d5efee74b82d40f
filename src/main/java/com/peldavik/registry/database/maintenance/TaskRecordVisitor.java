package com.peldavik.registry.database.maintenance;

import com.google.protobuf.Message;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

/**
 * Hands each stored task state to a task visitor as a task record; the visitor may stop the walk.
 */
class TaskRecordVisitor implements RecordVisitor<Message> {
    private final TaskVisitor taskVisitor;

    TaskRecordVisitor(TaskVisitor taskVisitor) {
        this.taskVisitor = taskVisitor;
    }

    @Override
    public boolean visit(String key, Message record) {
        // The cast requires every stored record to be a PersistentTaskState. The visitor's result
        // passes straight through; true stops the walk.
        return taskVisitor.accept(new TaskRecord((PersistentTaskState) record));
    }
}
