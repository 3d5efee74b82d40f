/*
 * Ends a copy after the remote S3 object has been deleted, holding the SingleFileCopy directly.
 * Success reports FINISHED to the owner's callback. An ErrorResponse becomes a FileCopyError
 * naming the object from the owner's S3 copy location, together with the described error.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class S3DeleteCallback extends Callback<Void, Object> {

  final SingleFileCopy owner;

  S3DeleteCallback(SingleFileCopy owner) {
    this.owner = owner;
  }

  public void onDeleteSuccess(Void result) {
    owner.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
  }

  public void onDeleteFailure(ErrorResponse error) {
    owner.callback.onFailure(new FileCopyError("Could not delete remote S3 object "
        + owner.copyLocation.getLocationS3Bucket().getObjectName() + ": "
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
