/*
 * Deletes every file of one volume while moving through a recorded phase. start, startSizeEstimate
 * and initialize each set the phase and send one asynchronous metadata request whose callback
 * object receives this task. startIteration builds a FileProcessingPool that hands each file back
 * through onCorrection to processFile. processFile dispatches either a physical deletion or a
 * remote deletion. Iteration errors and step failures end in failTask, and finish reports success.
 * start must run first, because finish and failTask report through the callback that start stores.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.ops.RemoteFileDeleter;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.Comparator;

public class VolumeDeletionTask implements CopyTask, CorrectionListener {

    public VolumeDeletionTask(MaintenanceTask task, MetadataRequests metadataClient,
            ReplicaSetOperations placementClient, RemoteFileDeleter metadataRpc) {
        // The volume id is read from restriction index 0, so the task descriptor must restrict it
        // to exactly one volume.
        assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1 : "Must restrict to exactly one volume.";
        this.task = task;
        this.metadataClient = metadataClient;
        this.placementClient = placementClient;
        this.metadataRpc = metadataRpc;
        // The same buffer is passed to every physical deletion and is released in close.
        this.outputBuffer = new LocalStorageTarget();
        this.volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
        phase = DeletionPhase.INITIALIZED;
    }

    @Override
    public void start(TaskCallback onCompletion) {
        // start may run only once; it stores the callback that finish and failTask use later.
        assert taskCallback == null : "Task already started.";
        taskCallback = onCompletion;
        phase = DeletionPhase.DISCONNECTING_MIRRORED_VOLUME_IF_ANY;
        metadataClient.disconnectMirroredVolume(volumeId.toStringUtf8(),
            new DisconnectCallback(this, onCompletion));
    }

    final void startSizeEstimate() {
        // The phase is set before the request, so describe shows this step while the request is
        // pending.
        phase = DeletionPhase.DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION;
        metadataClient.getSizeAndFileCountInSet(volumeId, DemandType.PHYSICAL,
                Collections.<Long>emptySet(),
                new VolumeSizeCallback(this));
    }

    final void initialize() {
        // The phase already reads DELETING_FILES while the layout version request is still
        // pending, before iteration begins.
        phase = DeletionPhase.DELETING_FILES;
        metadataClient.getMetadataLayoutVersion(volumeId.toStringUtf8(),
                new MetadataLayoutCallback(this));
    }

    void startIteration(Comparator<?> filesComparator) {
        // The query starts at file id 0 for this volume. The pool delivers files to this task as
        // its CorrectionListener, in the order given by the comparator.
        fileIterator = new FileProcessingPool(metadataClient.createQuery(volumeId, 0L), this,
                filesComparator);
        // Only this first request is made here; startIteration returns before any file is
        // processed.
        fileIterator.requestMore();
    }

    /**
     * Deletes a file, either through its storage descriptor or from its external
     * storage location.
     */
    public void processFile(FileToDelete fileAndChunkList) {
        if (fileAndChunkList.hasDescriptor()) {
            // Physical files are deleted through their storage descriptor, with the shared output
            // buffer.
            placementClient.deleteFile(fileAndChunkList.getFileStorageDescriptor(),
                    outputBuffer, true,
                    new FileDeleteCallback(this, fileAndChunkList));
        } else if (fileAndChunkList.hasRemoteStub()) {
            // Remote files are deleted through their stub and external location.
            metadataRpc.deleteRemoteFile(fileAndChunkList.getRemoteStub(),
                    fileAndChunkList.getExternalLocation(),
                    new FileDeleteVoidCallback(this, fileAndChunkList));
        } else {
            // With assertions disabled, an event with neither case still has its id marked
            // finished; this branch needs fileIterator, which is null until startIteration has
            // run.
            assert false : fileAndChunkList;
            // No work to do but still declare as complete.
            fileIterator.markFinished(fileAndChunkList.getFileId());
        }
    }

    @Override
    public void finish() {
        // A null message means success; failTask passes a failure text here instead.
        taskCallback.finish(null);
    }

    /**
     * Retryable errors (e.g. a database failover) abandon the task, to be restarted elsewhere. Any
     * other error completes it with a failure message. Both end in FINISHED.
     */
    final void failTask(String step, RPC.RPCHeader.ErrorResponse errorResponse) {
        // The phase is set before either callback runs, so describe reports FINISHED from then on.
        phase = DeletionPhase.FINISHED;
        if (ErrorClassifier.isRetryable(errorResponse)) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "%s abandoned %s because of the unrecoverable error: %s / %s",
                    describeTask(), step, errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
            taskCallback.abandon("Abandoned " + step
                    + " because of the unrecoverable error "
                    + errorResponse.getErrorMessage() + " / "
                    + errorResponse.getErrorType());
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "%s failed %s because of the unrecoverable error: %s",
                    describeTask(), step, errorResponse);
            taskCallback.finish("Failed " + step + ": "
                    + errorResponse.getErrorMessage() + " / "
                    + errorResponse.getErrorType());
        }
    }

    private String describeTask() {
        return "Deleting volume " + volumeId.toStringUtf8() + " ";
    }

    @Override
    public void close() {
        outputBuffer.close();
    }

    @Override
    public String describe(boolean isDetailed) {
        StringBuilder result = new StringBuilder();
        result.append("Phase: ");
        result.append(phase);
        result.append("<br>\n");
        result.append("Number of devices with replica deletion errors: ");
        // The task's progress tracker must be a FileSizeSink; any other tracker makes this cast
        // throw.
        result.append(((FileSizeSink) task.getProgressTracker())
                .fillProgress().getEraseVolumeProgress()
                .getDevicesWithReplicaDeletionError());
        result.append("<br>\n");
        if (isDetailed) {
            result.append("<br>\n");
            result.append(
                    "Device IDs with replica deletion errors:");
            // Detailed mode lists each device id on its own line, after the count.
            for (Long deviceId : ((FileSizeSink) task.getProgressTracker())
                    .fillProgress().getEraseVolumeProgress()
                    .getDeviceIdsWithReplicaDeletionErrorList()) {
                result.append("<br>\n");
                result.append(Long.toString(deviceId));
            }
            result.append("<br>\n");
        }
        return result.toString();
    }

    @Override
    public void onCorrection(CorrectionEvent event) {
        // The pool must deliver only FileToDelete events, because this cast is unchecked until run
        // time.
        processFile((FileToDelete) event);
    }

    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // An error while iterating ends the whole task rather than skipping the affected file.
        failTask("while iterating files", errorResponse);
    }

    final MaintenanceTask task;
    private final MetadataRequests metadataClient;
    private final ReplicaSetOperations placementClient;
    private final RemoteFileDeleter metadataRpc;
    private final LocalStorageTarget outputBuffer;
    private final ByteString volumeId;
    private TaskCallback taskCallback;
    /**
     * Package-private and null until startIteration runs.
     */
    FileProcessingPool fileIterator;
    private DeletionPhase phase;
}
