package com.peldavik.maintenance;

import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState.OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.TaskRecord;

/**
 * The tasks a user who may only see or manage the copy-files tasks they own is allowed to: copy
 * files tasks started by that user.
 */
class RecordFilter {

    private final AuthorizedPrincipal principal;

    RecordFilter(AuthorizedPrincipal principal) {
        this.principal = principal;
    }

    boolean matches(TaskRecord task) {
        // All three must hold: a copy-files type, a user owner, and an owner name byte-equal to
        // the principal's. Tasks owned by anything else never match.
        return (task.getTaskType() == TaskType.COPY_FILES
                    || task.getTaskType() == TaskType.COPY_FILES_BATCH)
                && task.getOwnerType() == OwnerType.USER
                && task.getOwnerNameBytes().equals(principal.getUserNameBytes());
    }
}
