/*
 * Computes signed per-counter changes to a copy-files progress message and applies them to another
 * message, with each result kept at zero or above. One constructor negates a single record's
 * counters so that its share can be removed from an aggregate. The other takes the difference
 * between an earlier and a later snapshot. The nested replication-factor progress is handed to
 * PlacementProgressDelta with the same arguments in both cases. A caller builds the delta first,
 * then passes any message to applyDelta, which uses isEmpty to decide whether a new message is
 * needed.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesProgress.Builder;

/**
 * Signed per-counter differences of copy progress, applied with clamping at zero.
 */
class CopyFilesProgressDelta {
    /**
     * The result removes one record's counts: a record with 4 copy errors gives copyErrorDelta -4,
     * so applying it to an aggregate holding 10 copy errors yields 6.
     */
    CopyFilesProgressDelta(MAINTENANCEDATAMODEL.CopyFilesProgress current, boolean subtract) {
        // Only when subtract is set are the no-action and successful-copy counters removed; all
        // other counters are always negated.
        if (subtract) {
            noActionDelta = -current.getFilesThatRequireNoAction();
            successfulCopiesDelta = -current.getSuccessfulFileCopies();
        }
        failedDirectoryDelta = -current.getDirectoriesWithFailedCreations();
        unknownActionDelta = -current.getFilesWithUnknownAction();
        hardLinkSkipDelta = -current.getFilesSkippedWithHardLinks();
        recentTimeSkipDelta = -current.getFilesSkippedWithRecentTime();
        replicaSetErrorDelta = -current.getFilesWithReplicaSetUpdateErrors();
        // The nested replication progress follows the same subtract rule through its own delta
        // type.
        replicationProgressDelta = new PlacementProgressDelta(current.getUpdateReplicationFactorProgress(), subtract);
        creationErrorDelta = -current.getFilesWithCreationErrors();
        copyErrorDelta = -current.getFilesWithCopyErrors();
        commitErrorDelta = -current.getFilesWithCommitErrors();
        accessDeniedDelta = -current.getFileSkippedWithSourceAccessDenied();
    }

    /**
     * Each field is after minus before; for example 7 successful copies going to 10 gives +3.
     */
    CopyFilesProgressDelta(MAINTENANCEDATAMODEL.CopyFilesProgress before, MAINTENANCEDATAMODEL.CopyFilesProgress after) {
        // A counter that shrank between snapshots gives a negative delta: 5 failed directories
        // going to 2 gives -3, which applyDelta later adds as a decrease.
        noActionDelta = after.getFilesThatRequireNoAction() - before.getFilesThatRequireNoAction();
        successfulCopiesDelta = after.getSuccessfulFileCopies() - before.getSuccessfulFileCopies();
        failedDirectoryDelta = after.getDirectoriesWithFailedCreations() - before.getDirectoriesWithFailedCreations();
        unknownActionDelta = after.getFilesWithUnknownAction() - before.getFilesWithUnknownAction();
        hardLinkSkipDelta = after.getFilesSkippedWithHardLinks() - before.getFilesSkippedWithHardLinks();
        recentTimeSkipDelta = after.getFilesSkippedWithRecentTime() - before.getFilesSkippedWithRecentTime();
        replicaSetErrorDelta = after.getFilesWithReplicaSetUpdateErrors() - before.getFilesWithReplicaSetUpdateErrors();
        // The nested delta takes the same before/after pair, so its differences match the
        // snapshots used for the flat counters.
        replicationProgressDelta = new PlacementProgressDelta(
                before.getUpdateReplicationFactorProgress(), after.getUpdateReplicationFactorProgress());
        creationErrorDelta = after.getFilesWithCreationErrors() - before.getFilesWithCreationErrors();
        copyErrorDelta = after.getFilesWithCopyErrors() - before.getFilesWithCopyErrors();
        commitErrorDelta = after.getFilesWithCommitErrors() - before.getFilesWithCommitErrors();
        accessDeniedDelta = after.getFileSkippedWithSourceAccessDenied() - before.getFileSkippedWithSourceAccessDenied();
    }

