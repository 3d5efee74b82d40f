/*
 * Each constant is one kind of request a primary sends to its backups. It carries a camel-case
 * label, returned by getName, that is separate from the constant's own name(); the label is what
 * tags the quorum operation in logs.
 */
package com.peldavik.data.replication4;

/**
 * The replicated operations sent to backup replicas; the name labels the quorum operation in logs.
 */
enum ReplicationOp {
    GET_REPLICA_STATE("getReplicaState"),
    SEND_FORCE_BACKUP_RESET("sendForceBackupReset"),
    SEND_INITIAL_FAST_WRITE("sendInitialFastWrite"),
    SEND_UPDATE("sendUpdate"),
    SEND_UPDATE_EC_OBJECT_COMMIT_ID("sendUpdateEcObjectCommitId"),
    SEND_TRUNCATE_AND_WRITE("sendTruncateAndWrite"),
    SEND_TRUNCATE_SHRINK("sendTruncateShrink"),
    SEND_TRUNCATE_LOG("sendTruncateLog"),
    SEND_FILE_LOCK_LIST("sendFileLockList"),
    SEND_EC_COMMIT("sendEcCommit"),
    SEND_SYNC_FILE("sendSyncFile"),
    SEND_FREEZE_FILE("sendFreezeFile");

    private final String name;

    ReplicationOp(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
