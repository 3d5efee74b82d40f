/*
 * Mutable result of PrimaryResetTask.evaluateOutcome: the highest remote LSN, the replicas holding
 * it, two flags and the chosen outcome. handleOutcome reads it to pick the next step, and
 * fetchMissingState uses it to choose sources.
 */
package com.peldavik.db.task;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.DeviceId;

import java.util.ArrayList;
import java.util.List;

class ResetDecision {
    LogSequenceNumber highestRemoteLsn;
    List<DeviceId> sourceDevices;
    boolean majorityIncludesLocal;
    boolean allRepliesReceived;
    ResetOutcome outcome;

    ResetDecision() {
        super();
        this.highestRemoteLsn = LogSequenceNumber.ZERO;
        this.sourceDevices = new ArrayList<>();
        this.majorityIncludesLocal = false;
        this.allRepliesReceived = false;
    }
}
