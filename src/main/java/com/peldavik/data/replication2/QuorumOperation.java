package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * A helper class that manages a replicated operation with quorum
 * semantics. It can be used for both, reads and writes.
 *
 * Usage:
 * 1) Create a new instance using {@link QuorumOperationBuilder}.
 * 2) Start the operation on each replica and register a callback
 *    using {@link #createReplicaCallback(DeviceTarget)} or
 *    {@link #createPrimaryCallback()} to handle the result.
 * 3) The first successful result is passed to the {@link CompletionHandler}
 *    immediately; once the quorum is decided, it receives either the mapped
 *    results or the collected errors.
 */
public class QuorumOperation extends ArrayMap {

    /**
     * Completes the first successful result early, then the mapped results or the error state once
     * quorum is decided; all state changes go through synchronized methods.
     */
    public static final int DEFAULT_VALUE = 0;

    private static final String DEFAULT_OPERATION_NAME = "unknown";

    /**
     * Operation specific parameters stores in this struct
     */
    final QuorumOperationBuilder operation;

    /**
     * Keep track of how many replicas already told us they're fine
     */
    private int          ackCount;
    /**
     * Created lazily on the first error, so null means no replica has failed yet; helpers below
     * treat null as zero errors.
     */
    private QuorumErrorState errorState;
    /**
     * Once set, later successes and errors are dropped, so the callback is completed with a final
     * result at most once.
     */
    private boolean      finished;
    /**
     * Set to true when the primary replica reported success
     */
    private boolean      primarySucceeded;

    /**
     * Create a new quorum operation from the given parameters.
     */
    public QuorumOperation(QuorumOperationBuilder params) {
        super(params.replicaCount);
        params.checkParameters();

        this.operation = params;

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Created quorum operation %s: #:%d q:%s",
                    this, params.replicaCount, params.quorumSize);
        }
    }

    public synchronized void onReplicaSuccess(DeviceTarget replica, Object result, ExecutionPolicy policy) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "success: (f:%s d:%s this:%s)",
                    operation.fileId, replica, this);
        }

        if (finished) {
            // already finished, stop.
            return;
        }

        // Checked before put, so only the very first success is forwarded; results arriving after
        // an error still count since errors live in errorState, not this map.
        if (isEmpty()) {
            // first completion is passed through immediately
            operation.callback.completeObject(result, policy);
        }

        put(replica, result);
        ackCount++;

        // Success of the primary is tracked separately because checkQuorum holds back completion
        // until the primary has answered.
        if (operation.hasPrimaryReplica() && replica.equals(operation.primaryReplica)) {
            primarySucceeded = true;
        }

        checkQuorum(policy);
    }

    public synchronized void onReplicaError(DeviceTarget replica, ErrorResponse error, ExecutionPolicy policy) {
        assert error != null;

        if (finished) {
            // already finished, stop.
            return;
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "At least one replica reported an error (f:%s d:%s error:%s this:%s)",
                    operation.fileId, replica, TextFormat.shortDebugString(error), this);
        }

        if (errorState == null) {
            errorState = new QuorumErrorState(operation.replicaCount);
        }

        // The primary's error is kept as the local error and decides the mapped client error;
        // other replicas are stored per replica.
        if (operation.hasPrimaryReplica() && replica.equals(operation.primaryReplica)) {
            errorState.setError(error);
        } else {
            /*
             * add an additional error
             */
            errorState.addError(replica, error);
        }

        checkQuorum(policy);
    }

    public Callback createReplicaCallback(DeviceTarget replica) {
        // The primary must use createPrimaryCallback so its error lands in setError rather than
        // the per replica map.
        assert !replica.equals(operation.primaryReplica);
        return new ReplicaCallback(this, replica);
    }

    public ResponseSink createPrimaryCallback() {
        assert operation.primaryReplica != null;
        return new PrimaryCallback(this);
    }

    /**
     * Called with the lock already held; returning early means more responses are needed before
     * deciding.
     */
    private synchronized void checkQuorum(ExecutionPolicy policy) {
        // wait for the primary replica's response first.
        if (operation.hasPrimaryReplica() && !primarySucceeded && !hasErrors(errorState)) {
            return;
        }

        if (operation.waitForAll) {
            if (ackCount + countErrors(errorState) < operation.replicaCount) {
                return;
            }
        } else {
            // Example with 3 replicas and quorum 2: done after 2 acks, or after 2 errors since 2
            // exceeds 3 minus 2.
            if (ackCount >= operation.quorumSize
                    || countErrors(errorState) > operation.replicaCount - operation.quorumSize) {
                // there are at least enough successful operations, or enough errors
            } else {
                return;
            }
        }
        assert !operation.hasPrimaryReplica() || primarySucceeded || hasErrors(errorState);

        // Success needs no local error and at most replicaCount minus quorumSize errors; with
        // quorum 2 of 3, one replica error still succeeds.
        if (!hasErrors(errorState) && countErrors(errorState) < operation.replicaCount - operation.quorumSize + 1) {
            // no local error and too few replica errors to break the quorum
            assert !operation.waitForAll || ackCount + countErrors(errorState) >= operation.replicaCount;
            assert operation.waitForAll || ackCount >= operation.quorumSize;
            assert !operation.hasPrimaryReplica() || primarySucceeded;

            // we're done
            finished = true;

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Quorum operation '%s' finished successfull (f:%s)", operation.operationName,
                        operation.fileId);
            }

            // map results and complete
            operation.callback.submit(operation.resultMapper.map(this), policy);
        } else {
            /*
             * There was at least one error, let's bubble it up the way it was produced.
             */
            assert errorState != null;
            // Any local error fails the operation even if enough replicas acknowledged.
            finished = true;

            Logging.logMessage(Logging.LEVEL_WARN, this, "Quorum operation '%s' failed (f:%s quorum:%d #acks:%d #errs:%d)",
                    operation.operationName, operation.fileId, operation.quorumSize, ackCount, countErrors(errorState));

            // report the collected errors
            operation.callback.completeWith(errorState, policy);
        }
    }

    private static boolean hasErrors(QuorumErrorState d) {
        return d != null && d.hasError();
    }

    private static int countErrors(QuorumErrorState d) {
        return d == null ? 0 : d.getErrorCount();
    }

    private static final ResultMapper firstResultMapper = new FirstResultMapper();
    public static ResultMapper getFirstResultMapper() {
        return firstResultMapper;
    }
    private static final ResultMapper secondResultMapper = new SecondResultMapper();
    public static ResultMapper getSecondResultMapper() {
        return secondResultMapper;
    }
    private static final ResultMapper thirdResultMapper = new ThirdResultMapper();
    public static ResultMapper getThirdResultMapper() {
        return thirdResultMapper;
    }
}
