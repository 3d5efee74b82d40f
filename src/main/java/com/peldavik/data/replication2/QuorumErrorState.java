package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Accumulator for errors that occurred during running a
 * replicated operation.
 * Keeps the errors of the other replicas per replica and,
 * separately, the error of the local replica.
 */
public class QuorumErrorState extends ReplicaResults {

    /**
     * Both sets are built once in the static block and wrapped unmodifiable, so membership checks
     * can be shared across threads without copying.
     */
    public static final Set fatalErrorTypes;
    public static final Set replicaErrorTypes;
    static {
        /**
         * Local replica errors that are returned unchanged.
         * All others are mapped to STORAGE_ERROR or EIO.
         */
        fatalErrorTypes = Collections.unmodifiableSet(EnumSet.of(
                RPC.ErrorType.OUT_OF_QUOTA,
                RPC.ErrorType.CONCURRENT_MODIFICATION,
                RPC.ErrorType.COMMIT_ID_MISMATCH,
                RPC.ErrorType.QUEUE_FULL,
                RPC.ErrorType.DEVICE_FULL,
                RPC.ErrorType.INVALID_ARGUMENTS,
                RPC.ErrorType.INCONSISTENT_FILESIZE,
                RPC.ErrorType.RETRY,
                RPC.ErrorType.BLOCK_VERSION_MISMATCH,
                RPC.ErrorType.UNGRACEFULLY_CLOSED,
                RPC.ErrorType.DEVICE_IO_ERROR,
                RPC.ErrorType.STORAGE_ERROR));
        /**
         * Error types of the other replicas that are returned unchanged
         * when the local replica reported no error.
         */
        replicaErrorTypes = Collections.unmodifiableSet(EnumSet.of(
                RPC.ErrorType.REPLICA_SET_OUTDATED,
                RPC.ErrorType.QUEUE_FULL,
                RPC.ErrorType.INVALID_ARGUMENTS,
                RPC.ErrorType.RETRY,
                RPC.ErrorType.UNGRACEFULLY_CLOSED,
                RPC.ErrorType.DEVICE_IO_ERROR,
                RPC.ErrorType.STORAGE_ERROR));
    }

    /**
     * Set when the local replica returned an error.
     */
    private RPC.RPCHeader.ErrorResponse error;

    /**
     * Only the local replica's error counts here; errors stored per replica in the map do not make
     * this true.
     */
    public boolean hasError() {
        return !(error == null);
    }

    public boolean hasErrorOfType(RPC.ErrorType errorType) {
        return hasError() && error.getErrorType() == errorType;
    }

    /**
     * Callers must check hasError() first; with assertions off this returns null when no local
     * error was set.
     */
    public RPC.RPCHeader.ErrorResponse getError() {
        assert (hasError());
        return error;
    }

    /**
     * True for a device I/O error type or for EROFS, independent of whether the error type is also
     * in fatalErrorTypes.
     */
    public boolean isLocalDeviceError() {
        return error != null &&
                (error.getErrorType() == RPC.ErrorType.DEVICE_IO_ERROR
                    || error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EROFS);
    }

    /**
     * Map this QuorumErrorState to an error that should be returned to
     * the client.
     */
    public RPC.RPCHeader.ErrorResponse getQuorumError() {
        // Needs at least one error somewhere, otherwise first() below has nothing to build the
        // storage error from.
        assert error != null || !isEmpty() : "quorum error must not be empty";
        if (error == null) {
            /*
             * No local error: return the first replica error of a known type,
             * otherwise report a storage error based on the first collected error.
             */
            for (RPC.RPCHeader.ErrorResponse err : (Iterable<RPC.RPCHeader.ErrorResponse>) values()) {
                // Iteration order decides which replica error wins when several have a known type;
                // only the first match is returned.
                if (replicaErrorTypes.contains(err.getErrorType())) {
                    return err;
                }
            }
            // Only reached when no replica error has a listed type; the local name shadows the
            // field, which is null on this branch.
            RPC.RPCHeader.ErrorResponse error = (RPC.RPCHeader.ErrorResponse) first();
            return RPC.RPCHeader.ErrorResponse.newBuilder()
                    .setErrorMessage("No quorum available for operation . Final error: " + TextFormat.shortDebugString(error))
                    .setErrorType(RPC.ErrorType.STORAGE_ERROR)
                    .setDebugInfo(error.getDebugInfo())
                    .build();

        } else {
            assert error != null;
            /*
             * In case the local replica error contains an ErrorType that is not
             * passed on unchanged, report STORAGE_ERROR for read-only devices
             * and PosixErrno EIO otherwise.
             */
            if (fatalErrorTypes.contains(error.getErrorType())) {
                return error;
            } else {
                // A read-only local device becomes STORAGE_ERROR, every other unlisted local error
                // becomes EIO, so the original type never leaks to the client.
                if (error.getPosixErrno() ==  RPC.POSIXErrno.POSIX_ERROR_EROFS) {
                    return ErrorResponses.getErrorResponse(RPC.ErrorType.STORAGE_ERROR,
                            "Local device reported error " + TextFormat.shortDebugString(error));
                } else {
                    return ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_EIO,
                            "Local device reported error " + TextFormat.shortDebugString(error));
                }
            }
        }
    }

    /**
     * May be called once per state; a second local error trips the assertion instead of
     * overwriting the first.
     */
    void setError(RPC.RPCHeader.ErrorResponse error) {
        assert error != null;
        assert this.error == null;
        this.error = error;
    }

    QuorumErrorState(int replicaCount) {
        super(replicaCount);
    }

    public int getErrorCount() {
        // Example: two replica errors plus a local error gives 3, which the quorum check compares
        // against replicaCount.
        return size() + (error == null ? 0 : 1);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (error != null) {
            result.append("local error: " + TextFormat.shortDebugString(error) + " ");
        }
        result.append(super.toString());
        return result.toString();
    }
}
