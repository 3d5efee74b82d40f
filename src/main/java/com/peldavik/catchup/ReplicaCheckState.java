package com.peldavik.catchup;

import com.google.common.base.Strings;
import com.peldavik.maintenance.FileStripe;

/**
 * The Result for ReplicaSetCatchUpTask containing the current state of the task.
 */
class ReplicaCheckState {

    String errorMessage;

    boolean skipped;

    /** Enclosing {@link ReplicaSetCatchUpTask} instance */
    final ReplicaSetCatchUpTask owner;

    /** Creates instance of {@link ReplicaCheckState} for a given {@link ReplicaSetCatchUpTask}. */
    ReplicaCheckState(ReplicaSetCatchUpTask owner) {
        this.owner = owner;
    }

    FileStripe getContext() {
        return owner.stripe;
    }

    boolean hasNoError() {
        // A skipped task never counts as error-free, even when no error message was recorded.
        return !skipped && Strings.isNullOrEmpty(errorMessage);
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
