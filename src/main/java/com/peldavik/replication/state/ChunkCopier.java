package com.peldavik.replication.state;

import com.peldavik.checkpoint.BlockCache;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts a checkpoint file into a fetched checkpoint from a local checkpoint file with the same
 * content, instead of fetching it again: a hard link where the file system allows it, else a copy.
 */
class ChunkCopier {
    private final BlockCache store;
    private final String databaseName;

    ChunkCopier(BlockCache store, String databaseName) {
        this.store = store;
        this.databaseName = databaseName;
    }

    void copy(File directory, DBDATAMODEL.CheckpointFileDescriptor file,
            LogSequenceNumber sourceLsn, DBDATAMODEL.CheckpointFileDescriptor source)
            throws ErrorResponseException {
        File from = new File(store.getCheckpointFolder(databaseName, sourceLsn), source.getHandle());
        File to = new File(directory, file.getHandle());
        try {
            // Handles may contain subfolders, so parents are created first. A failed mkdirs
            // surfaces as a failed link or copy.
            to.getParentFile().mkdirs();
            try {
                // A hard link shares the content without copying bytes. If the target exists, the
                // file systems differ, or links are unsupported, it falls back to a copy.
                Files.createLink(to.toPath(), from.toPath());
            } catch (IOException | UnsupportedOperationException e) {
                // REPLACE_EXISTING overwrites a file already left at the target.
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Link and copy failures alike are reported as IO_ERROR with both paths.
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Cannot copy checkpoint file %s to %s: %s",
                    from, to, e.getMessage());
        }
    }
}
