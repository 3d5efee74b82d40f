/*
 * Turns the progress record of a copy-files task into report data: error blocks that pair a fixed
 * description with the affected paths, file and byte progress entries, and volume and file error
 * totals. Each method starts from the task's CopyFilesProgress message. Placement-related parts
 * are handed to the PlacementTaskInfo given at construction, so its repair and cleanup flags
 * decide which repair failures this class counts, and its error blocks are slotted into the middle
 * of this class's list. The recent-timestamp category is included in both the listed blocks and
 * the file error count only when the first job does not allow modified files.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ErrorDetails;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesProgress;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Interprets copy-files task progress. Placement-related details and failure counts come from the
 * wrapped PlacementTaskInfo.
 */
class CopyFilesTaskInfo extends TaskProgressInterpreter {
    /**
     * Each description below becomes the description of one ErrorDetails block in
     * getExtraPerformances, followed by the items of the matching category; the text is passed
     * through unchanged.
     */
    private static final String DIRECTORY_CREATION_ERROR_DESCRIPTION =
            "Failed directory creations. The following directories could not be " +
                    "created on the destination. " +
                    "Ensure that the destination volume and/or path is available " +
                    "and accessible. See messages for more details.";
    private static final String UNPROCESSABLE_FILES_DESCRIPTION =
            "Unprocessable files. The following files could not be processed. See " +
                    "messages for more details.";
    private static final String HARD_LINK_SKIPPED_DESCRIPTION =
            "Files skipped with hard links. The following files can not be " +
                    "recoded or moved due to having multiple hard links.";
    /**
     * Used only when the first job's settings do not allow modified files.
     */
    private static final String RECENT_TIMESTAMP_SKIPPED_DESCRIPTION =
            "Files skipped with recent timestamps. The following files were not " +
                    "recoded or moved becaused timestamps indicated that they have " +
                    "been modified or accessed recently.";
    private static final String REPLICA_SET_UPDATE_ERROR_DESCRIPTION =
            "Files with replica set update errors. The following replicated " +
                    "files needed only their replication factor updated " +
                    "and replicas placed, which was not possible to process. " +
                    "See messages for more details.";
    private static final String FILE_CREATION_ERROR_DESCRIPTION =
            "Failed file creations. The following files could not be copied to the " +
                    "destination because they could not be initially created there. " +
                    "Ensure that the destination volume and/or path is available " +
                    "and accessible. For other possible reasons, " +
                    "see messages for more details.";
    private static final String FILE_COPY_ERROR_DESCRIPTION =
            "Failed file data copying. The following files could not be copied to " +
                    "the destination because their data could not be copied there " +
                    "completely. Ensure that the destination volume and/or path is " +
                    "available and accessible. For other possible reasons, " +
                    "see messages for more details. You may want to remove the " +
                    "unfinished files manually or overwrite them with a new " +
                    "task run.";
    private static final String FILE_COMMIT_ERROR_DESCRIPTION =
            "Failed file commits. The following files have been copied to the " +
                    "destination, but could not be committed. Depending on your " +
                    "task configuration, this could mean different things; " +
                    "see messages for more details.";
    private static final String ACCESS_DENIED_DESCRIPTION =
            "Access denied for files. The following files cannot be copied/moved " +
                    "due to insufficient access rights.";
    /**
     * Supplies the placement error blocks and the permanent placement and repair failure counts
     * used by getExtraPerformances, getVolumeErrorCount and getFileErrorCount.
     */
    private final PlacementTaskInfo placementInfo;

    /**
     * One PlacementTaskInfo serves every task record this instance interprets, so its repair and
     * cleanup flags apply to all of them.
     */
    CopyFilesTaskInfo(PlacementTaskInfo placementInfo) {
        this.placementInfo = placementInfo;
    }

    /**
     * Adds one error block per category that has a non-zero counter. The order of the blocks below
     * is the order in which they are listed.
     */
    @Override
    Collection getExtraPerformances(TaskRecord task) {
        // All category counters and item lists read below come from this CopyFilesProgress
        // message; the placement step reads its nested update-replication-factor progress.
        final MAINTENANCEDATAMODEL.CopyFilesProgress attributes = task.getTaskProgress().getCopyFilesProgress();
        // Blocks are appended to the collection returned by the base class rather than to a new
        // one, and that same collection is returned.
        final Collection extraPerformances = super.getExtraPerformances(task);

        // Each list-backed category is gated by the size of its repeated field, so a category with
        // no entries adds no block; two failed directories, for example, give one block with two
        // items.
        if (attributes.getDirectoryWithFailedCreationErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(DIRECTORY_CREATION_ERROR_DESCRIPTION)
                    .addAllItem(attributes.getDirectoryWithFailedCreationErrorList())
                    .build());
        }

