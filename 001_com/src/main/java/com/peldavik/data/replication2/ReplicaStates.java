package com.peldavik.data.replication2;

/**
 * The handlers of a file replica that has no role yet. They keep no state beyond their role, so
 * one instance of each is shared by all files.
 */
public final class ReplicaStates {

    private static final ReplicaOperations INITIAL =
            new WaitForLeaseOperationHandler(ReplicaRole.UNKNOWN);

    private static final ReplicaOperations OPENING =
            new WaitForLeaseOperationHandler(ReplicaRole.WAIT_FOR_LEASE);

    private ReplicaStates() {}

    /** The handler of a replica whose role is not known yet (UNKNOWN). */
    public static ReplicaOperations initial() {
        return INITIAL;
    }

    /** The handler of a replica that waits for its lease (WAIT_FOR_LEASE). */
    public static ReplicaOperations openingState() {
        return OPENING;
    }
}
