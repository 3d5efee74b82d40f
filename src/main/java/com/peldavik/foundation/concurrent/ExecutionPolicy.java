/*
 * Describes task execution by two flags, exclusive and shared, exposed through three singleton
 * policies. The subclasses only forward flags to the constructors here, and the three query
 * methods derive their answers from those two fields.
 */
package com.peldavik.foundation.concurrent;

/**
 *
 * Defines a basic semantics for task execution.
 *
 * */
public abstract class ExecutionPolicy {

    /**
     * Exclusive with shared false, so isShared is true and isPlain is false.
     */
    private static final ExecutionPolicy IMMEDIATE = new ImmediatePolicy(true);
    /**
     * Shared but not exclusive.
     */
    private static final ExecutionPolicy BOUNDED = new BoundedPolicy(false, true);
    /**
     * Both flags false, so isPlain returns true.
     */
    private static final ExecutionPolicy DEFERRED = new DeferredPolicy(false);

    private final boolean exclusive;
    private final boolean shared;

    ExecutionPolicy(boolean exclusive) {
        this(exclusive, false);
    }

    ExecutionPolicy(boolean exclusive, boolean shared) {
        this.exclusive = exclusive;
        this.shared = shared;
    }

    public boolean isExclusive() {

        return exclusive;
    }

    /**
     * Of the three constants, only DEFERRED reports plain.
     */
    public boolean isPlain() {
        return !exclusive && !shared;
    }

    public boolean isShared() {
        // Exclusive counts as shared, so IMMEDIATE reports true here even though its shared field
        // is false.
        return exclusive || shared;
    }

    /**
     * Exclusive policy; implies shared == true.
     */
    public static ExecutionPolicy immediate() {
        return IMMEDIATE;
    }

    /**
     * Shared, non-exclusive policy.
     */
    public static ExecutionPolicy bounded() {
        return BOUNDED;
    }

    /**
     * Plain policy: neither exclusive nor shared.
     */
    public static ExecutionPolicy deferred() {
        return DEFERRED;
    }
}
