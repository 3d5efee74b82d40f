/*
 * Turns the result of committing a copied temporary file into the copy's final outcome. OK with a
 * copy-from-external-location action reports FINISHED at once. OK with a
 * move-from-external-location action first deletes the external object through
 * CommitS3DeleteCallback. Any other result, or an RPC error, is reported to the owner's callback
 * as a COMMIT_TMP_FILE failure.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CommitCallback2 extends Callback<CommitRecodeResult, Object> {

  final SingleFileCopy owner;

  CommitCallback2(SingleFileCopy owner) {
    this.owner = owner;
  }

  public void onCommitResult(CommitRecodeResult result) {
    switch (result) {
      case OK:
        if (owner.commitAction ==
            Job.CommitAction.MOVE_FROM_EXTERNAL_LOCATION) {
          // A move must remove the external source before it counts as done, so FINISHED is sent
          // only from the delete callback.
          owner.deleteExternal(new CommitS3DeleteCallback(this));
        } else {
          assert owner.commitAction == Job.CommitAction.COPY_FROM_EXTERNAL_LOCATION;
          owner.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
        }
        break;
      // Any non-OK value is reported as an internal server error whose message names that value.
      default: {
        owner.callback.onFailure(new TaskFailure(TaskOperation.COMMIT_TMP_FILE,
            RPC.ErrorType.INTERNAL_SERVER_ERROR,
            "Unknown commit result " + result + " during copy commit."));
        break;
      }
    }
  }


  /**
   * Handles an RPC error from the commit and keeps the error type from the response.
   */
  public void onCommitFailure(ErrorResponse error) {
    String errorMessage =
        "Failed to pull " + owner.source.getName().toStringUtf8()
          + " due to : " + error.getErrorMessage();
    owner.callback.onFailure(new TaskFailure(TaskOperation.COMMIT_TMP_FILE,
        error.getErrorType(), errorMessage));
  }

  @Override
  public void handle(CommitRecodeResult result) {
    onCommitResult(result);
  }

  @Override
  public void onError(Object error) {
    // The error channel is assumed to carry an ErrorResponse; any other object fails this cast.
    onCommitFailure((ErrorResponse) error);
  }

}
