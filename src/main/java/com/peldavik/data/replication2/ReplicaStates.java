package com.peldavik.data.replication2;

import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.replication4.BackupServiceClient;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;

/**
 * Makes the operations handler of a file replica for its role. The handlers of a replica without
 * a role yet keep no state beyond the role, so one instance of each is shared by all files.
 */
public class ReplicaStates {

    /**
     * These instances are shared by all files, which works only while they keep no per-file state.
     * Any such state added would be seen by every file.
     */
    private static final ReplicaOperations INITIAL =
            new WaitForLeaseOperationHandler(ReplicaRole.UNKNOWN);

    private static final ReplicaOperations OPENING =
            new WaitForLeaseOperationHandler(ReplicaRole.WAIT_FOR_LEASE);

    /**
     * The counter is static, so all primary handlers in the process add to one counter.
     */
    private static final Counter3 localRepairMetric = new Counter3(
            "/osd/replication/primary_object_fetches", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of objects a primary fetched from another replica because they were missing locally");

    private final ReplicationStage stage;
    private final BackupServiceClient deviceHealth;
    private final ObjectLoader fileCache;

    ReplicaStates(ReplicationStage stage, BackupServiceClient deviceHealth, ObjectLoader fileCache) {
        this.stage = stage;
        this.deviceHealth = deviceHealth;
        this.fileCache = fileCache;
    }

    /** The handler of a replica whose role is not known yet (UNKNOWN). */
    public static ReplicaOperations initial() {
        return INITIAL;
    }

    /** The handler of a replica that waits for its lease (WAIT_FOR_LEASE). */
    public static ReplicaOperations openingState() {
        return OPENING;
    }

    /** A new handler for a replica that became PRIMARY or BACKUP. */
    ReplicaOperations createState(ReplicaRole role) {
        // PRIMARY and BACKUP get a new instance on every call. UNKNOWN, WAIT_FOR_LEASE, FAILED and
        // ANY throw here.
        switch (role) {
        case PRIMARY:
            return new PrimaryReplicaHandler(stage, deviceHealth, fileCache, localRepairMetric);
        case BACKUP:
            return new BackupHandler(deviceHealth, fileCache);
        default:
            throw new IllegalArgumentException("No handler for role " + role);
        }
    }

    /** The handler of a failed replica: every operation gets the given error. */
    ReplicaOperations createFailedState(RPC.RPCHeader.ErrorResponse error) {
        // Each call gets its own handler carrying the given error.
        return new FailedOperationHandler(error);
    }
}
