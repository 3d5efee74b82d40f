package com.peldavik.metadata.mirror;

import java.util.Collection;

/**
 * Deletes the data of files removed from a volume, in queues by stream id (e.g. one per mirrored
 * volume): a queue is started, given the keys of files to delete, and stopped.
 */
public interface DeleteListener {

    /**
     * A stream's queue is started before its deleteFiles and stopQueue calls.
     */
    void startQueue(String streamId, String volume);

    void stopQueue(String streamId, boolean fetchRemainingEvents);

    void deleteFiles(String streamId, Collection keys);
}