        if (attributes.getFileWithUnknownActionErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(UNPROCESSABLE_FILES_DESCRIPTION)
                    .addAllItem(attributes.getFileWithUnknownActionErrorList())
                    .build());
        }

        if (attributes.getFileSkippedWithHardLinksErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(HARD_LINK_SKIPPED_DESCRIPTION)
                    .addAllItem(attributes.getFileSkippedWithHardLinksErrorList())
                    .build());
        }

        // Recently modified files are reported as errors only when the first job does not allow
        // modified files. getFileErrorCount applies the same rule, so the two stay consistent.
        if (!task.getCopyFilesSettings().getJob(0).getDoNotFailOnModifiedFiles()) {
            // The enclosing check reads job 0, which assumes the settings hold at least one job;
            // with an empty job list the protobuf getter throws IndexOutOfBoundsException.
            if (attributes.getFileSkippedWithRecentTimeErrorCount() > 0) {
                extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                        .setDescription(RECENT_TIMESTAMP_SKIPPED_DESCRIPTION)
                        .addAllItem(attributes.getFileSkippedWithRecentTimeErrorList())
                        .build());
            }
        }

        // Gated by the list size, whereas getFileErrorCount adds the separate
        // getFilesWithReplicaSetUpdateErrors counter.
        if (attributes.getFileWithReplicaSetUpdateErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(REPLICA_SET_UPDATE_ERROR_DESCRIPTION)
                    .addAllItem(attributes.getFileWithReplicaSetUpdateErrorList())
                    .build());
        }

        // Placement errors from the replication-factor update step are placed between the replica
        // set errors and the creation errors.
        placementInfo.addErrorDetails(extraPerformances,
                task.getTaskProgress().getCopyFilesProgress().getUpdateReplicationFactorProgress(),
                task.getTaskProgress().getFileProgress(),
                task.getTaskType());

        // The creation, copy and commit blocks come after any placement blocks, in that order.
        if (attributes.getFileWithCreationErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(FILE_CREATION_ERROR_DESCRIPTION)
                    .addAllItem(attributes.getFileWithCreationErrorList())
                    .build());
        }

        if (attributes.getFileWithCopyErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(FILE_COPY_ERROR_DESCRIPTION)
                    .addAllItem(attributes.getFileWithCopyErrorList())
                    .build());
        }

        if (attributes.getFileWithCommitErrorCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(FILE_COMMIT_ERROR_DESCRIPTION)
                    .addAllItem(attributes.getFileWithCommitErrorList())
                    .build());
        }

        // This block is gated by the skipped-file counter, but its items come from the
        // access-denied error list.
        if (attributes.getFileSkippedWithSourceAccessDenied() > 0) {
            // A positive counter with an empty list still adds the block, with the description and
            // no items.
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(ACCESS_DENIED_DESCRIPTION)
                    .addAllItem(attributes.getFileWithSourceAccessDeniedErrorList())
                    .build());
        }

        // Returns the collection received from the base class, now holding the added blocks.
        return extraPerformances;
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers can read the two entries but cannot add
     * or remove any.
     */
    @Override
    Collection getPerformances(TaskRecord t) {
        // Copy tasks report file and byte progress only, with no scanning progress.
        return Arrays.asList(getFileProgress2(t), getByteProgress(t));
    }

    /**
     * For example, 2 permanently lost volumes and 1 volume with unsatisfiable placement give 3.
     */
    @Override
    long getVolumeErrorCount(TaskRecord task) {
        // Volume errors are only the permanent placement failures of the replication-factor update
        // step.
        return placementInfo.countPermanentPlacementFailures(
                task.getTaskProgress().getCopyFilesProgress().getUpdateReplicationFactorProgress());
    }

    @Override
    long getFileErrorCount(TaskRecord task) {
        // The summed fields are scalar counters, distinct from the item lists shown in
        // getExtraPerformances, so the total and the number of listed paths come from different
        // fields.
        MAINTENANCEDATAMODEL.CopyFilesProgress taskProgress = task.getTaskProgress().getCopyFilesProgress();
        // Sums every per-file failure category. Repair failures count only for the categories
        // enabled in placementInfo.
        long errorSum = task.getTaskProgress().getFileProgress().getLostFileCount()
                + task.getTaskProgress().getFileProgress().getNewFileWithErrorCount()
                + taskProgress.getFilesWithUnknownAction()
                + taskProgress.getFilesSkippedWithHardLinks()
                + taskProgress.getFilesWithReplicaSetUpdateErrors()
                + placementInfo.countRepairFailures(
                taskProgress.getUpdateReplicationFactorProgress())
                + taskProgress.getFilesWithCreationErrors()
                + taskProgress.getFilesWithCopyErrors()
                + taskProgress.getFileSkippedWithSourceAccessDenied()
                + taskProgress.getFilesWithCommitErrors();
        // This must match the condition in getExtraPerformances, so that counted errors and listed
        // errors agree.
        if (!task.getCopyFilesSettings().getJob(0).getDoNotFailOnModifiedFiles()) {
            // For example, 1 lost file, 2 copy errors and 4 recently modified files give 7 when
            // modified files are not allowed and 3 when they are, assuming all other counters are
            // 0.
            errorSum += taskProgress.getFilesSkippedWithRecentTime();
        }

        // Invariant: failed files never exceed processed files. This is checked only when
        // assertions are enabled.
        assert errorSum <= task.getTaskProgress().getFileProgress().getFilesProcessed();
        // The result is a file count, separate from getVolumeErrorCount, which counts volumes.
        return errorSum;
    }
}
