/*
 * Declares the operations a replica handler offers: object reads and writes, stripe writes,
 * truncates, backup reset and setup, replay, locking, copying, commits and quorum changes. Most
 * methods return void and report their outcome later, either to a ResponseSink under an
 * ExecutionPolicy or to a CompletionHandler under a parent Task. Only isReady, getReplicaState and
 * getQueue return a value. The interface also supplies a default disk write for loaded objects,
 * plus two shared error responses for implementations to reuse.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.metadata.ops.DiskObjectWriter;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.DeviceClass;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE.WriteRequest.TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Operations a replica handler offers; results arrive asynchronously through the given sink or
 * completion handler.
 */
public interface ReplicaOperations {

    /**
     * Reports to a CompletionHandler bound to a parent Task, not to a ResponseSink.
     */
    void sendDeviceClassRequest(DeviceClass deviceClass,
            ReplicationFileRef target, CompletionHandler callback,
            Task parentTask);

    boolean isReady();

    /**
     * writes is a raw List, so its element type is not checked at compile time; callers and
     * implementations have to agree on it.
     */
    void writeObject(ReplicationFileRef target,
                     long objectVersion,
                     boolean overwriteData,
                     boolean deleteAllNewer,
                     boolean recovery,
                     boolean skipCommit,
                     boolean skipOutOfOrderWriteChecks,
                     List writes,
                     ReusableBuffer payloadWithChecksums,
                     EcCommitOptions commitOptions,
                     GlobalTypes.OSDWriteResponse writer,
                     TruncateParameter options, CompletionHandler callback, Task parentTask);

    /**
     * Unlike writeObject, the result goes to a ResponseSink run under the given ExecutionPolicy;
     * length is an int while version and offset are long.
     */
    void readObjectEc(ReplicationFileRef target,
                      long version,
                      long offset,
                      int length,
                      boolean fullVerify,
                      boolean recovery,
                      ReadEcOptions ecOptions,
                      GlobalTypes.OSDWriteResponse response,
                      FileAccessCapability.Mode mode,
                      ResponseSink responseSink, ExecutionPolicy exec);

    void deleteObject(ReplicationFileRef target, ResponseSink callback, ExecutionPolicy exec);

    /**
     * commitId, replayGenId and generation are separate long values, and targetId selects a target
     * by index; the result goes to a ResponseSink, but the method also takes a parent Task instead
     * of a policy.
     */
    void writeReplicaObject(ReplicationFileRef target,
                            ObjectWrite write,
                            long commitId,
                            long replayGenId,
                            long generation,
                            boolean fullSync,
                            boolean flush,
                            boolean truncateAnyLocks,
                            boolean skipOutOfOrderWriteChecks,
                            ReusableBuffer payload,
                            EcCommitOptions commitOptions,
                            int targetId, ResponseSink result, Task parentTask);

    /**
     * lengths, like the other List parameters here, is raw and unchecked at compile time.
     */
    void writeStripe(ReplicationFileRef target,
                       long objectVersion,
                       long commitId,
                       long replayGenId,
                       List lengths,
                       ObjectWrite write, 
                       ReusableBuffer payload,
                       EcCommitOptions ecCommitOptions,
                       int targetId, ResponseSink result, ExecutionPolicy exec);

    /**
     * isTrunc and ignoreMissing are passed alongside the target index, with the result sent to the
     * sink under the policy.
     */
    void truncateObject(ReplicationFileRef target, long objectVersion, boolean isTrunc,
                        boolean ignoreMissing, int targetId, ResponseSink result, ExecutionPolicy exec);

    /**
     * The only operation that takes an ExecutionPriority in addition to the ExecutionPolicy.
     */
    void resetBackup(ReplicationFileRef target, BackupResetState state, ExecutionPriority priority, ResponseSink callback, ExecutionPolicy exec);

    void initializeBackup(ReplicationFileRef target, BackupInitializationState state, ResponseSink result, ExecutionPolicy exec);

    /**
     * Takes no file reference, only an object version; releaseObject has the same shape.
     */
    void removeObject(long objectVersion, ResponseSink result, ExecutionPolicy exec);

    void syncObject(ReplicationFileRef target, long objectVersion, long commitId,
            EcCommitOptions options,
            CompletionHandler callback, Task parentTask);