    /**
     * This is true for two identical snapshots, or for negating a record whose counters and nested
     * progress are all zero. One nonzero counter is enough to make it false.
     */
    boolean isEmpty() {
        // reservedDelta is never assigned and stays 0, so it never makes the delta non-empty.
        return successfulCopiesDelta == 0
                && noActionDelta == 0
                && reservedDelta == 0
                && failedDirectoryDelta == 0
                && unknownActionDelta == 0
                && hardLinkSkipDelta == 0
                && recentTimeSkipDelta == 0
                && replicaSetErrorDelta == 0
                && replicationProgressDelta.isEmpty()
                && creationErrorDelta == 0
                && copyErrorDelta == 0
                && commitErrorDelta == 0
                && accessDeniedDelta == 0;
    }

    MAINTENANCEDATAMODEL.CopyFilesProgress applyDelta(MAINTENANCEDATAMODEL.CopyFilesProgress current) {
        // An empty delta returns the input unchanged and skips the builder.
        if (isEmpty()) {
            return current;
        }
        // Starting from current's builder keeps any message fields this delta does not set, so
        // only the listed counters and the nested progress change.
        MAINTENANCEDATAMODEL.CopyFilesProgress.Builder builder = current.toBuilder();
        // Each counter is clamped at 0, so subtracting more than is recorded gives 0; the clamped
        // amount is lost, so a later reverse delta does not restore the original value.
        builder.setFilesThatRequireNoAction(
                Math.max(0, current.getFilesThatRequireNoAction() + noActionDelta));
        builder.setSuccessfulFileCopies(
                Math.max(0, current.getSuccessfulFileCopies() + successfulCopiesDelta));
        builder.setDirectoriesWithFailedCreations(
                Math.max(0, current.getDirectoriesWithFailedCreations() + failedDirectoryDelta));
        builder.setFilesWithUnknownAction(
                Math.max(0, current.getFilesWithUnknownAction() + unknownActionDelta));
        builder.setFilesSkippedWithHardLinks(
                Math.max(0, current.getFilesSkippedWithHardLinks() + hardLinkSkipDelta));
        builder.setFilesSkippedWithRecentTime(
                Math.max(0, current.getFilesSkippedWithRecentTime() + recentTimeSkipDelta));
        builder.setFilesWithReplicaSetUpdateErrors(
                Math.max(0, current.getFilesWithReplicaSetUpdateErrors() + replicaSetErrorDelta));
        // The nested progress is updated by PlacementProgressDelta.apply instead of a Math.max
        // here, so its lower bound follows that class.
        builder.setUpdateReplicationFactorProgress(
                replicationProgressDelta.apply(current.getUpdateReplicationFactorProgress()));
        builder.setFilesWithCreationErrors(
                Math.max(0, current.getFilesWithCreationErrors() + creationErrorDelta));
        builder.setFilesWithCopyErrors(
                Math.max(0, current.getFilesWithCopyErrors() + copyErrorDelta));
        builder.setFilesWithCommitErrors(
                Math.max(0, current.getFilesWithCommitErrors() + commitErrorDelta));
        builder.setFileSkippedWithSourceAccessDenied(
                Math.max(0, current.getFileSkippedWithSourceAccessDenied() + accessDeniedDelta));

        // A new message is returned and current is left untouched, because protobuf messages are
        // immutable and all changes went through the builder.
        return builder.build();
    }

    /**
     * Each long delta starts at 0, so a counter that a constructor does not assign adds nothing
     * when the delta is applied.
     */
    private long noActionDelta;
    private long successfulCopiesDelta;
    private long reservedDelta;
    private long failedDirectoryDelta;
    private long unknownActionDelta;
    private long hardLinkSkipDelta;
    private long recentTimeSkipDelta;
    private long replicaSetErrorDelta;
    /**
     * Both constructors assign this field, so isEmpty and applyDelta can call it without a null
     * check.
     */
    private PlacementProgressDelta replicationProgressDelta;
    private long creationErrorDelta;
    private long copyErrorDelta;
    private long commitErrorDelta;
    private long accessDeniedDelta;
}
