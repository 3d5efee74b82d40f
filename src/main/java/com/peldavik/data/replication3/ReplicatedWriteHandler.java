/*
 * Entry point for replicated writes on this device, both as primary and as backup. write tries
 * three paths in order. First is an initial fast path that sends straight to the peers when the
 * file reference can be upgraded to a write lock for a plain, aligned, non-transactional write
 * without truncation. Second is a direct local path, taken when the task is not background and the
 * file has ready operations in the PRIMARY role. Otherwise a queued WriteOperation goes to
 * replicate. backupWrite uses the last two paths with the BACKUP role, and queued jobs call the
 * same private helpers as the direct paths.
 */
package com.peldavik.data.replication3;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.FileLockHandle;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication2.PrimaryReplicaHandler;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.STORAGESERVICE.WriteRequest.TruncateParameter;

import java.util.List;

public class ReplicatedWriteHandler extends ReplicationBase {

    /**
     * Counts primary writes that ran through writeLocally directly instead of being queued.
     */
    private static final Counter BYPASS_WRITES_METRIC = new Counter("/data/replication/bypass_writes",
        Unit.NO_UNIT,
        "Number of writes that bypassed the replication stage.");
    /**
     * Incremented once for each writeToReplicas call that reaches the send.
     */
    private static final Counter INITIAL_FAST_WRITES_METRIC = new Counter(
        "/osd/replication/initial_fast_writes",
        Unit.NO_UNIT,
        "Number of times the initial fast write path was used.");
    /**
     * Incremented when a fast write covered a whole object and openReplicated was called.
     */
    private static final Counter INITIAL_FAST_WRITE_RESET_METRIC = new Counter(
        "/osd/replication/initial_fast_write_reset",
        Unit.NO_UNIT,
        "Number of times the a reset was triggered after initial fast writes.");

    /**
     * Builds the version counter for each fast ObjectWrite from the file's object and block sizes.
     * It is tied to this device's id at construction.
     */
    private final FastWriteVersions layout;
    
    public ReplicatedWriteHandler(ReplicationStage context) {
        super(context);
        layout = new FastWriteVersions(context.getDevice().getConfig().getDeviceId());
    }

