/*
 * Defers a replica removal or database deletion until the log entry that caused it has been
 * stored. On success it logs the change and hands the target state, together with the original
 * completion, to setStateAsync, so the caller hears back only after the state change. On failure
 * it forwards the error without changing the state. LogApplier creates it for live REPLICA_REMOVE
 * and DB_DELETE entries.
 */
package com.peldavik.replication.log;

import com.peldavik.b.f.log.LogEntry;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class ReplicaRemovalCallback extends com.peldavik.foundation.concurrent.Callback {
    final DatabaseState newState;
    final Database database;
    final LogEntry entry;
    final Callback completion;
    final LogApplier owner;

    ReplicaRemovalCallback(LogApplier owner, DatabaseState newState, Database database, LogEntry entry, Callback completion) {
        this.owner = owner;
        this.newState = newState;
        this.database = database;
        this.entry = entry;
        this.completion = completion;
    }

    public void runStateChange(Void result) {
        // Only DELETED and NOT_EXISTING are expected; any other state trips the assertion below.
        if (newState == DatabaseState.DELETED) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Executing database deletion %s (LSN: %s)", owner.databaseName, database.getName(), entry.getLsn());
        } else {
            assert newState == DatabaseState.NOT_EXISTING : newState;
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Removing this replica from database %s, deleting all persistent state (LSN: %s)", owner.databaseName, database.getName(), entry.getLsn());
        }
        // The completion is passed on rather than called here, so its outcome is that of the state
        // change.
        database.setStateAsync(newState, completion);
    }

    public void failWith(RPC.RPCHeader.ErrorResponse cause) {
        completion.onFailure(cause);
    }

    @Override
    public void handle(Object result) {
        runStateChange((Void) result);
    }

    @Override
    public void onError(Object cause) {
        failWith((RPC.RPCHeader.ErrorResponse) cause);
    }
}
