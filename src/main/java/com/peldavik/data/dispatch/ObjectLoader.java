package com.peldavik.data.dispatch;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for loading objects from remote replicas onto local devices.
 * <p>
 * All operations are queued and the method returns immediately.
 */
public interface ObjectLoader {

    /**
     * Error used when a file's peer list is null, meaning the local replica is no longer part of
     * the replica set.
     */
    public static final RPC.RPCHeader.ErrorResponse replicaSetOutdatedError = ErrorResponses.getErrorResponse(
            RPC.ErrorType.REPLICA_SET_OUTDATED,
            "The local replica has been removed from the replica set.");

    /**
     * Error types for which retrying from the same source is not expected to help; unmodifiable so
     * callers cannot alter the shared set.
     */
    public static final Set<RPC.ErrorType> unrecoverableErrorTypes = Collections.unmodifiableSet(EnumSet.of(
            RPC.ErrorType.DEVICE_IO_ERROR,
            RPC.ErrorType.OBJECT_CHECKSUM_MISMATCH,
            RPC.ErrorType.OBJECT_VERSION_MISMATCH,
            RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST
    ));

    /**
     * Handle used when no device loader is registered for a device.
     */
    public static final ObjectHandle noopHandle = new NoopHandle();

    /**
     * True for any error type in unrecoverableErrorTypes, and also for a read-only file system
     * errno regardless of the error type.
     */
    public static boolean isUnrecoverable(RPC.RPCHeader.ErrorResponse errorResponse) {
        return unrecoverableErrorTypes.contains(errorResponse.getErrorType())
                || errorResponse.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EROFS;
    }

    /**
     * Start loading objects onto given target. When done, callback will be
     * invoked. The objects in loadList must be sorted by their object number
     * in ascending order.
     *
     * @param file     the {@link com.peldavik.data.capability.ReplicatedFile} to load the objects into
     * @param callback will be invoked on completion
     * @param priority the priority of this load request
     * @param loadList a list of {@link com.peldavik.data.dispatch.ObjectVersionKey}
     */
    public void loadObjects(ReplicatedFile file, Callback<?, RPC.RPCHeader.ErrorResponse> callback, ExecutionPriority priority, List<ObjectVersionKey> loadList);

    /**
     * Reads an object version from a remote replica of the file.
     *
     * @param file          ReplicatedFile that this operation refers to
     * @param objectNumber  the object to read
     * @param objectVersion the version of this object
     * @param responseSink  the {@link com.peldavik.data.ResponseSink} that is to be called
     */
    public void fetchObject(ReplicatedFile file, long objectNumber, long objectVersion, ResponseSink responseSink, ExecutionPolicy executionPolicy);

    /**
     * Reads an object version from a remote replica of the file.
     *
     * @param file          ReplicatedFile that this operation refers to
     * @param objectNumber  the object to read
     * @param objectVersion the version of this object
     * @param start         start offset in the object
     * @param length        number of bytes to read
     * @param responseSink  the {@link com.peldavik.data.ResponseSink} that is to be called
     */
    public void fetchObjectVersioned(ReplicatedFile file, long objectNumber, long objectVersion,
            long start, int length, ResponseSink responseSink, ExecutionPolicy executionPolicy);

    /**
     * Stops object loading for the given file.
     */
    public void closeFile(ReplicatedFile file);

    /**
     * Update the replica version of a target for a replicated file.
     *
     * @param file           the local replica of the file
     * @param targetVersion  the new current target version
     */
    public void updateFileVersion(ReplicatedFile file, long targetVersion);

    /**
     * Unregisters the device of the given target.
     */
    public void onDeviceRemoved(DeviceTarget target, Callback<Object, RPC.RPCHeader.ErrorResponse> callback);

    /**
     * Registers the device of the given target.
     */
    public void onDeviceAdded(DeviceTarget target, DeviceProfile layout, Callback<Object, RPC.RPCHeader.ErrorResponse> callback);

    /**
     * Registers a local device handle. A null handle removes the device.
     */
    public void setDeviceHandle(long deviceId, DeviceHandle deviceHandle);

    /**
     * Passes the current loader state to the callback.
     */
    public void flushRequests(Callback<Map<String, String>, RPC.RPCHeader.ErrorResponse> callback);
}
