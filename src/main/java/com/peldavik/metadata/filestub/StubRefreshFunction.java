/*
 * Decides, inside ConcurrentHashMap.compute for a just-copied file, whether its pending task must
 * copy again or can be dropped. It asks the remote stub client for a stub newer than the copied
 * one, identified by creation time and version. If there is one, it is installed into the existing
 * task for another copy. If there is none, the task and its log position are removed; if the call
 * fails, the task is kept unchanged.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.replication.errors.ErrorChecks;

import java.util.function.BiFunction;

/**
 * Atomically replaces an old {@link StubCopyTask} by a new and copy-able one.
 */
class StubRefreshFunction
        implements BiFunction<Long, StubCopyTask, StubCopyTask> {
    final long fileId;
    final StubCopyTask stubTask;
    final StubCopyDispatcher dispatcher;

    StubRefreshFunction(StubCopyDispatcher dispatcher, long fileId, StubCopyTask stubTask) {
        this.dispatcher = dispatcher;
        this.fileId = fileId;
        this.stubTask = stubTask;
    }

    @Override
    public StubCopyTask apply(Long fileId, StubCopyTask existingTask) {
        try {
            // Runs while compute holds this file's map entry, so other updates for the same id see
            // either the old task or the resulting one.
            final MRCDATAMODEL.RemoteFileStub newStub =
                    dispatcher.volumeConnections.fetchRemoteFileStub(ByteString.copyFromUtf8(dispatcher.volumeId),
                            this.fileId,
                            stubTask.stub.getStubCreationTimestampMs(),
                            stubTask.stub.getStubVersion());

            if (newStub != null) {
                // The source changed while copying: keep the task with the new stub and copy again.
                StubCopyDispatcher.sourceChangedWhileCopying.add(dispatcher.volumeUuidTag, 1.0);
                // Counted as queued again because updateStub clears the copy token, so the next
                // dispatch pass can claim it.
                StubCopyDispatcher.queuedCopyTasks.add(dispatcher.volumeUuidTag, 1.0);

                existingTask.updateStub(newStub);
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Source changed during copy (new version %d), dispatching another copy %s",
                        newStub.getStubVersion(), stubTask);
                return existingTask;
            } else {
                // No newer stub: the copy is complete, drop the task.
                dispatcher.removeStub(stubTask);

                StubCopyDispatcher.filesToFetch.subtract(dispatcher.volumeUuidTag, 1.0);
                // Returning null makes compute remove the file's entry.
                return null;
            }
        } catch (ErrorResponseException e) {
            if (!ErrorChecks.isExpectedException(e)) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Error on stub removal, file %d: %s", this.fileId, e);
            }
            // Returning the existing task leaves the entry in place.
            return existingTask;
        }
    }
}
