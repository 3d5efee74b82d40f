package com.peldavik.metadata.asyncdelete;

import com.peldavik.db.replication.async.StreamMonitor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.filestub.FileStubResolver;
import com.peldavik.metadata.mirror.DeleteListener;
import com.peldavik.metadata.volume.VolumeBackend;

/**
 * Follows the mirror stream of a volume (as its StreamMonitor): once the mirror's volume database
 * is ready, the delete queue of the volume (the queue the mirror's log applier hands deleted files
 * to, named by the local volume uuid) and the volume's file stub resolver run; when the stream ends
 * or its source is removed, the queue is stopped.
 */
public class AsyncDeleteTask implements StreamMonitor {

    private final String localVolumeUuid;
    private final String remoteVolumeUuid;
    private final DeleteListener deleteListener;
    private final FileStubResolver resolver;
    private final VolumeBackend backend;

    public AsyncDeleteTask(String localVolumeUuid, String remoteVolumeUuid, DeleteListener deleteListener,
                           FileStubResolver resolver, VolumeBackend backend) {
        this.localVolumeUuid = localVolumeUuid;
        this.remoteVolumeUuid = remoteVolumeUuid;
        this.deleteListener = deleteListener;
        this.resolver = resolver;
        this.backend = backend;
    }

    @Override
    public void markReady() {
        // The delete queue is started before the file stub resolver; the local uuid is passed as
        // both arguments.
        deleteListener.startQueue(localVolumeUuid, localVolumeUuid);
        resolver.start(true);
    }

    @Override
    public void recordIdle(String streamId) {
        // Idle is only logged, at debug level; the delete queue keeps running.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%d) Mirror stream %s of %s (source %s) is idle",
                backend.getDeviceId(), streamId, localVolumeUuid, remoteVolumeUuid);
    }

    @Override
    public void finish(String streamId, boolean aborted) {
        // A stream that ends normally passes true to stopQueue, an aborted one false.
        deleteListener.stopQueue(localVolumeUuid, !aborted);
    }

    @Override
    public void remove(String streamId) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%d) Source volume %s of mirror %s was removed, stopping its delete queue",
                backend.getDeviceId(), remoteVolumeUuid, localVolumeUuid);
        // A removed source is handled like an aborted stream: the queue is stopped with false.
        deleteListener.stopQueue(localVolumeUuid, false);
    }
}
