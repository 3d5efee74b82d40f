/*
 * Stands in for a replica that has failed. It holds one ErrorResponse given at construction and
 * answers almost every replica operation by passing that error to the supplied handler or sink
 * through submitError, with no other effect. Operations that take a Task deliver on the task's
 * context, and those that take an ExecutionPolicy pass it straight through. getReplicaState
 * reports FAILED, isReady reports true, and only getQueue and sendDeviceClassRequest throw instead
 * of answering. The single field never changes after construction, so every call on one instance
 * reports the same error.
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

import java.util.Collection;
import java.util.List;

/**
 * Replica operations of a failed replica: every operation is answered with
 * the error the replica failed with.
 */
public class FailedOperationHandler implements ReplicaOperations {

    /**
     * Final and set once in the constructor, so every operation on this instance answers with this
     * same error for its whole lifetime.
     */
    private final RPC.RPCHeader.ErrorResponse error;

    /**
     * @see #getNotImplementedError() 
     */
    FailedOperationHandler(RPC.RPCHeader.ErrorResponse error) {
        // Only checked when assertions are enabled. A null error would otherwise reach every
        // handler below.
        assert error != null;
        this.error = error;
    }

    /**
     * Always FAILED, whatever error is stored, so callers can check the role without invoking any
     * operation.
     */
    @Override
    public ReplicaRole getReplicaState() {
        return ReplicaRole.FAILED;
    }

    /**
     * Callers must check the role before asking for the counter, because this throws an unchecked
     * exception rather than returning null.
     */
    @Override
    public EpochCounter getQueue() {
        // A failed replica has no version counter, so primary-only access is rejected.
        throw new IllegalStateException("Unsupported primary operation");
    }

    /**
     * None of the write arguments are read; the data buffer, pages and truncate parameters are
     * ignored, and only the handler and the task's context are used.
     */
    @Override
    public void writeObject(ReplicationFileRef caller, long lastEpoch, boolean objectIsFull, boolean isTiered, boolean isAligned, boolean againstCurrentVersion, boolean truncateBeyondEof, List write, ReusableBuffer data, EcCommitOptions pages, GlobalTypes.OSDWriteResponse callbackBuilder, STORAGESERVICE.WriteRequest.TruncateParameter ecParams, CompletionHandler handler, Task callback) {
        // Every operation completes immediately with the stored error instead of doing any work.
        // Task-based methods answer through the task's context. Operations that take a
        // CompletionHandler use handleCompletion, and those that take a ResponseSink use
        // submitError.
        handler.submitError(error, callback.getContext());
    }

    /**
     * Callers that reach this method on a failed replica get an exception on their own thread
     * rather than an error on the handler, so they must not rely on the handler being called.
     */
    @Override
    public void sendDeviceClassRequest(GlobalTypes.DeviceClass deviceClass, ReplicationFileRef caller,
                                       CompletionHandler handler, Task task) {
        // Unlike the other operations, this one throws instead of reporting the stored error.
        throw new UnsupportedOperationException("FailureOperationHandler must not be initialized");
    }

    @Override
    public void writeStripe(ReplicationFileRef caller, long lastEpoch, long newEpoch, long objectId, List write, ObjectWrite parityWrite, ReusableBuffer data,
            EcCommitOptions pages, int versionCounter, ResponseSink callback, ExecutionPolicy context) {
        // Here the caller's execution policy is used directly, because no Task is passed in.
        callback.submitError(error, context);
    }

    /**
     * The ResponseSink receives the error, while the Task argument only supplies the execution
     * context.
     */
    @Override
    public void writeReplicaObject(ReplicationFileRef caller, ObjectWrite write, long newEpoch, long version, long clock, boolean objectIsFull, boolean isTiered, boolean isAligned, boolean truncateBeyondEof, ReusableBuffer data,
            EcCommitOptions pages, int replicaPosition, ResponseSink callback, Task callbck) {
        callback.submitError(error, callbck.getContext());
    }

