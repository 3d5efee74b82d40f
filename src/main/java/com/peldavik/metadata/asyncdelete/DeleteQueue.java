/*
 * Files whose data is still to be deleted, kept per stream and worked through by the owner's
 * executor. The constructor schedules the queue at once, so each queue polls from creation until
 * shutdown cancels it. Each pass tries every file not in backoff. A success drops the file and a
 * failure is recorded on its retry state.
 */
package com.peldavik.metadata.asyncdelete;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The files of one stream whose data is still to be deleted. The deleter's executor works through
 * them periodically: each file is tried again, with backoff, until its data is gone.
 */
class DeleteQueue implements Runnable {
    /**
     * One second serves as both the first delay and the pause between passes.
     */
    private static final TimeConstant pollInterval = new TimeConstant("asyncFileDeleter.pollInterval", 1, TimeUnit.SECONDS);

    final AsyncFileDeleter owner;
    final String streamId;
    final String volume;
    /**
     * A concurrent queue lets enqueue add files while a pass iterates and removes, without
     * locking.
     */
    private final Queue<DeleteRetryState> pending = new ConcurrentLinkedQueue<>();
    private final ScheduledFuture<?> task;

    DeleteQueue(AsyncFileDeleter owner, String streamId, String volume) {
        this.owner = owner;
        this.streamId = streamId;
        this.volume = volume;
        // With a fixed delay, the next pass starts a full interval after the previous one ends, so
        // slow deletes never overlap passes.
        this.task = owner.executor.scheduleWithFixedDelay(this, pollInterval.getInMs(), pollInterval.getInMs(),
                TimeUnit.MILLISECONDS);
    }

    void enqueue(LogSequenceNumber sequenceNumber, long fileId, FILEDATAMODEL.FileStorageDescriptor descriptor) {
        pending.add(new DeleteRetryState(descriptor, fileId, sequenceNumber, 0, volume, owner.client));
    }

    @Override
    public void run() {
        long now = Clock.currentTimeMillis();
        for (Iterator<DeleteRetryState> it = pending.iterator(); it.hasNext(); ) {
            DeleteRetryState state = it.next();
            // A file still backing off stays queued untouched until a later pass.
            if (state.isBackingOff(now)) {
                continue;
            }
            if (state.attemptDelete()) {
                it.remove();
            } else {
                // The failure goes on the file's retry state, which later decides whether it is
                // backing off.
                state.recordFailure();
            }
        }
    }

    void shutdown() {
        // Passing false lets a running pass finish; files still pending are only counted in the
        // log, not deleted.
        task.cancel(false);
        if (!pending.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Stopped async file deleter job queue, id \"%s\", with %d files left",
                    streamId, pending.size());
        }
    }
}
