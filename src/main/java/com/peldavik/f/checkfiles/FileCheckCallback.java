package com.peldavik.f.checkfiles;

import com.peldavik.client.JniFileOperations;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.placement.FilePlacementEnforcer;
import com.peldavik.placement.FileTaskState;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.Collections;

/**
 * Receives the result of the check of one file ({@link FilePlacementEnforcer}) for its
 * {@link CheckFilesTask}: a file with a segment that could not be processed is read again and
 * checked again; a file of an unknown volume only moves the cursor; a checked file has its error
 * cleared.
 */
class FileCheckCallback extends Callback<FileTaskState, RPCHeader.ErrorResponse> {

    /** Enclosing {@link CheckFilesTask} instance */
    final CheckFilesTask owner;

    private final MetadataRequests metadataService;
    private final CursorMaintenanceTask taskContext;
    private final ReplicaSetOperations storage;
    private final JniFileOperations clientConnector;
    private final LocalStorageTarget progressLog;
    private final MaintenanceDispatcher resultHandler;

    FileCheckCallback(CheckFilesTask owner, MetadataRequests metadataService,
            CursorMaintenanceTask taskContext, ReplicaSetOperations storage,
            JniFileOperations clientConnector, LocalStorageTarget progressLog,
            MaintenanceDispatcher resultHandler) {
        this.owner = owner;
        this.metadataService = metadataService;
        this.taskContext = taskContext;
        this.storage = storage;
        this.clientConnector = clientConnector;
        this.progressLog = progressLog;
        this.resultHandler = resultHandler;
    }

    @Override
    public void handle(FileTaskState state) {
        VolumeRef file = state.getFile();
        if (state.isFailed()) {
            // Read the file again and check it again, as often as it takes.
            metadataService.verifyPlacement(file.getVolumeId(), file.getFileId(),
                    Collections.emptySet(), new CheckFilesCallback(this));
        } else if (state.isVolumeUnknown()) {
            // Gone meanwhile: not counted, the cursor moves on.
            owner.taskCallback.onSuccess(file);
        } else {
            // Deferred files count as skipped and add no bytes. Only processed files add their
            // size. The casts assume the tracker is a FileProgressRecorder and throw
            // ClassCastException otherwise.
            if (state.isDeferred()) {
                ((FileProgressRecorder) taskContext.getProgressTracker()).incrementFilesSkipped();
            } else {
                ((FileProgressRecorder) taskContext.getProgressTracker()).incrementFilesProcessed();
                ((FileProgressRecorder) taskContext.getProgressTracker()).addBytesProcessed(file.getFileSize());
            }
            // Skipped or processed, the file still goes through lookupFile. It is done for the
            // task only when that answers.
            owner.lookupFile(file);
        }
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        // An error goes to the owning task, not just to this file.
        owner.handleError(response);
    }
}
