/*
 * Accepts an object that was loaded from elsewhere and queues a LoadedObjectWriter to store it. If
 * the file is locked, the buffer is freed instead and the sink gets a replica-set-outdated error
 * on a deferred policy. Unlike the other ops, this path never runs inline: an unlocked file always
 * goes through enqueue. The write cost comes from the device profile given to the constructor,
 * based on the buffer's remaining bytes.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.DeviceAccess;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.dispatch.DeviceHandle;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;

public class WriteLoadedObjectOps extends StorageOperations implements DeviceHandle {

    final DeviceAccess store;
    private final DeviceProfile storeHandle;

    public WriteLoadedObjectOps(DeviceAccess store, StorageStage storageStage, DeviceProfile storeHandle) {
        super(storageStage);
        this.store = store;
        this.storeHandle = storeHandle;
    }

    @Override
    public void writeLoadedObject(ReplicatedFile file,
                                  ObjectWrite objectWrite, long writeOffset,
                                  ReusableBuffer data, boolean mustCreateNewObject,
                                  ResponseSink sink) {
        RequestTrace.logLine("StorageStage:writeLoadedObject");

        // These checks hold only when assertions are enabled.
        assert file != null;
        assert !objectWrite.isEmpty();
        assert objectWrite.getObjectNumber() >= 0;
        assert objectWrite.getObjectVersion() > 0;
        assert sink != null;
        assert data != null && data.remaining() > 0;

        // A locked file drops the write. The buffer is freed here because no task will take
        // ownership of it.
        if (file.isLocked()) {
            BufferPool.free(data);
            sink.submitError(
                    ObjectLoader.replicaSetOutdatedError, ExecutionPolicy.deferred());
        } else {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "write loaded object received (fid:%s o:%s v:%s)",
                        file.getFileId(),
                        objectWrite.getObjectNumber(),
                        objectWrite.getObjectVersion());
            }

            // The file id is the key the queued task is filed under.
            String key = file.getFileId();

            // Read before enqueue, while the buffer still holds the full payload. It is positive
            // only if the assertions above held.
            long requestBytes = data.remaining();
            // Here the estimate comes from the profile field, not from getThrottle as in the other
            // ops.
            double cost = storeHandle.estimateWriteMillis(requestBytes);

            // A write shorter than a full object forces creation of a new object.
            boolean partialObjectWrite = (requestBytes < file.getLockManager().getObjectSizeBytes(
            ));
            // For example, with an object size of 131072 bytes, a 65536-byte write is partial, so
            // createNewObject is true even if mustCreateNewObject is false. A 131072-byte write
            // sets it only when mustCreateNewObject is true.
            boolean createNewObject = mustCreateNewObject || partialObjectWrite;

            // New objects get 0 here; otherwise the object number is passed as proposedSize.
            long proposedSize = (createNewObject ? 0
                    : objectWrite.getObjectNumber());
            // The task is built with the flag and proposedSize derived above. For object 7 with no
            // new object, proposedSize is 7.
            enqueue(new LoadedObjectWriter(this, key, sink, createNewObject, file, objectWrite,
                    writeOffset, data, proposedSize, cost));
        }
    }
}
