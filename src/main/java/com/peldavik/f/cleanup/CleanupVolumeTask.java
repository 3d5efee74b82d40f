/*
 * Cleans one volume's metadata indexes in two batched phases and keeps per-category counts. A
 * fresh start first asks for the volume's layout version through VolumeCountCallback, which either
 * finishes the task or calls scanLogicalLayouts. A resumed start is recognized by a non-empty
 * cursor or already collected metrics, and it goes straight into a phase. The first phase calls
 * cleanupFileIdIndex with DirectoryTreeCallback and keeps its position in the cursor's first long.
 * The second calls cleanupDirTreeIndex with FileMetadataCallback and keeps its position in the
 * cursor payload; the callbacks add batch counts to the package-visible statistics fields, and
 * every error goes to handleError.
 */
package com.peldavik.f.cleanup;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;

public class CleanupVolumeTask implements CopyTask {

    /**
     * Read on each resumed start; when false, a resumed task skips the file ID index phase and
     * goes to the directory tree phase.
     */
    static final BooleanConstant fileIdIndexCleanupEnabled = new BooleanConstant("task.cleanupVolume.enableFileIdIndexCleanup", true);

    /**
     * Read on every directory tree request and passed to the metadata service, so a change takes
     * effect with the next batch.
     */
    private static final BooleanConstant tombstoneCleanupEnabled = new BooleanConstant("task.cleanupVolume.enableDeleteIdempotencyTombstones", true);

    /**
     * Minimum directory tree index layout version for which the cleanup runs.
     */
    private static final int minimumLayoutVersion = 6;

    /**
     * Read once in the constructor, so a change affects only tasks created afterwards.
     */
    private static final IntegerConstant batchSizeLimit = new IntegerConstant("task.cleanupVolume.batchSizeLimit", 10000);

    /**
     * Supplies the task descriptor, the cursor that carries both resume positions, and the
     * progress tracker, which is cast to CleanupProgress.
     */
    final CursorMaintenanceTask context;

    private final MetadataRequests metadataService;

    private final int batchSize;

    /**
     * Set once by start, whose assertion rejects a second start; the callbacks finish or abandon
     * the task through it.
     */
    TaskCallback completion;

    /**
     * The volume to clean up.
     */
    private String volumeId;

    /**
     * Byte form of the same first restricted volume, used for the cleanup and count requests,
     * while volumeId is used for the layout lookup.
     */
    private ByteString volumeIdBytes;

    /**
     * Stays 0 on a resumed start because the layout lookup is skipped; describe then prints
     * "n.a.".
     */
    int layoutVersion;

    // statistics
    long fileMetadataEntries;
    long directoryTreeEntries;
    long idempotencyTombstonesDeleted;
    long hardlinksCorrected;
    long fileMetadataEntriesDeleted;
    long singleLinkFiles;
    long singleLinkRepairedFiles;
    long multiLinkFiles;
    long orphanedFiles;
    long underlayVersionFiles;
    long discardedVersionFiles;
    long copyFileTombstoneRemains;
    long layoutsCorrected;
    long untreatedEntries;

    public CleanupVolumeTask(CursorMaintenanceTask context, MetadataRequests metadataService) {
        this.context = context;
        this.metadataService = metadataService;
        this.batchSize = batchSizeLimit.get();
    }