    /**
     * A null Task makes getContext throw NullPointerException before any error is delivered, so
     * these Task-based methods need a non-null task.
     */
    @Override
    public void fetchObject(ReplicationFileRef caller, ResponseSink handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    @Override
    public void verifyObjectVersion(ReplicationFileRef caller, long newEpoch, CompletionHandler handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    @Override
    public void queryObjects(ReplicationFileRef caller, Collection versions, CompletionHandler handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    /**
     * No range is truncated and the version argument is not checked; the sink gets the stored
     * error on the task's context.
     */
    @Override
    public void truncateRange(ReplicationFileRef caller, long newEpoch, long objectId, long oldSize, long version, long startToOmit, ResponseSink callback, Task callbck) {
        callback.submitError(error, callbck.getContext());
    }

    /**
     * The replica list is not updated here, so the replica count and device ids passed in have no
     * effect.
     */
    @Override
    public void updateReplicaList(ReplicationFileRef caller, int numReplicas, List replicaDeviceIds, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    @Override
    public void fetchObjectVersion(ReplicationFileRef caller, long newEpoch, CompletionHandler handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    /**
     * The requested state is ignored; this handler stays FAILED whatever state is asked for.
     */
    @Override
    public void setReplicaState(ReplicationFileRef caller, STORAGESERVICEREPLICATION.ReplicaState state, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * Nothing to release, because this handler holds only the error.
     */
    @Override
    public void shutdown() {
        
    }

    /**
     * Nothing is committed, whatever epochs, clock or backup flag are passed, and the handler sees
     * only the stored error.
     */
    @Override
    public void commitObject(ReplicationFileRef caller, long newEpoch, long primaryUpdateEpoch, long clock, boolean onBackup, CompletionHandler handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    /**
     * The timestamps and EC options are not used; no sync takes place.
     */
    @Override
    public void syncObject(ReplicationFileRef caller, long modifyTs, long truncateTs, EcCommitOptions version, CompletionHandler handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    /**
     * No object is deleted; the caller learns only the stored failure on its own execution policy.
     */
    @Override
    public void deleteObject(ReplicationFileRef caller, ResponseSink callback, ExecutionPolicy context) {
        callback.submitError(error, context);
    }

    /**
     * Neither initializing nor resetting a backup changes anything here, so a failed replica
     * cannot be turned back into a backup through these calls.
     */
    @Override
    public void initializeBackup(ReplicationFileRef caller, STORAGESERVICEREPLICATION.BackupInitializationState init, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * The priority argument is ignored along with the reset state.
     */
    @Override
    public void resetBackup(ReplicationFileRef caller, STORAGESERVICEREPLICATION.BackupResetState reset, ExecutionPriority priority, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    @Override
    public void lockObject(ReplicationFileRef caller, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * The requested new size is ignored, so a failed replica never shrinks or grows its object.
     */
    @Override
    public void truncateObject(ReplicationFileRef caller, long lastEpoch, boolean objectIsFull, boolean isTiered, int newSize, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * The recovery list and final size are not replayed; the sink gets the error at once.
     */
    @Override
    public void replayOperations(ReplicationFileRef caller, List recovery, EcCommitOptions finalSize, int finalNumObjects, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    @Override
    public void setObjectFlag(ReplicationFileRef caller, boolean ensurePersistent, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * No data is read; the open mode, EC read options and file stats are all unused.
     */
    @Override
    public void readObjectEc(ReplicationFileRef caller, long lastOsdId, long primaryUpdateEpoch, int offsetInObject, boolean objectIsFull, boolean isTiered, STORAGESERVICE.ReadEcOptions ecParams, GlobalTypes.OSDWriteResponse fileStat,
            FILEDATAMODEL.FileAccessCapability.Mode openMode, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * The target reference, clock and replication list are ignored; the handler is given the error
     * on the task's context.
     */
    @Override
    public void copyObject(ReplicationFileRef target, long currentClock, boolean useCapability, boolean onBackup, List replication, long lastObjectVersion, CompletionHandler handler, Task callback) {
        handler.submitError(error, callback.getContext());
    }

    /**
     * This and removeObject take no caller reference, and the clock value they do take is ignored.
     */
    @Override
    public void releaseObject(long clock, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    @Override
    public void removeObject(long clock, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    /**
     * The quorum size is left unchanged and the sink gets the stored error.
     */
    @Override
    public void resizeQuorum(ReplicationFileRef caller, int quorumSize, ResponseSink handler, ExecutionPolicy context) {
        handler.submitError(error, context);
    }

    @Override
    public boolean isReady() {
        // Reports ready so that callers dispatch immediately and receive the error, rather than
        // waiting.
        return true;
    }

    /**
     * @return error passed in the constructor.
     */
    @Override
    public RPC.RPCHeader.ErrorResponse getNotImplementedError() {
        // The stored failure is reported as the "not implemented" error, whatever its actual type.
        return error;
    }
}
