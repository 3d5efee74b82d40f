package com.peldavik.rpc;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.RPC;

import java.util.Set;

/**
 * How an RPC is retried: which error types are retried, how often, with which backoff and under
 * which behavior. Unset values (null) take the defaults of the behavior.
 */
public class RetryOptions {

    /** How long an RPC keeps being retried. */
    public enum RetryBehavior {
        /** Retried until it succeeds or fails with an error that is not retried. */
        INFINITELY,
        /** A person waits for the answer: a few attempts with short delays. */
        INTERACTIVE,
        /** Each target of the RPC is tried once. */
        ONCE_PER_TARGET,
        /** Sent once; only redirects are followed. */
        NEVER
    }

    /**
     * Read only when INTERACTIVE options leave maxRetries unset; every other behavior keeps null,
     * meaning no limit.
     */
    private static final IntegerConstant interactiveMaxRetries =
            new IntegerConstant("rpc.interactive.maxRetries", 3);

    /**
     * Shared by all INTERACTIVE options that name no backoff of their own.
     */
    private static final ExponentialBackoff interactiveBackoff = ExponentialBackoff.create(500, 2.0, 2000);

    private final Set<RPC.ErrorType> retryableErrors;
    private final Integer maxRetries;
    private final ExponentialBackoff backoff;
    private final RetryBehavior behavior;

    public RetryOptions(Set<RPC.ErrorType> retryableErrors, Integer maxRetries,
            ExponentialBackoff backoff, RetryBehavior behavior) {
        // Each field is defaulted on its own, so callers may pass any mix of nulls.
        this.retryableErrors = retryableErrors != null ? retryableErrors : RetryPolicy.defaultRetryErrors;
        // Resolved before maxRetries and backoff, whose defaults depend on the final behavior; a
        // null behavior becomes INFINITELY and gets no interactive defaults.
        this.behavior = behavior != null ? behavior : RetryBehavior.INFINITELY;
        if (maxRetries == null && this.behavior == RetryBehavior.INTERACTIVE) {
            // Read once here, so later changes to the constant leave existing options as they are.
            maxRetries = interactiveMaxRetries.get();
        }
        this.maxRetries = maxRetries;
        if (backoff == null) {
            backoff = this.behavior == RetryBehavior.INTERACTIVE ? interactiveBackoff : ExponentialBackoff.getDefault();
        }
        this.backoff = backoff;
    }

    public static RetryOptions forBehavior(RetryBehavior behavior) {
        return new RetryOptions(null, null, null, behavior);
    }

    public Set<RPC.ErrorType> getRetryableErrors() {
        return retryableErrors;
    }

    /** Ordinary errors retried at most this often; null for no limit. */
    public Integer getMaxRetries() {
        return maxRetries;
    }

    public ExponentialBackoff getBackoff() {
        return backoff;
    }

    public RetryBehavior getBehavior() {
        return behavior;
    }

    @Override
    public String toString() {
        return behavior + (maxRetries != null ? ", max " + maxRetries + " retries" : "") + ", backoff " + backoff;
    }
}
