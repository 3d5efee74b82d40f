/*
 * Writes an object whose data has been received for a replicated file, under the scheduling weight
 * and priority it was given. When run as a task, loadObject checks availability and the replica
 * set, takes a replication reference, counts the bytes and hands itself to the file's operations
 * handler as a disk writer. writeToDisk then opens the file, drops the write if a newer version or
 * a newer truncate exists, verifies checksums, writes the object and updates file size and
 * metrics. The buffer is returned to the pool when loadObject ends, whether or not it fails.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.FileHandle;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.ScrubCrc;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.metadata.ops.DiskObjectWriter;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.RPC.ErrorType;

import java.io.IOException;

/**
 * Writes an object to the storage device after it has been loaded. The write is dropped if a
 * newer object version is already stored or a newer truncate applies to the object.
 */
class LoadedObjectWriter extends StorageTask implements DiskObjectWriter {
    final WriteLoadedObjectOps    service;
    final String                  objectKey;
    final boolean                 primaryWrite;
    final ReplicatedFile          file;
    final ObjectWrite             objectId;
    final long                    operationId;
    final ReusableBuffer          buffer;
    final ResponseSink            requestQueue;
    final long                    sequenceNumber;
    final double                  cost;

    /**
     * Taken from WriteLoadedObjectOps, so the size check in writeToDisk runs only when assertions
     * are enabled for that class.
     */
    static final boolean assertionsDisabled
            = !WriteLoadedObjectOps.class.desiredAssertionStatus();

    LoadedObjectWriter(final WriteLoadedObjectOps service, final String expectedFileId,
            final ResponseSink requestQueue, final boolean primaryWrite, final ReplicatedFile file,
            final ObjectWrite objectId, final long operationId,
            final ReusableBuffer buffer, final long sequenceNumber,
            final double cost) {
        // Primary writes answer with the immediate execution policy; all other writes use the
        // bounded one.
        super(service, expectedFileId,
                requestQueue.asCallback(
                        primaryWrite ? ExecutionPolicy.immediate() : ExecutionPolicy.bounded()));
        this.service = service;
        this.objectKey = expectedFileId;
        this.requestQueue = requestQueue;
        this.primaryWrite = primaryWrite;
        this.file = file;
        this.objectId = objectId;
        this.operationId = operationId;
        this.buffer = buffer;
        this.sequenceNumber = sequenceNumber;
        this.cost = cost;
    }

    /**
     * Always returns null on success; every failure surfaces as an exception through the task. The
     * replication reference is closed and the buffer freed on every path out of the try block.
     */
    protected Void loadObject() throws FileLoadException, ErrorResponseException, IOException {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "storage write loaded object (f:%s o:%d v:%d ocid:%d)",
                    file.getFileId(), objectId.getObjectNumber(), objectId.getObjectVersion(),
                    operationId);
        }
        ReplicationFileRef fileRef = null;
        try {
            service.store.checkAvailable();
            // A non-null result means the replica set is outdated, and loading stops with the
            // shared outdated-replica-set error.
            if (file.checkReplicaSetOutdated() != null) {
                throw new ErrorResponseException(ObjectLoader.replicaSetOutdatedError);
            }

            // A null reference means the file has been closed, so loading stops with a storage
            // error.
            fileRef = file.acquireReplicationRef(true);
            if (fileRef == null) {
                throw new ErrorResponseException(RPC.ErrorType.STORAGE_ERROR,
                        "Object loading stopped on file close.");
            }
            file.addBytesReceived(buffer.remaining());

            file.getOperationsHandler()
                    .onObjectLoaded(fileRef.getFile(), objectId, operationId, this);
        } finally {
            if (fileRef != null) {
                fileRef.close();
            }
            BufferPool.free(buffer);
        }

        return null;
    }

    @Override
    public boolean writeToDisk() throws FileLoadException, ErrorResponseException, IOException {
        service.checkWritable();

        FileHandle fileHandle = service.openFileForWrite(file);
        if (!assertionsDisabled) {
            if (buffer.limit() > fileHandle.getMetadata().getObjectSizeBytes()) {
                throw new AssertionError(
                        buffer.limit() + " > " + fileHandle.getMetadata().getObjectSizeBytes());
            }
        }
        
        // Drop object write if version is outdated
        long storedObjectVersion = fileHandle.getObjectVersion(objectId.getObjectNumber());
        // Only a strictly newer stored version drops the write, so an equal version is written
        // again. Example: stored 5, received 5 is written; stored 6, received 5 is dropped.
        if (storedObjectVersion > objectId.getObjectVersion()) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "dropped object write due to outdated version: stored:%d received:%d",
                        storedObjectVersion, objectId.getObjectVersion());
            }
            return false;
        }
        if (StorageOperations.hasNewerTruncate(objectId, fileHandle.getTruncateOperations())) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "dropped object write due to outdated version: (o:%d; v:%d; tr:%s)",
                        objectId.getObjectNumber(),
                        objectId.getObjectVersion(), fileHandle.getTruncateOperations());
            }
            service.getStorageDevice().recordDiscardedObject();
            return false;
        }

        // Returns -1 when every block matches, otherwise the number of the failing block. The last
        // argument is true for every persistent format except the 4K-block-length header format.
        final int checksumErrorBlock =
                ScrubCrc.computeCrc(objectId,
                        buffer, file.getLockManager().getCrcType(), file.getFileId(),
                        file.getLockManager().getBlockSizeBytes(), file.getLockManager()
                                .getPersistentFormat()
                                != FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
        if (checksumErrorBlock != -1) {
            buffer.checkBufferNotFreed();
            service.getStorageDevice().recordWrongCrcReceived();
            throw new ErrorResponseException(RPC.ErrorType.OBJECT_CHECKSUM_MISMATCH,
                    "Checksum mismatch while loading object data to object# %d block# %d",
                    objectId.getObjectNumber(), checksumErrorBlock);
        }

        // Only for the last object of the file, and only when the data is shorter than a full
        // object, is the shorter length recorded before the write. Example: object size 64 KiB and
        // 10 KiB remaining sets length 10 KiB.
        if (objectId.getObjectNumber() == fileHandle.getLastObjectNumber()
                && buffer.remaining() < fileHandle.getMetadata().getObjectSizeBytes()) {
            fileHandle.setObjectLength(objectId.getObjectNumber(), buffer.remaining());
        }

        // EC commit options are attached only when the operation id is positive; otherwise null is
        // passed.
        WriteResult writeResult = fileHandle.write(objectId,
                false, true, false, false, -1,
                operationId > 0 ? new EcCommitOptions(operationId) : null, buffer,
                service.getStorageDevice().getDeviceWriteLatency());

        // Keeps the cached file size in step with the size the write response reports.
        file.setSize(writeResult.getResponse().getSizeInBytes());
        
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "wrote to disk (f:%s o:%d v:%d ocid:%d d:%s)",
                    file, objectId.getObjectNumber(), objectId.getObjectVersion(), operationId,
                    service.getStorageDevice().getDeviceId());
        }

        service.getStorageDevice().recordWrite(buffer.limit());
        
        return true;
    }

    @Override
    public boolean isRejected() {
        return primaryWrite;
    }

    @Override
    public long getSchedulingPriority() {
        return sequenceNumber;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public double getWeight() {
        return cost;
    }

    @Override
    public String getDescription() {
        return "writeLoadedObject";
    }

    @Override
    protected Object doWork() throws FileLoadException, ErrorResponseException, IOException {
        return loadObject();
    }
}
