/*
 * Function that builds a task-subject audit event for a stopped maintenance task. The event is
 * stamped with the current clock time, its action names the task type, and its comment is the one
 * message given at construction.
 */
package com.peldavik.registry.database.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.function.Function;

/**
 * Makes the audit event of a task the scheduler stopped, with a fixed message as its comment.
 */
class ConstantMessageFunction implements Function<MaintenanceTask, DIRDATAMODEL.AuditEvent> {
    /**
     * Held as bytes and set with setCommentBytes, so no string conversion is needed.
     */
    private final ByteString message;

    ConstantMessageFunction(ByteString message) {
        this.message = message;
    }

    @Override
    public DIRDATAMODEL.AuditEvent apply(MaintenanceTask task) {
        return DIRDATAMODEL.AuditEvent.newBuilder()
                .setTimestampMs(Clock.currentTimeMillis())
                .setAction("Stopped " + task.getTaskType() + " task")
                .setSubjectType(DIRDATAMODEL.AuditEvent.SubjectType.TASK)
                .setSubjectId(task.getId().toString())
                .setCommentBytes(message)
                .build();
    }
}
