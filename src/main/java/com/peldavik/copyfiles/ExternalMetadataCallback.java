/*
 * Chooses how a single-file copy proceeds from a file's current metadata and the job's commit
 * action. Files without a remote stub need nothing. Otherwise the stub is kept on the owner, and
 * the file is either prepared for removing the external data, committed straight away because the
 * local data is current, or sent on to a location lookup that leads to a full copy.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.DispatchFailure;
import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ExternalMetadataCallback extends Callback<FileMetadata, ErrorResponse> {
    final SingleFileCopy owner;

    ExternalMetadataCallback(SingleFileCopy owner) {
        this.owner = owner;
    }

    @Override
    public void handle(FileMetadata result) {
        if (result.getRemoteFileStub() == null) {
            // No data transfer necessary!
            owner.callback.onSuccess(new TaskUpdate(UpdateType.NO_ACTION_REQUIRED));
        } else {
            // Later steps such as prepareRemote, commit and lookupRemoteStub read the stub from
            // the owner, so it must be set before them.
            owner.remoteStub = result.getRemoteFileStub();

            // External data is only removed when a local layout exists and the local size matches
            // the external one. For example, a local size of 1024 and an external size of 1024
            // allow the delete, while an external size of 2048 refuses it.
            if (owner.commitAction ==  CommitAction.DELETE_EXTERNAL_LOCATION) {
                if (result.getFileLayout() != null &&
                    owner.source.size() == owner.remoteStub.getExternalFileSize()) {
                    owner.prepareRemote();
                } else {
                    owner.callback.onFailure(new FileCopyError("Won't delete external data (DELETE_EXTERNAL_"
                                                                    + "LOCATION) for a file "
                                                                    + "that has no local copy/"
                                                                    + "up-to-date copy. Copy "
                                                                    + "(COPY_FROM_EXTERNAL_"
                                                                    + "LOCATION) files again and "
                                                                    + "retry delete after "
                                                                    + "successful copy."));
                }
            } else if (result.getFileLayout() != null &&
                       owner.commitAction == CommitAction.COPY_FROM_EXTERNAL_LOCATION &&
                       owner.source.size() == owner.remoteStub.getExternalFileSize()) {
                // The local copy already exists and has the same size as the external data, so the
                // transfer is skipped and the file is committed with no new data.
                owner.commit(null);
            } else {
                // Every remaining case, such as a missing layout or a size mismatch under
                // COPY_FROM_EXTERNAL_LOCATION, needs a full copy, which starts by looking up the
                // external location.
                owner.lookupRemoteStub(new ExternalLocationCallback(this));
            }
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        // Errors are wrapped with the source file id.
        owner.callback.onFailure(new DispatchFailure("Error when retrieving dynamic metadata for "
                                                      + "file " + owner.source.getFileId(), error));
    }
}
