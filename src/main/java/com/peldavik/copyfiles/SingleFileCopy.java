/*
 * Brings one external file into the volume in asynchronous steps. run fetches the source metadata
 * from remoteStore, and createTempFile makes a temporary entry under tmpParentId. prepareRemote
 * and lookupRemoteStub resolve the stub's volume connection, copyFromRemote fills the temporary
 * file through the copy worker dispatcher, and commit then moves, keeps or deletes according to
 * commitAction. remoteStub and copyLocation are set outside the constructor, so each must be in
 * place before the steps that read it. Failures after the temporary file exists go through
 * handleOperation.
 */
package com.peldavik.copyfiles;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.copy.CopyWorkerDispatcher;
import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.RemoteFileDeleter;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.RPC.UserCredentials;

/** Pulls a single file from an external location (S3/Azure) into a temporary file and commits it.
 *
 * In case a stage fails after the temporary file has been created, the failure is reported to the callback
 * once the temporary file has been handled.
 *
 */
public class SingleFileCopy {
    private final String path;

    private final RPC.UserCredentials credentials;

    final FileInfo source;
    /**
     * Set outside the constructor; lookupRemoteStub reads its volume connection id and
     * copyFromRemote its external file size.
     */
    MRCDATAMODEL.RemoteFileStub remoteStub;
    /**
     * Source location for the data copy and for deleteExternal; null until setCopyLocation is
     * called.
     */
    COPYWORKER.CopyLocation copyLocation;
    final MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction commitAction;

    private final PeldavikCopyLocation remoteStore;
    private final CopyWorkerDispatcher replicator;
    private final MaintenanceTaskExecutor gate;
    private final RemoteFileDeleter remoteClient;
    private final MrcMetadataClient metadataClient;

    /**
     * Directory id in which createTempFile places the temporary entry.
     */
    private final long tmpParentId;

    final Callback callback;


    public SingleFileCopy(String path, RPC.UserCredentials userCredentials, PeldavikCopyLocation remoteStore,
                          MrcMetadataClient metadataClient, long tmpParentId, FileInfo source,
                          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction commitAction,
                          CopyWorkerDispatcher replicator, MaintenanceTaskExecutor gate, RemoteFileDeleter remoteClient,
                          Callback callback) {
        // Only regular files are accepted, checked only when assertions are enabled.
        assert (source.getStorageInfo() == FileType.FILE): "Expected file, but got directory: " + source;
        this.path = path;
        this.credentials = userCredentials;
        this.source = source;
        this.commitAction = commitAction;

        this.remoteStore = remoteStore;
        this.replicator = replicator;
        this.gate = gate;
        this.remoteClient = remoteClient;
        this.metadataClient = metadataClient;

        this.tmpParentId = tmpParentId;

        this.callback = callback;
    }

    public void run() {
        Callback externalLocationCallback = new ExternalMetadataCallback(this);
        remoteStore.fetchMetadata(source, externalLocationCallback);
    }

    /**
     * Creates the temporary file in the temporary directory.
     */
    final void createTempFile() {
        Callback createCallback = new PullTempFileCallback(this);
        // The same copyFileEntry call as FileCopyTask.processLocal, but into tmpParentId and with
        // the boolean flags false, false, true instead of false, true, false.
        metadataClient.copyFileEntry(source.getParentId(), tmpParentId, source, false, false, true, createCallback);
    }

    /**
     * Looks up the copy location of the remote file stub.
     */
    final void prepareRemote() {
        Callback lookupStubCallback = new ExternalLocationCallback2(this);
        lookupRemoteStub(lookupStubCallback);
    }
    /**
     * Asynchronously executes lookup operations.
     */
    final void lookupRemoteStub(Callback lookupCallback) {
        CopyLocationResolver resolveLocationCallback = new CopyLocationResolver(this, lookupCallback);
        // remoteStore resolves the volume connection id from remoteStub; CopyLocationResolver
        // receives the answer and keeps lookupCallback to continue with.
        remoteStore.lookupVolumeConnection(remoteStub.getVolumeConnectionId(), resolveLocationCallback);
    }

    /**
     * Pull file from the remote store. here - S3/Azure
     */
    void copyFromRemote(FileEntryInfo tmpFile) {
        Callback copyCallback = new CopyResultHandler(this, tmpFile);
        copyCallback = gate.wrapCallback(path, copyCallback);
        if (copyCallback == null) {
            return;
        }

        // Unlike FileCopyTask, the copy uses the temporary file's id and the external size
        // recorded in the stub, and passes no file layout.
        replicator.dispatchCopy(copyLocation, metadataClient.getCopyLocation(tmpFile),
                                tmpFile.getFileId(), remoteStub.getExternalFileSize(), null, credentials, copyCallback );
    }

