/*
 * Answers replica operations for a file whose role is UNKNOWN or WAIT_FOR_LEASE, without running
 * them. The only state is the role given at construction, which getReplicaState returns. Writes,
 * reads, truncates, syncs, commits, queries and backup setup are each answered with one shared
 * internal error. The error goes to the ResponseSink or CompletionHandler the call brings, with
 * the execution context passed in directly or read from the given Task. getQueue and
 * sendDeviceClassRequest throw instead of reporting.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.GlobalTypes.DeviceClass;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE.WriteRequest.TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.List;

/**
 * Replica state handler for files in state UNKNOWN or WAIT_FOR_LEASE. All
 * operations are rejected.
 */
class WaitForLeaseOperationHandler implements ReplicaOperations {

    /**
     * One shared error instance is returned for every rejected operation.
     */
    private static final RPC.RPCHeader.ErrorResponse RESETTING_ERROR = 
            ErrorResponses.internalError("File is currently resetting.");

    /**
     * Fixed at construction, so moving between UNKNOWN and WAIT_FOR_LEASE takes a new handler
     * instance.
     */
    private final ReplicaRole state;

    /**
     * The role check runs only with assertions enabled. With them off, any role is stored and
     * later returned as is.
     */
    WaitForLeaseOperationHandler(ReplicaRole state) {
        // Only the two waiting roles are valid. Any other role should use a different handler.
        assert state == ReplicaRole.UNKNOWN || state == ReplicaRole.WAIT_FOR_LEASE;
        this.state = state;
    }

    @Override
    public ReplicaRole getReplicaState() {
        // Returns the stored role unchanged. A handler built with WAIT_FOR_LEASE reports
        // WAIT_FOR_LEASE, so callers can tell which waiting state the file is in.
        return state;
    }

    /**
     * No resources or queued work are held, so calling this any number of times has no effect.
     */
    @Override
    public void shutdown() {
        // nothing to do.
    }

    /**
     * The new quorum value is ignored, so the quorum stays as it was.
     */
    @Override
    public void resizeQuorum(ReplicationFileRef finfo, int newQuorum, ResponseSink sink,
            ExecutionPolicy context) {
        // Every request gets the same resetting error, reported through the sink or completion
        // handler it came with. No file state is touched.
        sink.submitError(RESETTING_ERROR, context);
    }

    @Override
    public boolean isReady() {
        // Never ready, so callers must not expect queued work to proceed while in this state.
        return false;
    }

    @Override
    public EpochCounter getQueue() {
        // There is no operation queue in this state. Asking for one throws instead of returning
        // null.
        throw new IllegalStateException("Should not be called for file in state WAITING_FOR_LEASE.");
    }

    @Override
    public void sendDeviceClassRequest(GlobalTypes.DeviceClass dc, ReplicationFileRef fileinfo,
            CompletionHandler completionHandler, Task task) {
        // This throws, unlike the other methods, which report an error. Device class requests must
        // not reach this handler.
        throw new UnsupportedOperationException("WaitForLeaseOperationHandler must not be initialized");
    }

