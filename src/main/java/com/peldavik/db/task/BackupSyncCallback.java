/*
 * Finishes a backup sync that SyncTask starts. The catch-up replay reports a LogReplayState
 * through handle, or an error response through onError, and each is cast and routed to onFetched
 * or onFailed. Either way the replica role moves from BACKUP_SYNCING back to BACKUP before the
 * wrapped callback is completed.
 */
package com.peldavik.db.task;

import com.google.protobuf.TextFormat;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

class BackupSyncCallback extends Callback {
    final Database database;
    final SyncTask task;
    final Callback callback;

    BackupSyncCallback(SyncTask task, Database database, Callback callback) {
        this.task = task;
        this.database = database;
        this.callback = callback;
    }

    public void onFetched(LogReplayState replayState) {
        // Replica has been deleted while sync was running.
        if (!replayState.isStateFetchPending()) {
            // This goes through this object's own onFailure, not the wrapped callback. The return
            // skips the role transition and the backlog send below.
            onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.ENTITY_NOT_FOUND,
                "Aborting state fetching task for database %s because replica on %s has been "
                    + "deleted (%s)",
                task.replica.getDatabaseName(), task.localDevice, replayState.getState()));
            return;
        }

        // Cancellation is checked only after the fetch has finished, so a cancelled task still
        // logs the replay state it applied before failing with CANCELLED.
        if (task.isCancelRequested()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Backup sync database %s canceled, applied replay state %s, backlog %s, "
                    + "processed %s", task.localDevice, task.replicaState.getDatabaseName(),
                replayState, database.getReplicaBacklog(), replayState.getStatistics());
            onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED,
                "Aborted because backup sync task was cancelled"));
            return;
        }
        assert replayState.getState() != DatabaseState.DELETED : replayState;

        Logging.logMessage(Logging.LEVEL_INFO, this,
            "(d:%s) Backup sync successfully fetched and applied state for database %s, replay state"
                + " %s, backlog %s, processed %s", task.localDevice,
            task.replicaState.getDatabaseName(), replayState, database.getReplicaBacklog(),
            replayState.getStatistics());

        // The steps run in order: the role returns to BACKUP, then the database's current replica
        // backlog goes to the replayer, and only then is the wrapped callback told of success.
        task.replicaState.transitionState(ReplicaRole.BACKUP_SYNCING, ReplicaRole.BACKUP, false);
        task.replayer.sendBacklog(database, database.getReplicaBacklog());

        callback.onSuccess(null);
    }

    public void onFailed(RPC.RPCHeader.ErrorResponse errorResponse) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Backup sync for database %s failed: %s",
            task.localDevice, task.replicaState.getDatabaseName(),
            TextFormat.shortDebugString(errorResponse));
        // The role is reset as on success, so a failed sync leaves the replica in BACKUP, the role
        // that SyncTask.execute moves it out of.
        task.replicaState.transitionState(ReplicaRole.BACKUP_SYNCING, ReplicaRole.BACKUP, false);
        callback.onFailure(errorResponse);
    }

    @Override
    public void handle(Object result) {
        onFetched((LogReplayState) result);
    }

    @Override
    public void onError(Object error) {
        onFailed((RPC.RPCHeader.ErrorResponse) error);
    }
}
