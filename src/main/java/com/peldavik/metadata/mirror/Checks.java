package com.peldavik.metadata.mirror;

import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Told of the LSN of each source log entry applied to a mirror, to confirm it to the source.
 */
public interface Checks {

    void updateLsn(LogSequenceNumber lsn);
}
