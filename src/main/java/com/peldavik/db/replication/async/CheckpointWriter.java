package com.peldavik.db.replication.async;

import com.peldavik.database2.DatabaseSystem;
import com.peldavik.foundation.ErrorResponseException;

/**
 * Writes what a mirror subscription pulled into the local databases.
 */
public interface CheckpointWriter {

    /**
     * Throws ErrorResponseException when the pulled data cannot be written.
     */
    void write(DatabaseSystem databases) throws ErrorResponseException;

    void flush();
}
