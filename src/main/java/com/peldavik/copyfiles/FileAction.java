/*
 * Pairs an action type with a replication factor that has meaning only for
 * UPDATE_REPLICATION_FACTOR. Every other action carries -1. Shared instances are assigned in the
 * static block at the end of the class, and of() hands out the cached ones for factors 1 and 3.
 */
package com.peldavik.copyfiles;

/** Action to perform on a file, with the target replication factor where one is needed. */
public class FileAction {
    public static final FileAction NONE;
    public static final FileAction RECODE;
    public static final FileAction COPY;
    public static final FileAction CLOUD_TO_PELDAVIK_COPY;
    public static final FileAction REPLICATION_ONE;
    public static final FileAction REPLICATION_THREE;

    /**
     * Factors 1 and 3 return shared constants; any other factor, such as 2, yields a new instance.
     * No equals is defined here, so two calls of(2) give distinct objects.
     */
    public static FileAction of(int targetReplicationFactor) {
        assert targetReplicationFactor > 0 : "targetReplicationFactor must be > 0: " + targetReplicationFactor;
        switch (targetReplicationFactor) {
            case 1: return REPLICATION_ONE;
            case 3: return REPLICATION_THREE;
            default: return new FileAction(FileActionType.UPDATE_REPLICATION_FACTOR, targetReplicationFactor);
        }
    }

    // Command action
    private final FileActionType action;
    // Required for UPDATE_REPLICATION_FACTOR only
    private final int replicationFactor;

    public FileAction(FileActionType action, int replicationFactor) {
        // The XOR holds only when exactly one side is true: (COPY, -1) gives true^false, and
        // (UPDATE_REPLICATION_FACTOR, 3) gives false^true. (COPY, 5) fails because both sides are
        // true.
        assert (action != FileActionType.UPDATE_REPLICATION_FACTOR) ^ (replicationFactor > 0) : "Missing targetReplicationFactor.";
        this.action = action;
        this.replicationFactor = replicationFactor;
    }

    public FileActionType getAction() {
        return action;
    }

    /**
     * Valid only for replication updates; for other actions the stored -1 would otherwise leak
     * out.
     */
    int getReplicationFactor() {
        assert action == FileActionType.UPDATE_REPLICATION_FACTOR && replicationFactor > 0 : "Unexpected call for FileAction: " + this;
        return replicationFactor;
    }

    @Override public String toString() {
        // Prints the action with its factor in parentheses, which is -1 for actions that have no
        // factor.
        return action.toString() + "(" + replicationFactor +")";
    }

    static {
        // The constants are built here, after the field declarations, through the asserting
        // constructor.
        NONE = new FileAction(FileActionType.NONE, -1);
        RECODE = new FileAction(FileActionType.RECODE, -1);
        COPY = new FileAction(FileActionType.COPY, -1);
        CLOUD_TO_PELDAVIK_COPY = new FileAction(FileActionType.CLOUD_TO_PELDAVIK_COPY, -1);
        REPLICATION_ONE = new FileAction(FileActionType.UPDATE_REPLICATION_FACTOR, 1);
        REPLICATION_THREE = new FileAction(FileActionType.UPDATE_REPLICATION_FACTOR, 3);
    }
}