    /**
     * Handles failure correctly depending on the operation type.
     */
    final void handleOperation(FileEntryInfo temporaryFile, TaskFailure taskFailure) {
        // Mirrors FileCopyTask.handleOperation: stages before the temporary file exists report at
        // once, and later ones hand the temporary file to commitCopy and carry the failure in
        // CopyFailureReporter.
        switch (taskFailure.getOperation()) {
            case CREATE_TMP_FILE:
            case SYMLINK:
            case UPDATE_REPLICATION_FACTOR:
                assert false : "These operations should never create a temp file and should not reach here";
                callback.onFailure(taskFailure);
                return;
            case COPY_FILE_DATA:
            case UPDATE_METADATA:
            case COMMIT_TMP_FILE:
            case COMMIT_FILE_RECODE:
            case COMMIT_FILE_COPY:
                Callback deleteTmpFileCallback =  new CopyFailureReporter(this, taskFailure);
                metadataClient.commitCopy(temporaryFile, deleteTmpFileCallback);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unknown copy operation: " + taskFailure.getOperation());
        }
    }

    void commit(FileEntryInfo tmpFile) {
        // MOVE_FROM_EXTERNAL_LOCATION commits the temporary file onto the source through copyFile
        // with CommitCallback2; COPY_FROM_EXTERNAL_LOCATION reports FINISHED at once;
        // DELETE_EXTERNAL_LOCATION removes the external object without a copyFile step.
        switch (commitAction) {
            case MOVE_FROM_EXTERNAL_LOCATION:
                assert tmpFile != null;
                assert copyLocation != null;
                moveFromExternal(tmpFile);
                break;
            case COPY_FROM_EXTERNAL_LOCATION:
                callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
                break;
            case DELETE_EXTERNAL_LOCATION:
                assert copyLocation != null;
                deleteExternal( new S3DeleteCallback(this));
                break;
            // Unlike FileCopyTask, an unknown commit action is reported to the callback as a
            // FileCopyError instead of thrown.
            default:
                String msg = "Unexpected commit action for pull from S3: " + commitAction;
                callback.onFailure(new FileCopyError(msg));
        }
    }

    private void moveFromExternal(FileEntryInfo tmpFile) {
        assert commitAction == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.MOVE_FROM_EXTERNAL_LOCATION;

        Callback inodeCopyCallback = new CommitCallback2(this);
        // The third argument is true here, while FileCopyTask.commitRecode passes false.
        metadataClient.copyFile(tmpFile, source, true, inodeCopyCallback);
    }

    final void deleteExternal(Callback callback) {
        // The callback parameter shadows the task callback field: the wrapped parameter receives
        // the delete result, and the field is used only when the location type is unknown.
        assert commitAction == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.MOVE_FROM_EXTERNAL_LOCATION || commitAction == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.DELETE_EXTERNAL_LOCATION;
        // A null from the lock wrapper stops the delete with no callback called.
        callback = this.gate.wrapCallback(this.path, callback);
        if (callback == null) {
            return;
        }
        // delete existing files on S3/Azure.
        if (this.copyLocation.hasLocationS3Bucket()) {
            // An S3 object is deleted with the bucket URL, object name and both access key parts;
            // an Azure blob with its URL, blob name and access key.
            this.remoteClient.deleteS3Object(copyLocation.getLocationS3Bucket().getUrl(), copyLocation.getLocationS3Bucket().getObjectName(), copyLocation.getLocationS3Bucket().getAccessKeyId(), copyLocation.getLocationS3Bucket().getAccessKeySecret(), callback);
        } else if (this.copyLocation.hasLocationAzureContainer()) {
            this.remoteClient.deleteAzureBlob(copyLocation.getLocationAzureContainer().getUrl(), copyLocation.getLocationAzureContainer().getBlobName(), copyLocation.getLocationAzureContainer().getAccessKey(), callback);
        } else {
            assert false : "Unknown remote location type";
            this.callback.onFailure(new FileCopyError("Unknown remote location type"));
        }
    }

    void setCopyLocation(COPYWORKER.CopyLocation location) {
        this.copyLocation = location;
    }
}
