package com.peldavik.db.task;

import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.replication.state.CatchupManager;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;

/**
 * <p>Asynchronously fetches and applies replica state on a backup device.
 */
public class SyncTask extends ReplicationTask {
    public static final String TASK_NAME = "BackupSyncTask";

    final ChunkRequest replica;
    final ReplicaSetState replicaState;
    final CatchupManager replayer;
    private final DatabaseSystem databases;

    /**
     *
     *
     * @param localDeviceId Replica device id of this backup device.
     * @param replica Replica state of database on backup device.
     * @param primary The peer device.
     * @param replicaState module to record and update replica states.
     * @param replayer Instance that runs the state replay.
     * @param databases The database system to find database to perform replay on.
     */
    public SyncTask(DeviceId localDeviceId, ChunkRequest replica, DeviceId primary,
        ReplicaSetState replicaState, CatchupManager replayer, DatabaseSystem databases) {
        // The task name holds the first excluded LSN and the primary, e.g. "BackupSyncTask-42-d2"
        // for LSN 42 from device d2.
        super(TASK_NAME + "-" + replica.getFirstLsnExcl() + "-" + primary, replica.getDatabaseName(),
            localDeviceId);
        this.replica = replica;
        this.replicaState = replicaState;
        this.replayer = replayer;
        this.databases = databases;
    }

    @Override
    public void execute(Callback callback) {
        // Moves the replica from BACKUP to BACKUP_SYNCING before anything can fail;
        // BackupSyncCallback moves it back on success or failure.
        replicaState.transitionState(ReplicaRole.BACKUP, ReplicaRole.BACKUP_SYNCING, true);
        final Database database;
        try {
            database = databases.getEntry(replica.getDatabaseName());
        } catch (ErrorResponseException e) {
            // The callback that resets the state is not created yet, so the state is moved back here.
            replicaState.transitionState(ReplicaRole.BACKUP_SYNCING, ReplicaRole.BACKUP, true);
            callback.onFailure(e.getErrorResponse());
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
            "(d:%s) Backup syncing task for database %s, requested state: %s, backlog %s started",
            localDevice, database, replica, database.getReplicaBacklog());

        try {
            // Registers the task with the database before catch-up starts, so the task is known
            // while it runs.
            database.registerTask(this);
        } catch (ErrorResponseException e) {
            replicaState.transitionState(ReplicaRole.BACKUP_SYNCING, ReplicaRole.BACKUP, true);
            callback.onFailure(e.getErrorResponse());
            return;
        }

        this.replayer
            .catchUp(database, replica, this, new BackupSyncCallback(this, database, callback));
    }
}
