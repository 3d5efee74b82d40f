/*
 * Finishes a move-from-external-location commit once the remote S3 object is deleted, reaching the
 * copy owner through the parent commit callback. Success reports FINISHED. An ErrorResponse
 * becomes a FileCopyError naming the object.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class CommitS3DeleteCallback extends Callback<Void, Object> {

  final CommitCallback2 parent;

  CommitS3DeleteCallback(CommitCallback2 parent) {
    this.parent = parent;
  }

  public void onDeleteSuccess(Void result) {
    parent.owner.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
  }

  public void onDeleteFailure(ErrorResponse error) {
    // The object name is read from the S3 bucket part of the owner's copy location.
    parent.owner.callback.onFailure(new FileCopyError("Could not delete remote S3 object "
        + parent.owner.copyLocation.getLocationS3Bucket().getObjectName() + ": "
        + ErrorResponses.describe(error)));
  }

  @Override
  public void handle(Void result) {
    onDeleteSuccess(result);
  }

  @Override
  public void onError(Object error) {
    onDeleteFailure((ErrorResponse) error);
  }


}
