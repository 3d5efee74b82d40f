/*
 * Copies one object from an S3 bucket into the file system through a temporary file that is
 * committed at the end. startCopy resolves the object's path, creates a temporary file entry and,
 * through CreateTmpFileCallback, calls copyData. copyData sends the transfer to a copy worker, and
 * CopyOperationCallback then calls commitTmpFile or, on a TaskFailure, dispatchOperation.
 * commitTmpFile resolves the path again and moves the temporary file into the directory entry. The
 * callback classes reach back into this task's package-private fields, and every step ends by
 * reporting to the shared callback.
 */
package com.peldavik.copyfiles;

import com.peldavik.common.copy.CopyLocation;
import com.peldavik.common.copy.LocationType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.copy.CopyWorkerDispatcher;
import com.peldavik.copy.TaskFailure;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MRCEXTENDED.CreateTmpFileResponse;
import com.peldavik.proto.RPC.UserCredentials;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class S3CopyTask {
    /**
     * The source object's entry; its object name is used both as the S3 key and as the namespace
     * path.
     */
    final FileEntry entry;
    final long parentId;
    private final String path;
    private final CopyNamespace namespace;
    private final CopyWorkerDispatcher dispatcher;
    /**
     * Used by the callbacks for the metadata calls of each step.
     */
    final MrcMetadataClient metadataClient;
    private final MaintenanceTaskExecutor executor;
    private final UserCredentials credentials;
    private COPYWORKER.CopyLocation location;
    /**
     * Final receiver of each update or failure from this task and its callbacks.
     */
    final Callback callback;

    public S3CopyTask(String path, UserCredentials credentials, CopyLocation location,
                      MrcMetadataClient metadataClient, CopyNamespace namespace, long parentId, FileEntry entry,
                      CopyWorkerDispatcher dispatcher, MaintenanceTaskExecutor executor, Callback callback) {
        this.path = path;
        this.credentials = credentials;
        this.entry = entry;
        this.parentId = parentId;
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.metadataClient = metadataClient;
        this.namespace = namespace;
        this.callback = callback;
        // Only S3 sources are accepted; this is checked only when assertions are enabled.
        assert location.getLocationType() == LocationType.S3;
        // The copy-worker source is built once: bucket URL, access key pair and the entry's object
        // name as the key.
        this.location  = COPYWORKER.CopyLocation.newBuilder()
                                                .setLocationS3Bucket(COPYWORKER.CopyLocationS3Bucket.newBuilder()
                                                     .setUrl(location.getBucketUrl())
                                                     .setAccessKeyId(location.getAccessKeyId())
                                                     .setAccessKeySecret(location.getAccessKeySecret())
                                                     .setObjectNameBytes(entry.getObjectName()))
                                                .build();
    }

    /**
     * Target states that mean the file already exists at the destination, whether in sync or newer
     * on either side; any of them makes the copy a no-op.
     */
    static final Set<CreateTmpFileResponse.TargetFileState> existingTargetStates =
            Collections.unmodifiableSet(EnumSet.of(CreateTmpFileResponse.TargetFileState.EXISTING_IN_SYNC,
                                                   CreateTmpFileResponse.TargetFileState.EXISTING_SOURCE_NEWER,
                                                   CreateTmpFileResponse.TargetFileState.EXISTING_TARGET_NEWER));

    public void startCopy() {
        Callback resultCallback =
                executor.wrapCallback(path, new CreateTmpFileCallback(this));
        // A null wrapper ends the call without any callback firing; the same check guards copyData
        // and commitTmpFile.
        if (resultCallback == null) {
            return;
        }

        namespace.addPath(entry.getObjectName().toStringUtf8(), new TmpFileIdCallback(this,
                                                                                      resultCallback));
    }

    final void copyData(FileEntryInfo operation) {
        Callback resultCallback =
            executor.wrapCallback(path, new CopyOperationCallback(this, operation));
        if (resultCallback == null) {
            return;
        }

        // The temporary entry decides where the worker writes; the size comes from the source
        // entry.
        COPYWORKER.CopyLocation targetLocation = metadataClient.getCopyLocation(operation);
        dispatcher.dispatchCopy(location, targetLocation, operation.getFileId(), entry.size(),
                                null, credentials, resultCallback);
    }

    final void dispatchOperation(FileEntryInfo operation, TaskFailure failure) {
        // Only failures after data may have reached the temporary file trigger a commitCopy
        // cleanup; OperationResultCallback then reports the original failure.
        switch (failure.getOperation()) {
        case COPY_FILE_DATA:
        case COMMIT_TMP_FILE:
            metadataClient.commitCopy(operation, new OperationResultCallback(this, failure));
            break;

        // These operations should never create a temp file and should not reach here
        case UPDATE_METADATA:
        case CREATE_TMP_FILE:
        case SYMLINK:
        case COMMIT_FILE_COPY:
        case COMMIT_FILE_RECODE:
        case UPDATE_REPLICATION_FACTOR:
             // Reaching these cases breaks the flow's rules; with assertions off the failure is
             // still reported.
             assert false : "These operations should never "
                            + "create a temp file and should not reach here";
             callback.onFailure(failure);
             break;
        // Any operation not listed throws instead of reporting, so new operations must be added to
        // this switch.
        default:
            throw new UnsupportedOperationException("Unknown copy operation: " +
                                                     failure.getOperation());
        }
    }

    final void commitTmpFile(FileEntryInfo operation) {
        // The wrapped commit callback is passed through CopyFromTmpCallback and called only after
        // the path has been resolved to an id.
        Callback resultCallback = executor.wrapCallback(path, new CommitTmpFileCallback(this, operation));
        if (resultCallback == null) {
            return;
        }

        namespace.addPath(entry.getObjectName().toStringUtf8(),
                          new CopyFromTmpCallback(this, operation, resultCallback));
    }
}
