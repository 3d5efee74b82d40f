package com.peldavik.replication.state;

import com.peldavik.checkpoint.BlockCache;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

import java.io.File;

/**
 * One remote checkpoint being fetched into a new local checkpoint folder. The files are written
 * chunk by chunk (or linked to local files of the same content); commit completes the checkpoint
 * with the remote header, abort drops the folder.
 */
class CheckpointFetch {
    private final CheckpointSyncContext context;
    private final DBREPLICATION.GetStateResponse.CheckpointDescriptor checkpoint;
    private final LogSequenceNumber lsn;
    private final String checkpointFile;
    /**
     * Null until setReplicaSet is called; with none set, commit stores no override.
     */
    private DBDATAMODEL.ReplicaSet replicaSet;

    CheckpointFetch(CheckpointSyncContext context,
            DBREPLICATION.GetStateResponse.CheckpointDescriptor checkpoint) throws ErrorResponseException {
        this.context = context;
        this.checkpoint = checkpoint;
        this.lsn = new LogSequenceNumber(checkpoint.getLsn());
        // The folder is created here, so a fetch that fails after construction must call abort to
        // drop it.
        this.checkpointFile = context.getChunkCache().createCheckpointFile(context.getDatabaseName(), lsn,
                checkpoint.getHeader().getVersion());
    }

    CheckpointSyncContext getContext() {
        return context;
    }

    LogSequenceNumber getLsn() {
        return lsn;
    }

    /** The folder the chunks of this checkpoint are written to. */
    String getCheckpointId() {
        // The folder path as a string, the same value getDirectory wraps.
        return checkpointFile;
    }

    File getDirectory() {
        return new File(checkpointFile);
    }

    /** The replica set the database has from this checkpoint on (stored as override on commit). */
    void setReplicaSet(DBDATAMODEL.ReplicaSet replicaSet) {
        this.replicaSet = replicaSet;
    }

    /**
     * Writes the header, which makes the checkpoint complete; the checksum of the fetched files must
     * match the remote one.
     */
    void commit() throws ErrorResponseException {
        BlockCache store = context.getChunkCache();
        // The header is written first and then read back from the folder, so the checksum compared
        // is the one stored with the files.
        store.writeHeader(checkpointFile, checkpoint.getHeader());
        DBDATAMODEL.Checksum fetched = BlockCache.readCheckpointHeader(getDirectory()).getChecksum();
        // A remote header without a checksum skips the comparison. On a mismatch the folder is
        // deleted before throwing, so no incomplete checkpoint is left behind.
        if (checkpoint.getHeader().hasChecksum() && !fetched.equals(checkpoint.getHeader().getChecksum())) {
            abort();
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Checksum mismatch of checkpoint %s of database %s fetched from %s: %s, expected %s",
                    lsn, context.getDatabaseName(), context.getSourceDevice(), fetched,
                    checkpoint.getHeader().getChecksum());
        }
        // The replica set is stored only once the checksum has passed.
        if (replicaSet != null) {
            store.storeReplicaSet(context.getDatabaseName(), lsn, replicaSet);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Fetched checkpoint %s of database %s from %s",
                context.getTargetDevice(), lsn, context.getDatabaseName(), context.getSourceDevice());
    }

    void abort() {
        context.getChunkCache().deleteCheckpointFile(checkpointFile);
    }

    @Override
    public String toString() {
        return context.getDatabaseName() + "@" + lsn + " -> " + checkpointFile;
    }
}
