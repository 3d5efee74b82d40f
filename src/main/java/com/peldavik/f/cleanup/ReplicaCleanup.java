/*
 * Handles one file entry on a storage device according to its placement condition. Depending on
 * the condition it completes at once, counts a placement violation, or queues a single delete of
 * either the whole file or the local replica. A queued delete is first registered with the task's
 * long-running operation tracker and then submitted to the request limiter. The delete callbacks
 * finish the shared CleanupResult that execute has already filled in.
 */
package com.peldavik.f.cleanup;

import com.google.protobuf.ByteString;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.proto.Metrics;

/**
 * Removes files and replicas with placement anomalies from a storage device.
 */
public class ReplicaCleanup {

    /**
     * Stored as the result's error message when the replica set does not match the policy.
     */
    static final String PLACEMENT_ISSUE_MESSAGE = "cleanup task is "
            + "incapable to fix placement issues";

    /**
     * Shards the violation counter by volume: the key is this prefix followed by the volume id.
     */
    private static final String VOLUME_UUID_PREFIX = "volume-uuid=";

    /**
     * Operation name under which whole-file deletes appear in the long-running operation tracker.
     */
    private static final String DELETE_FILE_OP = "DELETE_FILE";

    /**
     * Operation name under which replica deletes appear in the tracker.
     */
    private static final String DELETE_REPLICA_OP = "DELETE_REPLICA";

    /**
     * Static, so violations from every cleanup instance are added to the same counter.
     */
    private static final RetryCounter PLACEMENT_VIOLATION_COUNTER =
            new RetryCounter("/maintenance/utility/file_placement_violations",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Counter for file placement violations not correctable by a " +
                            "currently running maintenance task sharded by volume uuids. " +
                            "Run the enforce file placement task to fix them.");

    /**
     * The task run id, passed to each queued request.
     */
    private final String taskPath;

    /**
     * The task priority from the descriptor, used for queuing requests; it is separate from
     * ioPriority.
     */
    private final int priority;

    /**
     * Read by the delete operations when they enter the execution context.
     */
    final int ioPriority;

    /**
     * The entry being handled; the operations read its persistent format and file layout at
     * delivery.
     */
    final FileEntry replicaTask;

    final StorageDevice device;

    private final LocalRequestLimiter scheduler;

    /**
     * Called once per entry with result in every handled condition, either directly or through a
     * delete callback.
     */
    final Callback completion;

    /**
     * Created with a reference back to this cleanup; status and message are set before completion
     * or before the delete starts.
     */
    final CleanupResult result;

    private final LongRunningOperationTracker placementInfo;

    public ReplicaCleanup(
            MaintenanceTask task,
            Integer ioPriority,
            FileEntry replicaTask,
            LocalRequestLimiter scheduler,
            StorageDevice device,
            Callback completion) {
        this.taskPath = task.getTaskRunId();
        this.priority = task.getTaskDescriptor().getTaskPriority();
        // Without an explicit value, I/O runs at priority -3.
        this.ioPriority = ioPriority == null ?
                -3 : ioPriority;
        this.replicaTask = replicaTask;
        this.device = device;
        this.scheduler = scheduler;
        // Taken from the task's progress tracker, so deletes are listed with the task's other
        // running operations.
        this.placementInfo = task.getProgressTracker().getLongRunningOperations();
        this.completion = completion;
        this.result = new CleanupResult(this);
    }

    //================================================================
    // File placement operation execution
    //================================================================

    public void execute() {
        // Each condition either completes at once or starts exactly one delete; the delete
        // callbacks complete the result.
        switch (replicaTask.getCondition()) {
            // Only the flag is set; the status is left as it is and nothing is deleted.
            case VOLUME_UNKNOWN:
                assert (replicaTask.getCorrectionTargets().isEmpty());
                result.volumeUnknown = true;
                completion.onSuccess(result);
                break;
            // OK falls through to FILE_ORPHANED and shares its assertion and completion.
            case OK:
                // nothing to do: file is correctly placed
            case FILE_ORPHANED:
                // nothing to do
                assert (replicaTask.getCorrectionTargets().isEmpty());
                completion.onSuccess(result);
                break;
            // Three conditions delete the whole file; they differ only in the status they record.
            case VOLUME_DELETED:
                assert (replicaTask.getCorrectionTargets().isEmpty());
                result.status = PlacementEvent.FILE_VOLUME_DELETED;
                deleteFile();
                break;
            case SEGMENT_NOT_IN_LAYOUT:
                assert (replicaTask.getCorrectionTargets().isEmpty());
                result.status = PlacementEvent.SEGMENT_UNKNOWN_TO_LAYOUT;
                deleteFile();
                break;
            case FILE_UNKNOWN_TO_VOLUME:
                assert (replicaTask.getCorrectionTargets().isEmpty());
                result.status = PlacementEvent.FILE_UNKNOWN_TO_VOLUME;
                deleteFile();
                break;
            // Only this device's replica is removed; the descriptor must be present because the
            // delete operation reads its file layout.
            case DEVICE_NOT_IN_XLOC:
                assert (replicaTask.getCorrectionTargets().isEmpty());
                assert (replicaTask.getFileStorageDescriptor() != null);
                result.status = PlacementEvent.REPLICA_UNKNOWN_TO_FILE;
                deleteReplica();
                break;
            case REPLICA_SET_DOES_NOT_MATCH_POLICY :
                // placement violations are only counted and reported, not corrected
                PLACEMENT_VIOLATION_COUNTER.increment(VOLUME_UUID_PREFIX +
                        replicaTask.getVolumeId());
                result.status = PlacementEvent.REPLICA_PLACING_FAILED;
                result.errorMessage = PLACEMENT_ISSUE_MESSAGE;
                completion.onSuccess(result);
                break;
            default:
                // An unknown condition is fatal, and completion is never called for this entry.
                FatalErrorHandler.handle(new UnsupportedOperationException(
                        replicaTask.getCondition() + " not supported by this task"));
        }
    }

    private void deleteFile() {
        DeleteFileCallback cb = new DeleteFileCallback(this);

        // The same bytes identify the file both to the tracker and to the delete request.
        ByteString fileId = ByteString.copyFromUtf8(replicaTask.getStorageFileId());
        TrackedOperation progress = placementInfo.startOperation(
                DELETE_FILE_OP,
                fileId,
                device.getConfig().getPrefixedName());

        // The tracked operation is started before submission so the delete is visible as running
        // while queued.
        DeleteFileOperation op = new DeleteFileOperation(this, taskPath, priority, progress, fileId);
        // The callback runs after the limiter delivers the operation and the lease manager reports
        // back.
        scheduler.submit(op, cb);
    }

    private void deleteReplica() {
        DeleteReplicaCallback cb = new DeleteReplicaCallback(this);
        ByteString fileId = ByteString.copyFromUtf8(replicaTask.getStorageFileId());
        TrackedOperation progress = placementInfo.startOperation(
                DELETE_REPLICA_OP,
                fileId,
                device.getConfig().getPrefixedName());

        // Follows the same order as deleteFile: the tracked operation is started before the
        // request is submitted.
        DeleteReplicaOperation op = new DeleteReplicaOperation(this, taskPath, priority, progress, fileId);
        scheduler.submit(op, cb);
    }
}
