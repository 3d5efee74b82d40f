package com.peldavik.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.ErrorType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Decides for one RPC, from its {@link RetryOptions} and its {@link RetryState}, whether an error is
 * retried, whether after a delay, and whether the target that answered is to be avoided.
 */
public class RetryPolicy {

    /** Errors retried when the options name none. */
    public static final Set<RPC.ErrorType> defaultRetryErrors = Collections.unmodifiableSet(EnumSet.of(
            ErrorType.UNKNOWN_RPC_TARGET, ErrorType.IO_ERROR, ErrorType.RETRY, ErrorType.TIMEOUT,
            ErrorType.SERVER_TIMEOUT, ErrorType.QUEUE_FULL, ErrorType.NETWORK_ERROR,
            ErrorType.CAPABILITY_INVALID, ErrorType.KEYSTORE_LOCKED, ErrorType.REPLICA_SET_OUTDATED,
            ErrorType.MAJORITY_INACCESSIBLE, ErrorType.EPOCH_CHANGE_FAILED, ErrorType.DEVICE_NOT_AVAILABLE,
            ErrorType.DEVICE_FULL, ErrorType.DEVICE_IO_ERROR, ErrorType.NOT_ENOUGH_RESOURCES));

    /** Every error that may be retried: the default ones and those that send the RPC elsewhere. */
    public static final Set<RPC.ErrorType> retriableErrorTypes;

    /** Errors after which another target is tried at once, without backoff. */
    public static final Set<RPC.ErrorType> noDelayErrorTypes = Collections.unmodifiableSet(EnumSet.of(
            ErrorType.REDIRECT, ErrorType.RETRY_OTHER_IMMEDIATELY, ErrorType.UNKNOWN_RPC_TARGET,
            ErrorType.NETWORK_ERROR));

    /** Errors that show the target was resolved to the wrong endpoint. */
    public static final Set<RPC.ErrorType> RESOLUTION_ERRORS = Collections.unmodifiableSet(EnumSet.of(
            ErrorType.UNKNOWN_RPC_TARGET, ErrorType.RPC_TARGET_DOES_NOT_EXIST));

    /** Errors after which the endpoint that answered is not asked again. */
    private static final Set<RPC.ErrorType> targetFailureErrors = Collections.unmodifiableSet(EnumSet.of(
            ErrorType.UNKNOWN_RPC_TARGET, ErrorType.RPC_TARGET_DOES_NOT_EXIST, ErrorType.NETWORK_ERROR,
            ErrorType.RETRY_OTHER_IMMEDIATELY));

    static {
        // EnumSet.copyOf of a plain Collection requires it to be non-empty, so defaultRetryErrors
        // must keep at least one entry.
        EnumSet<RPC.ErrorType> all = EnumSet.copyOf(defaultRetryErrors);
        all.add(ErrorType.REDIRECT);
        all.add(ErrorType.RETRY_OTHER_IMMEDIATELY);
        retriableErrorTypes = Collections.unmodifiableSet(all);
    }

    private final RetryOptions options;

    public RetryPolicy(RetryOptions options) {
        // Null options retry infinitely, with the default errors and the default backoff.
        this.options = options != null ? options : RetryOptions.forBehavior(RetryOptions.RetryBehavior.INFINITELY);
    }

    /** The backoff the delays between attempts grow by. */
    public ExponentialBackoff getRetryMode() {
        return options.getBackoff();
    }

    public boolean isTargetFailure(RetryState state) {
        // Also true when the latest error is of another type but several retry-other answers came
        // in a row.
        return targetFailureErrors.contains(state.getLatestErrorType())
                || state.isSeveralConsecutiveRetryOtherImmediately();
    }

    public boolean shouldRetry(RetryState state) {
        RPC.ErrorType error = state.getLatestErrorType();
        // Redirects and retry-other answers are followed under every behavior, but not in a loop.
        if (error == ErrorType.REDIRECT) {
            return !state.isSeveralConsecutiveRedirects();
        }
        // Placed after the REDIRECT check and before RETRY_OTHER_IMMEDIATELY, so under NEVER only
        // redirects are followed.
        if (options.getBehavior() == RetryOptions.RetryBehavior.NEVER) {
            return false;
        }
        // Neither the retryable set nor maxRetries limits retry-other answers; only a run of them
        // in a row does.
        if (error == ErrorType.RETRY_OTHER_IMMEDIATELY) {
            return !state.isSeveralConsecutiveRetryOtherImmediately();
        }
        if (!options.getRetryableErrors().contains(error)) {
            return false;
        }
        // With maxRetries 3, attempt 3 is still retried and attempt 4 is not.
        if (options.getMaxRetries() != null && state.getAttempt() > options.getMaxRetries()) {
            return false;
        }
        switch (options.getBehavior()) {
            case ONCE_PER_TARGET:
                // getAttemptNumber() is the number of targets plus one.
                return !state.isTargetTriedMoreThanOnce() && state.getAttempt() < state.getAttemptNumber() - 1;
            case INTERACTIVE:
            case INFINITELY:
            default:
                return true;
        }
    }

    /**
     * Redirects and retry-other answers go out at once; the other no-delay errors too until each
     * target had its turn; every other error waits for the backoff.
     */
    public boolean isRetryDelayed(RetryState state) {
        RPC.ErrorType error = state.getLatestErrorType();
        // Checked before noDelayErrorTypes, so these never wait, however long the run of them.
        if (error == ErrorType.REDIRECT || error == ErrorType.RETRY_OTHER_IMMEDIATELY) {
            return false;
        }
        if (noDelayErrorTypes.contains(error)) {
            // The delay starts once the run exceeds getAttemptNumber(); with 4, the fifth no-delay
            // error in a row waits.
            return state.getNoDelayErrorsInARow() > state.getAttemptNumber();
        }
        return true;
    }

    public String describe() {
        return options.toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