    /**
     * The flags, device list, buffer and write response are all ignored. Only the completion
     * handler is used.
     */
    @Override
    public void writeObject(ReplicationFileRef fileinfo, long osdId, boolean updateMtime,
            boolean updateVolumeStats, boolean updateSetMaxFileSize, boolean noLease,
            boolean noTimeouts, List osds, ReusableBuffer data, EcCommitOptions ecCommitOptions,
            GlobalTypes.OSDWriteResponse response, STORAGESERVICE.WriteRequest.TruncateParameter maxAllocationParameter,
            CompletionHandler completionHandler, Task task) {
        // Operations that take a CompletionHandler get the error in the task's own execution
        // context.
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    /**
     * Mixes the two reporting styles: it uses a ResponseSink, like the sink-based methods, but
     * takes its context from the Task, like the completion-handler methods.
     */
    @Override
    public void writeReplicaObject(ReplicationFileRef fileinfo, ObjectWrite write,
            long readFileSize, long osdId, long replLength, boolean updateMtime,
            boolean updateVolumeStats, boolean updateSetMaxFileSize, boolean noLease, ReusableBuffer data,
            EcCommitOptions ecCommitOptions, int replicateToN, ResponseSink sink, Task task) {
        sink.submitError(RESETTING_ERROR, task.getContext());
    }

    /**
     * The stripe's version, replica list and data are ignored. The error is scheduled in the
     * context passed in.
     */
    @Override
    public void writeStripe(ReplicationFileRef fileinfo, long osdId, long replLength,
            long objectVersion, List replicas,
            ObjectWrite write, ReusableBuffer writeData, EcCommitOptions ecCommitOptions, int replicateToN, ResponseSink sink,
            ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    @Override
    public void deleteObject(ReplicationFileRef fileinfo, ResponseSink sink,
            ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * The whole operation list is rejected with one error, not one error per entry. An empty list
     * gets the same error.
     */
    @Override
    public void replayOperations(ReplicationFileRef fileinfo, List operations, EcCommitOptions ecCommitOptions,
            int replicateToN, ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * The state parameter shadows the field of the same name. It is ignored, and the stored role
     * does not change.
     */
    @Override
    public void setReplicaState(ReplicationFileRef fileinfo,
            STORAGESERVICEREPLICATION.ReplicaState state, ResponseSink sink,
            ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * The version and device list are ignored, so the replica list known here does not change.
     */
    @Override
    public void updateReplicaList(ReplicationFileRef fileinfo, int version,
            List osds, ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * Reads are rejected as well as writes, including checksum-only reads.
     */
    @Override
    public void readObjectEc(ReplicationFileRef fileinfo, long objectId,
            long osdId, int osdIndex, boolean checksumOnly, boolean skipCache,
            STORAGESERVICE.ReadEcOptions ecOptions, GlobalTypes.OSDWriteResponse writeResponse,
            FILEDATAMODEL.FileAccessCapability.Mode mode,
            ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * Like the other completion-handler methods, the error is delivered through the task's own
     * context, not the caller's thread.
     */
    @Override
    public void syncObject(ReplicationFileRef replicaInfo, long osdId,
            long replLength, EcCommitOptions ecWriteOptions, CompletionHandler completionHandler, Task task) {
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    /**
     * None of the copy options change the outcome. The same error is reported whatever flags are
     * set.
     */
    @Override
    public void copyObject(ReplicationFileRef replicaInfo, long osdId, boolean syncOnClose,
            boolean syncCommit, List replicatedObject, long lastWriteTimestamp,
            CompletionHandler completionHandler, Task task) {
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    /**
     * Version lookups fail too, so no object version can be read while waiting for the lease.
     */
    @Override
    public void fetchObjectVersion(ReplicationFileRef replicaInfo,
            long osdId, CompletionHandler completionHandler, Task task) {
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    @Override
    public void verifyObjectVersion(ReplicationFileRef replicaInfo,
            long osdId, CompletionHandler completionHandler, Task task) {
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    @Override
    public void setObjectFlag(ReplicationFileRef replicaInfo, boolean setStable,
            ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * The truncate epoch and lock flag are ignored. Nothing is committed or locked.
     */
    @Override
    public void commitObject(ReplicationFileRef replicaInfo, long osdId, long replicaLength,
            long truncateEpoch, boolean isLocked,
            CompletionHandler completionHandler, Task task) {
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    @Override
    public void truncateRange(ReplicationFileRef replicaInfo, long osdId, long lastCleanOffset,
            long lastUsedOffset, long newLocalFileSize, long truncateEpoch, ResponseSink sink,
            Task context) {
        // This method takes a Task rather than an ExecutionPolicy, so the context is read from the
        // task.
        sink.submitError(RESETTING_ERROR, context.getContext());
    }

    /**
     * The new length is not checked, so a zero or negative length gets the same error as any
     * other.
     */
    @Override
    public void truncateObject(ReplicationFileRef info, long version,
            boolean syncOnClose, boolean syncCommit, int newLength,
            ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * Takes only an id and no file reference. The id is not looked up before the error is
     * reported.
     */
    @Override
    public void releaseObject(long osdId, ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * The id collection is not examined, so an empty collection gets the same error as a full one.
     */
    @Override
    public void queryObjects(ReplicationFileRef info, Collection osdIds,
            CompletionHandler completionHandler, Task task) {
        completionHandler.submitError(RESETTING_ERROR, task.getContext());
    }

    /**
     * Backup initialization cannot start from this state, whatever start state is requested.
     */
    @Override
    public void initializeBackup(ReplicationFileRef info,
            STORAGESERVICEREPLICATION.BackupInitializationState startState, ResponseSink sink,
            ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    @Override
    public void removeObject(long deviceId, ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * The execution priority has no effect. High- and low-priority resets are rejected alike.
     */
    @Override
    public void resetBackup(ReplicationFileRef info,
            STORAGESERVICEREPLICATION.BackupResetState startState,
            ExecutionPriority executionPriority, ResponseSink sink, ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * No lock is taken or recorded, so the caller keeps no lock after this error.
     */
    @Override
    public void lockObject(ReplicationFileRef replicaInfo, ResponseSink sink,
            ExecutionPolicy context) {
        sink.submitError(RESETTING_ERROR, context);
    }

    /**
     * Like truncateRange, this gets a Task instead of an ExecutionPolicy and reads the context
     * from it.
     */
    @Override
    public void fetchObject(ReplicationFileRef replicaInfo, ResponseSink sink,
            Task context) {
        sink.submitError(RESETTING_ERROR, context.getContext());
    }

}
