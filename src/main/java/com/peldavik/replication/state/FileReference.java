package com.peldavik.replication.state;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Where the content of a checkpoint file can be found: the file of the checkpoint at an LSN (a
 * local checkpoint, or one fetched earlier in the same plan).
 */
class FileReference {
    private final LogSequenceNumber lsn;
    private final DBDATAMODEL.CheckpointFileDescriptor file;

    /**
     * lsn names the checkpoint folder and the handle of file names the file inside it, as
     * ChunkCopier reads them.
     */
    FileReference(LogSequenceNumber lsn, DBDATAMODEL.CheckpointFileDescriptor file) {
        this.lsn = lsn;
        this.file = file;
    }

    /** The checkpoint that holds the content. */
    LogSequenceNumber getSource() {
        return lsn;
    }

    /** The file of that checkpoint that holds the content. */
    DBDATAMODEL.CheckpointFileDescriptor getTarget() {
        return file;
    }

    @Override
    public String toString() {
        // For example "<lsn>/a.dat".
        return lsn + "/" + file.getHandle();
    }
}
