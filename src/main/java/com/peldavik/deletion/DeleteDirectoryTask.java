/*
 * Deletes a directory tree in two phases driven by asynchronous callbacks. start resolves the
 * directory path through the metadata store. A credentialed file traversal then hands files to
 * TraversalListener one at a time, deleteFile unlinks each, and FileDeleteListener calls
 * traversal.fetchNext to pull the next. When the traversal signals its end, startDeletion runs a
 * DirectoryWalker over rootEntry to remove the now-emptied directories, and
 * DeleteCompletionListener ends the task. The fields callback, rootEntry and traversal are shared
 * with these listeners, so start must run first and rootEntry must hold the resolved directory
 * before startDeletion.
 */
package com.peldavik.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.copyfiles.FileLister;
import com.peldavik.copyfiles.FileSink;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

public class DeleteDirectoryTask implements CopyTask, CorrectionListener {

    final CursorMaintenanceTask context;
    private final MetadataRequests metadataStore;
    private final JniFileOperations client;
    private final ByteString volumeBytes;
    private final ByteString directoryPath;
    private final RPC.UserCredentials credentials;
    TaskCallback callback;
    InodeMetadata rootEntry;
    FileLister traversal;

    public DeleteDirectoryTask(CursorMaintenanceTask context,
                               MetadataRequests metadataStore,
                               JniFileOperations client) {
        this.context = context;
        this.metadataStore = metadataStore;
        this.client = client;
        // Only the first volume of the descriptor's volume restriction is used; the descriptor
        // must list at least one.
        volumeBytes = context.getTaskDescriptor().getRestrictToVolumesBytes(0);
        directoryPath = context.getTaskDescriptor()
                .getDeleteFilesSettings()
                .getDirectoryPathBytes();
        // Null when no delegation credentials are set, which also makes getAuthScope return null,
        // so listing and traversal run without a permission guard.
        credentials = context.getTaskDescriptor()
                .getDeleteFilesSettings()
                .hasDelegationCredentials()
                ? context.getTaskDescriptor()
                .getDeleteFilesSettings().getDelegationCredentials()
                : null;
    }

    @Override public void start(TaskCallback taskCallback) {
        // Checked only with assertions enabled; otherwise a second start silently replaces the
        // callback and resolves the path again.
        assert this.callback == null : "Task already started.";
        this.callback = taskCallback;
        metadataStore.resolvePath(volumeBytes, directoryPath, null, new PathResolveListener(this));
    }

    void startTraversal(InodeMetadata entry) {
        TraversalListener listener = new TraversalListener(this);
        // The progress tracker is cast to FileSink here and to DeleteProgress elsewhere, so the
        // context's tracker must implement both; the cursor's payload bytes are passed along with
        // it.
        traversal = metadataStore.createCredentialedOperation(volumeBytes, credentials, getAuthScope(),
                entry.getId(), directoryPath, context.getCursor().getPayloadByteString(),
                (FileSink) context.getProgressTracker(), listener);
        traversal.start();
    }

    /**
     * Runs only after the traversal reports its end, so the walker finds directories whose files
     * were already unlinked by deleteFile.
     */
    final void startDeletion() {
        DeleteCompletionListener completionListener = new DeleteCompletionListener(this);
        new DirectoryWalker(client, metadataStore, credentials, getAuthScope(), volumeBytes,
                directoryPath, rootEntry, (FileSink) context.getProgressTracker(),
                (DeleteProgress) context.getProgressTracker(), completionListener).start();
    }

    /**
     * Each call issues one unlink; the traversal is not advanced until the unlink's listener calls
     * fetchNext, so at most one file deletion is in flight.
     */
    public void deleteFile(CopyFileInfo file) {
        assert file.getStorageInfo() != FileType.DIRECTORY;
        assert file.getObjectName() != null && file.getObjectName().startsWith(directoryPath);
        // Repeats the asserted conditions at runtime so that, with assertions off, a file with a
        // null name or a path outside the directory is logged and skipped while the traversal
        // still advances.
        if (file.getObjectName() == null || !file.getObjectName().startsWith(directoryPath)) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, describe() + " skipped a file outside the directory");
            traversal.fetchNext(file, context.getCursor());
            return;
        }
        FileDeleteListener listener = new FileDeleteListener(this, file);
        client.unlinkByPath(volumeBytes, file.getObjectName(), file.getFileId(),
                listener);
    }

    /**
     * A null message tells the task callback the run succeeded; failures pass a non-null text
     * instead.
     */
    @Override public void finish() {
        callback.finish(null);
    }

    @Override public void handleError(RPCHeader.ErrorResponse error) {
        failWithError("while iterating files", error);
    }

    /**
     * Logs the error and finishes the task with a message built from the phase name, the error
     * message and the error type, for example "Encountered unrecoverable error during traversing
     * directory tree: msg / type".
     */
    final void failWithError(String what, RPCHeader.ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, describe() + " finished with errors during %s due to "
                        + "unrecoverable error: %s / %s", what, error.getErrorMessage(),
                error.getErrorType());
        callback.finish("Encountered unrecoverable error during " + what + ": "
                + error.getErrorMessage() + " / " + error.getErrorType());
    }

    private String describe() {
        return "Deleting directory " + directoryPath.toStringUtf8() + " from volume " +
                volumeBytes.toStringUtf8();
    }

    /**
     * Returns an empty string until startTraversal has created the traversal, then delegates to
     * its peekNext.
     */
    @Override public String describe(boolean isVerbose) {
        if (traversal == null) {
            return "";
        } else {
            return traversal.peekNext(isVerbose);
        }
    }

    /**
     * Entries delivered by correction events go through the same checks and unlink path as
     * traversed files; the event must be a CopyFileInfo or the cast throws.
     */
    @Override public void onCorrection(CorrectionEvent entry) {
        deleteFile((CopyFileInfo) entry);
    }

    /**
     * The guard is applied only when delegation credentials are present.
     */
    private PosixPermissionGuard getAuthScope() {
        return credentials == null ? null : FileLister.linkVisitor;
    }

}
