/*
 * Keeps one DeleteQueue per stream id and routes file deletions to it as a DeleteListener.
 * startQueue creates a stream's queue, deleteFiles enqueues each FileKey's volume id, file id and
 * storage descriptor, and stopQueue removes the queue and shuts it down. Queues come from
 * DeleteQueueFactory, given this instance and the volume. Deletions for a stream not started, or
 * already stopped, are logged and dropped.
 */
package com.peldavik.metadata.asyncdelete;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.mirror.DeleteListener;
import com.peldavik.metadata.mirror.FileKey;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncFileDeleter implements DeleteListener {
    private static final IntegerConstant threadPoolSize = new IntegerConstant("asyncCopyDispatcher.threadPoolSize", 5);

    final ScheduledExecutorService executor;
    final JniClientAdapter client;
    /**
     * A concurrent map, so start, stop and delete calls may come from different threads without
     * extra locking.
     */
    private final ConcurrentMap streams;

    public AsyncFileDeleter(JniClientAdapter client) {
        this.client = client;
        this.streams = new ConcurrentHashMap();

        this.executor = Executors.newScheduledThreadPool(
                threadPoolSize.get(),
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat("AsyncCopyFileChangeListener-%d").build());
    }

    public void shutdown() {
        this.executor.shutdown();
        try {
            // Returns after at most 500 ms whether or not tasks finished; the result of
            // awaitTermination is not checked.
            this.executor.awaitTermination(500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Interrupted while waiting for shutdown of the threaded executor from copy dispatcher. This can usually be ignored");
        }
    }

    @Override
    public void startQueue(final String streamId, final String volume) {
        // computeIfAbsent keeps an existing queue for a repeated id, so a second start with
        // another volume is ignored, though the start is logged either way.
        streams.computeIfAbsent(streamId, new DeleteQueueFactory(this, volume));
        Logging.logMessage(Logging.LEVEL_INFO, this, "Started async file deleter job queue, id \"%s\"", streamId);
    }

    @Override
    public void stopQueue(final String streamId, boolean fetchRemainingEvents) {
        // After removal, later deleteFiles calls for this id are logged and dropped; stopping an
        // unknown id does nothing.
        DeleteQueue deleteQueue = (DeleteQueue) streams.remove(streamId);
        if (deleteQueue != null) {
            deleteQueue.shutdown();
        }
    }

    @Override
    public void deleteFiles(final String streamId, Collection keys) {
        final DeleteQueue queue = (DeleteQueue) streams.get(streamId);
        if (queue != null) {
            for (FileKey key : (Collection<FileKey>) keys) {
                queue.enqueue(key.volumeId, key.fileId, key.storageDescriptor);
            }
        } else {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Cannot process a file deletion for unknown stream, id \"%s\"", streamId);
        }
    }
}
