/*
 * Receives the source root's metadata when the commit action is DELETE_SOURCE_FILE, and starts a
 * directory walk that removes the source tree. The walk reports progress through the task's
 * tracker and reports completion to the listener. If the metadata lookup fails, no walk runs and
 * the error goes to the error listener. FileCopyTask.notifySuccess sets that error listener to its
 * own outer callback, so DeleteSourceCallback is not involved.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.FileLister;
import com.peldavik.copyfiles.FileSink;
import com.peldavik.deletion.DirectoryWalker;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;

class CredentialsMetadataCallback extends Callback<InodeMetadata, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask task;
    final Callback listener;
    /**
     * Kept apart from listener: the walk reports to listener, while lookup failures go here.
     */
    final Callback errorListener;

    CredentialsMetadataCallback(FileCopyTask job, Callback listener,
            Callback errorListener) {
        this.task = job;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Starts a {@link DirectoryWalker} on the source inode
     * to remove source files.
     */
    @Override
    public void handle(InodeMetadata inodeMetadata) {
        // The delegation credentials decide whether a link visitor is used. Null credentials pass
        // null; otherwise FileLister.linkVisitor is passed.
        RPC.UserCredentials creds = this.task.jobSettings.getDelegationCredentials();
        // The task's progress tracker must also be a FileSink. Otherwise the cast throws
        // ClassCastException before the walk starts.
        new DirectoryWalker(
                new JniFileOperations(this.task.taskDescriptor, this.task.clientFactory),
                this.task.metadataClient,
                creds,
                creds == null ? null : FileLister.linkVisitor,
                this.task.jobSettings.getSource().getVolumeUuid(),
                this.task.jobSettings.getSourcePath(),
                inodeMetadata,
                (FileSink) this.task.taskDescriptor.getProgressTracker(),
                null,
                listener)
                .start();
    }

    /**
     * Passes the error on to the error listener.
     */
    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        errorListener.onError(errorResponse);
    }

}
