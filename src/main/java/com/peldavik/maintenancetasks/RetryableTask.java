/*
 * Base for maintenance calls sent through a RemoteMaintenanceClientProvider to one of several
 * candidate servers. It fixes the retry options to the retryable errors minus IO_ERROR and
 * overload errors, and reports that overload set to the base class. getServiceId always names the
 * head of the shared target list; isRetryable rotates that list and updates the listener, so the
 * subclass's next send goes to another server. isIdempotent counts its own calls to limit how
 * often timeouts are retried.
 */
package com.peldavik.maintenancetasks;

import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.peldavik.common.lookup.RemoteMaintenanceClientProvider;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RetryPolicy;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Task that invokes a method via a {@link RemoteMaintenanceClientProvider} client.
 * IO and overload errors are excluded from the retry options; when a retry happens and more than one
 * target is known, the task moves on to the next target.
 */
abstract class RetryableTask extends AbstractRpcRequest {
    /**
     * IO_ERROR together with every type in overloadErrors, held in an unmodifiable set that
     * getOverloadErrors also returns.
     */
    private static final Set<RPC.ErrorType> overloadErrorTypes =
            Collections.unmodifiableSet(EnumSet.of(RPC.ErrorType.IO_ERROR, overloadErrors.toArray(
                    new RPC.ErrorType[] {})));
    /**
     * The retryable set is retryableErrors with the overload set removed, so IO_ERROR and overload
     * errors are not in it; retry behaviour is INFINITELY and the other two options are null.
     */
    private static final RetryOptions retryOptions = new RetryOptions(Sets.difference(retryableErrors,
            overloadErrorTypes), null, null, RetryOptions.RetryBehavior.INFINITELY);
    protected final RemoteMaintenanceClientProvider client;
    private final TrackedOperation listener;
    /**
     * The first entry is the current target. The list is stored, not copied, and rotated in place,
     * so with more than one entry it must be modifiable and the caller sees the new order.
     */
    private final List<ServerContext> targets;
    /**
     * Raised on every isIdempotent call that gets past the size check.
     */
    private int attempts;

    static {
        // Runs only with assertions enabled; if any overload type is missing from
        // RetryPolicy.retriableErrorTypes, class initialization fails.
        assert RetryPolicy.retriableErrorTypes.containsAll(overloadErrorTypes) :
                "Overload error types must be retriable in the first place.";
    }

    RetryableTask(String scopeId, long sequenceNo, int estimatedReadLoad, List<ServerContext> targets, String globalFileId,
            RemoteMaintenanceClientProvider client,
            MaintenanceTaskExecutor maintenanceTaskExecutor, ResponseCallback responseCallback, Message responsePrototype,
            LocalStorageTarget task, TrackedOperation listener) {
        super(scopeId, sequenceNo, estimatedReadLoad, null, null, globalFileId, maintenanceTaskExecutor, responseCallback, responsePrototype, task, listener);
        this.targets = targets;
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected RetryOptions getRetryOptions() {
        return retryOptions;
    }

    @Override
    protected Set<RPC.ErrorType> getOverloadErrors() {
        return overloadErrorTypes;
    }

    @Override
    protected ServerContext getServiceId() {
        // An empty target list makes this throw IndexOutOfBoundsException.
        return targets.get(0);
    }

    @Override
    protected boolean isRetryable(RPC.ErrorType errorType) {
        // A timeout on a request not judged idempotent is refused outright, even if other targets
        // remain; isIdempotent, and so its counter, is reached only for timeout errors.
        if (timeoutErrors.contains(errorType) && !isIdempotent()) {
            return false;
        }
        if (targets.size() > 1) {
            // Rotating by one brings the last entry to the front: [A, B, C] becomes [C, A, B], so
            // the next send goes to C.
            Collections.rotate(targets, 1);
            listener.setCurrentRpcTarget(getServiceId().toString());
            // With several targets, any error that passed the timeout check is treated as
            // retryable, whatever its type.
            return true;
        } else {
            // With one target there is nowhere to move, so the base class decides.
            return super.isRetryable(errorType);
        }
    }

    @Override
    protected boolean isIdempotent() {
        // With two targets and attempts at 0: the first call gives 2 > 0, true, and attempts
        // becomes 1; the second gives 2 > 1, true, and attempts becomes 2; the third gives false.
        // With one target, && stops before attempts is touched, so the result is always false.
        return 1 < targets.size() && targets.size() > attempts++;
    }

}
