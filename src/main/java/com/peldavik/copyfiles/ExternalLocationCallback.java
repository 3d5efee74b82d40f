/*
 * Handles the lookup of the external storage location that a remote stub points to. Success moves
 * the single-file copy on to creating its temporary file; an error fails the copy with the
 * server's message.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.FileCopyError;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ExternalLocationCallback extends Callback<ExternalStorageLocation, ErrorResponse> {
    final ExternalMetadataCallback owner;

    ExternalLocationCallback(ExternalMetadataCallback owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ExternalStorageLocation result) {
        // The looked-up location is not used here; the owner's owner is the SingleFileCopy that
        // continues the work.
        owner.owner.createTempFile();
    }

    @Override
    public void onError(ErrorResponse error) {
        owner.owner.callback.onFailure(new FileCopyError(error.getErrorMessage()));
    }
}