    /**
     * sequences is a raw List, and baseTargetId is an int index, as in updateReplicaList.
     */
    void replayOperations(ReplicationFileRef target,
            List sequences,
            EcCommitOptions commitOptions,
            int baseTargetId,
            ResponseSink result, ExecutionPolicy exec);

    void updateReplicaList(ReplicationFileRef target,
                           int baseTargetId, List replicas,
                           ResponseSink result, ExecutionPolicy exec);

    /**
     * Default path writes the loaded object straight to disk.
     */
    default void onObjectLoaded(ReplicatedFile file, ObjectWrite objectWrite, long objectCommitId,
        DiskObjectWriter objectWriter)
            throws FileLoadException, ErrorResponseException, IOException {
        // The isDebug guard skips building the argument array, including boxing the three long
        // values, when debug logging is off.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Object loaded, writing to disk (f:%s d:%s o:%d v:%d ocid:%d)",
                               file.getFileId(), file.getDeviceId(),
                               objectWrite.getObjectNumber(), objectWrite.getObjectVersion(),
                               objectCommitId);
        }
        // Exceptions from the write propagate to the caller unchanged.
        objectWriter.writeToDisk();
    }

    /**
     * Passes a parent Task rather than an ExecutionPolicy, even though the result goes to a
     * ResponseSink.
     */
    void fetchObject(ReplicationFileRef file, ResponseSink result, Task parentTask);

    void setReplicaState(ReplicationFileRef file, ReplicaState state, ResponseSink callback, ExecutionPolicy exec);

    void lockObject(ReplicationFileRef target, ResponseSink callback, ExecutionPolicy exec);

    void setObjectFlag(ReplicationFileRef target, boolean set, ResponseSink callback, ExecutionPolicy exec);

    /**
     * objects is a raw Collection, so any element type compiles.
     */
    void queryObjects(ReplicationFileRef target, Collection objects, CompletionHandler callback,
            Task parentTask);

    /**
     * Copies one object by number to the raw list of targets, with the result going to a
     * CompletionHandler.
     */
    void copyObject(ReplicationFileRef file, long objectNumber, boolean enableReplay, boolean copyBackup,
            List targets, long objectVersion, CompletionHandler result, Task parentTask);

    void fetchObjectVersion(ReplicationFileRef file, long objectVersion, CompletionHandler callback, Task parentTask);

    void verifyObjectVersion(ReplicationFileRef file, long objectVersion, CompletionHandler callback, Task parentTask);
    
    /**
     * The new quorum size is an int; the result goes to the sink under the policy.
     */
    void resizeQuorum(ReplicationFileRef file, int quorumSize, ResponseSink callback, ExecutionPolicy exec);

    void commitObject(ReplicationFileRef target, long objectId, long replayGenId,
                      long minTimestampMs, boolean flush,
                      CompletionHandler result, Task parentTask);

    /**
     * Takes three long offsets or sizes besides the version and commit id, with the result sent to
     * a ResponseSink under a parent Task.
     */
    void truncateRange(ReplicationFileRef target, long objectVersion, long commitId, long toOffset,
                       long endOffset, long fileSize, ResponseSink callback, Task parentTask);

    void releaseObject(long objectVersion, ResponseSink responseSink, ExecutionPolicy exec);

    /**
     * Returns a ReplicaRole, a different type from the ReplicaState message that setReplicaState
     * takes.
     */
    ReplicaRole getReplicaState();

    /**
     * Returns an EpochCounter, although the method is named getQueue.
     */
    EpochCounter getQueue();

    void shutdown();

    /**
     * Error for replica ops where the primary has been deleted from the replica set.
     */
    public static final ErrorResponse primaryDeletedError = ErrorResponses.getErrorResponse(
            ErrorType.REPLICA_SET_OUTDATED, "Primary replica has just been deleted from the set.");
    /**
     * RETRY_OTHER_IMMEDIATELY is in neither set; as a replica error it becomes STORAGE_ERROR, as a
     * local error EIO.
     */
    public static final ErrorResponse replicaTerminatedError = ErrorResponses.getErrorResponse(
            ErrorType.RETRY_OTHER_IMMEDIATELY, "Replica operation handler terminated, please retry.");

    /**
     * Despite its name and return type, this default never returns and always throws
     * UnsupportedOperationException.
     */
    public default ErrorResponse getNotImplementedError() {
        // UnsupportedOperationException is unchecked, so nothing at compile time makes callers
        // handle it.
        throw new UnsupportedOperationException("Method not implemented.");
    }

}