    public void write(final ReplicatedFile fileCommand, long version,
                                final boolean sync, final boolean appendWrite, boolean extendOperation, final boolean writeTransactionally,
                                boolean unalignedWrite, List peers, ReusableBuffer data,
                                EcCommitOptions ecWriteOptions,
                                GlobalTypes.OSDWriteResponse currentSize,
                                TruncateParameter truncateParameter,
                                final Callback callback, Task task) {

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "replicated write received (f:%s)",
                    fileCommand.getFileId());
        }

        // The handle is closed when this block ends: after writeToReplicas returns on the fast
        // path, and before the direct or queued path otherwise.
        try (FileLockHandle fileRef= fileCommand.createReference()) {
            // The argument is true only for a non-transactional, aligned write with no truncate
            // parameter. If upgradeToWriteLock returns false, the request falls through to the
            // paths below.
            if (fileRef.upgradeToWriteLock(!writeTransactionally && truncateParameter == null && !unalignedWrite) ) {
                // initial fast writes path
                writeToReplicas(fileCommand, version, sync, appendWrite, extendOperation, writeTransactionally, peers, data,
                        ecWriteOptions, currentSize, callback, task);
                return;
            }
        }
        
        // Background tasks always skip the direct path and are queued. A request is also queued
        // when the replica operations are not ready yet (no lease, or operations pending).
        if (! task.isBackground()) {
            final ReplicaOperations operations = fileCommand.getReadyHandler();        
            if (operations != null) {
                if (rejectIfWrongRole(fileCommand, operations, ReplicaRole.PRIMARY, callback))
                    return;

                // Only direct primary writes are counted; queued ones are not.
                BYPASS_WRITES_METRIC.increment();
                writeLocally(operations, fileCommand, version, sync, appendWrite, extendOperation, writeTransactionally, unalignedWrite, peers, data, ecWriteOptions, currentSize, truncateParameter, callback, task);
                return;
            }
        }   
        
        ExecutionContext.logTraced("ReplSt:write:enqueue");
        
        // The job keeps every argument, including the data buffer, until replicate runs it.
        replicate(fileCommand, new WriteOperation(ReplicatedWriteHandler.this, fileCommand, task, callback,
                version, sync, appendWrite, extendOperation, writeTransactionally, unalignedWrite, peers, data, ecWriteOptions,
                currentSize, truncateParameter));
    }
    
    /**
     * Write data to the replicas using the {@link FileLockHandle#upgradeToWriteLock(boolean)} shortcut.
     */
    private void writeToReplicas(ReplicatedFile fileCommand, long version, boolean sync, boolean appendWrite,
                                 boolean extendOperation, boolean writeTransactionally, List peers, ReusableBuffer data,
                                 EcCommitOptions ecWriteOptions, GlobalTypes.OSDWriteResponse currentSize,
                                 final Callback callback, Task task) {
        // A null peer list fails the write with primaryDeletedError before anything is built or
        // sent.
        final List<DeviceTarget> replicas = fileCommand.getPeers();
        if (replicas == null) {
            callback.onFailure(ReplicaOperations.primaryDeletedError);
            return;
        }
        
        final ObjectWrite objectWrite;
        boolean fullObjectWrite = false;
        
        // Building the ObjectWrite can throw ErrorResponseException; that error goes to the
        // callback and nothing is sent.
        try {
            objectWrite = new ObjectWrite(version, peers, fileCommand.getLockManager(), 
                layout.createCounter(fileCommand.getLockManager().getObjectSizeBytes(), fileCommand.getLockManager().getBlockSizeBytes()),
                data, writeTransactionally);
            // A full-object write is one that is not an extend and that ObjectWrite reports as
            // covering the whole object.
            fullObjectWrite = !extendOperation & objectWrite.isFullObject();
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }

        // The factor counts this device plus each peer: with two peers it is 3, and quorumSize
        // derives the quorum for that factor.
        final int replicationFactor = 1 + replicas.size();
        final int majoritySize = PrimaryReplicaHandler.quorumSize(replicationFactor);
        // Receives the peers, factor and quorum so that a failed round can be classified against
        // them.
        WriteResponseCallback2 forwardToBackups = new WriteResponseCallback2(
            ReplicatedWriteHandler.this, callback, replicas, fileCommand, replicationFactor, majoritySize);
        
        // The caller's callback is answered through forwardToBackups, not by this method.
        context.getDeviceHealth().sendInitialFastWrite(fileCommand, replicas, majoritySize, objectWrite,    
            sync,appendWrite, data, ecWriteOptions, forwardToBackups, task.getContext());
        
        INITIAL_FAST_WRITES_METRIC.increment();
        
        // After a full-object fast write the file is opened through openReplicated, right after
        // the send call returns.
        if(fullObjectWrite){
            context.openReplicated(fileCommand, task);
            INITIAL_FAST_WRITE_RESET_METRIC.increment();
        }
    }

    private void writeLocally(ReplicaOperations operations, ReplicatedFile fileCommand, long version, boolean sync,
                              boolean appendWrite, boolean extendOperation, boolean writeTransactionally,
                              boolean unalignedWrite, List peers,
                              ReusableBuffer data, EcCommitOptions ecWriteOptions,
                              GlobalTypes.OSDWriteResponse currentSize, TruncateParameter truncateParameter,
                              Callback callback, Task task) {
        ExecutionContext.logTraced("ReplSt:write:execute");

        // Null data counts as zero bytes sent.
        fileCommand.addBytesSent(data == null? 0: data.remaining());
        // The same ref is passed to writeObject and to ReplicaWriteCallback as its fence.
        ReplicationFileRef writePrimaryHandler = fileCommand.acquireReplicationRef(true);
        // Read from the ref's file so the error mapping on completion uses the replica set version
        // this write started under.
        final long replicaSetVersion = writePrimaryHandler.getFile().getReplicaSetVersion();
        operations.writeObject(
            writePrimaryHandler, version, sync, appendWrite, extendOperation, writeTransactionally, unalignedWrite, peers,
            data, ecWriteOptions, currentSize, truncateParameter,
             new ReplicaWriteCallback(this, writePrimaryHandler, callback, fileCommand, replicaSetVersion, operations), task);
    }

    public void backupWrite(ReplicatedFile fileCommand, ObjectWrite objectWrite, long expectedVersion,
                            long expectedEpoch, long expectedCommitId, boolean sync, boolean appendWrite, boolean extendOperation, boolean writeTransactionally, ReusableBuffer data,
                            EcCommitOptions ecWriteOptions, int fileSizeRequestThreshold,
                            Callback callback, Task task) {

        // Only an extend operation may arrive without data; this holds only when assertions are
        // enabled.
        assert data != null || extendOperation;
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "backup write received (f:%s o:%d size:%d v:%d expected:%d)",
                fileCommand.getFileId(), objectWrite.getObjectNumber(),
                data == null? 0: data.remaining(),
                objectWrite.getObjectVersion(), expectedVersion);

        if (! task.isBackground()) {
            final ReplicaOperations operations = fileCommand.getReadyHandler();        
            if (operations != null) {
                // Backup writes need the BACKUP role, where primary writes need PRIMARY.
                if (rejectIfWrongRole(fileCommand, operations, ReplicaRole.BACKUP, callback))
                    return;
    
                // Unlike write, the direct backup path increments no metric.
                writeBackupLocally(operations, fileCommand, objectWrite, expectedVersion, expectedEpoch, expectedCommitId, sync,
                                   appendWrite, extendOperation, writeTransactionally, data, ecWriteOptions, fileSizeRequestThreshold, callback, task);
                return;
            }
        }
        
        
        ExecutionContext.logTraced("ReplSt:bupWr:enqueue");
        replicate(fileCommand, new BackupWriteOperation(ReplicatedWriteHandler.this, 
                fileCommand, task, callback, objectWrite, expectedVersion, expectedEpoch, expectedCommitId, sync, appendWrite, extendOperation, writeTransactionally, data, ecWriteOptions, fileSizeRequestThreshold));
    }

    private void writeBackupLocally(ReplicaOperations operations, ReplicatedFile fileCommand, ObjectWrite objectWrite, long expectedVersion,
                                    long expectedEpoch, long expectedCommitId, boolean sync, boolean appendWrite, boolean extendOperation, boolean writeTransactionally, ReusableBuffer data,
                                    EcCommitOptions ecWriteOptions, int fileSizeRequestThreshold,
                                    Callback callback, Task task) {
        ExecutionContext.logTraced("ReplSt:bupWr:execute");

        // Counted as bytes received, the counterpart of addBytesSent on the primary path; null
        // data counts as zero.
        fileCommand.addBytesReceived(data ==null? 0: data.remaining());
        // Ownership of this ref passes to BackupWriteCallback, which closes it when the write
        // answers.
        ReplicationFileRef primaryRef = fileCommand.acquireReplicationRef(true);
        operations.writeReplicaObject(primaryRef, objectWrite, expectedVersion, expectedEpoch, expectedCommitId, sync, appendWrite, extendOperation, writeTransactionally,
                                      data, ecWriteOptions, fileSizeRequestThreshold, new BackupWriteCallback(this, callback, fileCommand, operations, primaryRef), task);
    }

    /** Queued {@link #write}. */
    static final class WriteOperation extends PrimaryReplicationJob {
        private final ReplicatedWriteHandler owner;
        /**
         * These fields hold write's arguments as given until performOperation replays them; the
         * buffer is the same object, not a copy.
         */
        private final long version;
        private final boolean sync;
        private final boolean appendWrite;
        private final boolean extendOperation;
        private final boolean writeTransactionally;
        private final boolean unalignedWrite;
        private final List peers;
        private final ReusableBuffer data;
        private final EcCommitOptions ecWriteOptions;
        private final GlobalTypes.OSDWriteResponse currentSize;
        private final TruncateParameter truncateParameter;

        WriteOperation(ReplicatedWriteHandler owner, ReplicatedFile file, Task task, Callback completion,
                long version, boolean sync, boolean appendWrite, boolean extendOperation, boolean writeTransactionally, boolean unalignedWrite, List peers, ReusableBuffer data, EcCommitOptions ecWriteOptions, GlobalTypes.OSDWriteResponse currentSize, TruncateParameter truncateParameter) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.version = version;
            this.sync = sync;
            this.appendWrite = appendWrite;
            this.extendOperation = extendOperation;
            this.writeTransactionally = writeTransactionally;
            this.unalignedWrite = unalignedWrite;
            this.peers = peers;
            this.data = data;
            this.ecWriteOptions = ecWriteOptions;
            this.currentSize = currentSize;
            this.truncateParameter = truncateParameter;
        }

        @Override
        void performOperation() {
            // The job passes itself as the Task, and the handler and callback come from
            // PrimaryReplicationJob at run time.
            owner.writeLocally(getHandler(), file, version, sync, appendWrite, extendOperation, writeTransactionally,
                    unalignedWrite, peers, data, ecWriteOptions, currentSize, truncateParameter, getCallback(), this);
        }
    }

    /** Queued {@link #backupWrite}. */
    static final class BackupWriteOperation extends BackupReplicationJob {
        private final ReplicatedWriteHandler owner;
        /**
         * These fields hold backupWrite's arguments as given, including the expected version,
         * epoch and commit id, until the job runs.
         */
        private final ObjectWrite objectWrite;
        private final long expectedVersion;
        private final long expectedEpoch;
        private final long expectedCommitId;
        private final boolean sync;
        private final boolean appendWrite;
        private final boolean extendOperation;
        private final boolean writeTransactionally;
        private final ReusableBuffer data;
        private final EcCommitOptions ecWriteOptions;
        private final int fileSizeRequestThreshold;

        BackupWriteOperation(ReplicatedWriteHandler owner, ReplicatedFile file, Task task, Callback completion,
                ObjectWrite objectWrite, long expectedVersion, long expectedEpoch, long expectedCommitId, boolean sync, boolean appendWrite, boolean extendOperation, boolean writeTransactionally, ReusableBuffer data, EcCommitOptions ecWriteOptions, int fileSizeRequestThreshold) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.objectWrite = objectWrite;
            this.expectedVersion = expectedVersion;
            this.expectedEpoch = expectedEpoch;
            this.expectedCommitId = expectedCommitId;
            this.sync = sync;
            this.appendWrite = appendWrite;
            this.extendOperation = extendOperation;
            this.writeTransactionally = writeTransactionally;
            this.data = data;
            this.ecWriteOptions = ecWriteOptions;
            this.fileSizeRequestThreshold = fileSizeRequestThreshold;
        }

        @Override
        void performOperation() {
            // Replays backupWrite's direct path, with the job itself as the Task.
            owner.writeBackupLocally(getHandler(), file, objectWrite, expectedVersion, expectedEpoch, expectedCommitId,
                    sync, appendWrite, extendOperation, writeTransactionally, data, ecWriteOptions, fileSizeRequestThreshold,
                    getCallback(), this);
        }
    }
}