    @Override
    public void start(TaskCallback completion) {
        assert this.completion == null : "Task already started.";
        this.completion = completion;
        // Only the first entry of restrictToVolumes is used, so the descriptor must name at least
        // one volume.
        this.volumeId = context.getTaskDescriptor().getRestrictToVolumes(0);
        this.volumeIdBytes = context.getTaskDescriptor().getRestrictToVolumesBytes(0);
        // kick off initialization
        if (!context.getCursor().isEmpty() || ((CleanupProgress) context.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics()) {
            // In the shown code only the directory tree phase writes the payload, so a null
            // payload means that phase has not begun and the file ID index phase resumes from the
            // first long; with the flag off, the directory tree phase runs even from a null
            // payload.
            if (fileIdIndexCleanupEnabled.get() && context.getCursor().getPayload() == null) {
                scanFileMetadataIndex();
            } else {
                scanDirectoryTreeIndex();
            }
        } else {
            // determine the layout version and collect metrics first, then start cleanup
            metadataService.getMetadataLayoutVersion(volumeId,
                    new VolumeCountCallback(this, completion));
        }
    }

    /**
     * Reached only on a fresh start, which the assertion checks by requiring that no metrics were
     * collected yet; it asks for size and file count with LOGICAL demand and an empty set, and
     * FileCountCallback takes over from the result.
     */
    final void scanLogicalLayouts() {
        assert !((CleanupProgress) context.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics();
        metadataService.getSizeAndFileCountInSet(context.getTaskDescriptor().getRestrictToVolumesBytes(0),
                DemandType.LOGICAL,
                Collections.emptySet(),
                new FileCountCallback(this));
    }

    /**
     * Requests one batch of at most batchSize file ID index entries starting at the cursor's first
     * long; DirectoryTreeCallback stores the next start and calls this again until a batch reports
     * done.
     */
    final void scanFileMetadataIndex() {
        metadataService.cleanupFileIdIndex(volumeIdBytes,
                batchSize,
                context.getCursor().getFirstLong(),
                new DirectoryTreeCallback(this));
    }

    /**
     * Requests one directory tree batch starting at the cursor payload, which is null when the
     * phase starts; FileMetadataCallback loops back here until done and then finishes the task.
     */
    final void scanDirectoryTreeIndex() {
        metadataService.cleanupDirTreeIndex(volumeIdBytes,
                tombstoneCleanupEnabled.get(), batchSize,
                context.getCursor().getPayload(),
                new FileMetadataCallback(this));

    }

    @Override
    public String describe(boolean verbose) {
        // The verbose flag is ignored and lines are separated by <br>. Example: a resumed task
        // with layoutVersion 0 prints "Directory Tree Index Layout Version n.a." followed by the
        // counters in the order of the format.
        return String.format(
                "Directory Tree Index Layout Version %s<br>\n"
                        + " - %d entries from file metadata index processed<br>\n"
                        + " - %d entries from directory tree index processed<br>\n"
                        + " - %d file metadata index entries deleted<br>\n"
                        + " - %d idempotency tombstones deleted<br>\n"
                        + " - %d hardlinks corrected<br>\n"
                        + " - %d untreated entries<br>\n"
                        + " - %d single link files<br>\n"
                        + " - %d single link repaired files<br>\n"
                        + " - %d multi link files<br>\n"
                        + " - %d orphaned files<br>\n"
                        + " - %d underlay version files<br>\n"
                        + " - %d discarded version files<br>\n"
                        + " - %d copy file tombstone remains<br>\n"
                        + " - %d layouts corrected<br>\n",
                layoutVersion == 0 ? "n.a." : Integer.toString(layoutVersion),
                fileMetadataEntries, directoryTreeEntries, fileMetadataEntriesDeleted,
                idempotencyTombstonesDeleted, hardlinksCorrected,
                untreatedEntries,
                singleLinkFiles, singleLinkRepairedFiles, multiLinkFiles, orphanedFiles, underlayVersionFiles, discardedVersionFiles,
                copyFileTombstoneRemains, layoutsCorrected);
    }

    /**
     * Retryable errors abandon the task so it can be restarted elsewhere, with the cursor still at
     * the last stored batch position; any other error finishes it, using the error message and
     * type as the result text.
     */
    final void handleError(RPC.RPCHeader.ErrorResponse response) {
        if (ErrorClassifier.isRetryable(response)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Cleanup volume task '%s' abandoned because of a possible database failover: %s / %s",
                    context.getTaskDescriptor().getTaskId(), response.getErrorMessage(), response.getErrorType());
            completion.abandon("Abandoned to be restarted elsewhere, because " + response.getErrorMessage() + " / " + response.getErrorType());
        } else {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Cleanup volume task '%s' failed because of the unrecoverable error: %s",
                    context.getTaskDescriptor().getTaskId(), response);
            completion.finish(response.getErrorMessage() + " / " + response.getErrorType());
        }

    }
}
