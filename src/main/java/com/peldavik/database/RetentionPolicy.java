package com.peldavik.database;

import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Decides which old log and checkpoint files of a database may be deleted.
 */
public interface RetentionPolicy {

    /** Whether a file whose entries end at lsn may be deleted. */
    boolean isDeletable(LogSequenceNumber lsn);

    /** Whether a file ending at lsn may be deleted against the file ending at otherLsn. */
    boolean isDeletableAgainst(LogSequenceNumber lsn, LogSequenceNumber otherLsn);

    /** Whether count files may be deleted. */
    boolean allowsDeletionOfCount(int count);
}
