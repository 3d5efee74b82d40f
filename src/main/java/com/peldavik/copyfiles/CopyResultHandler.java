/*
 * Handles the result of copying a file's data to its destination entry. A CopyResult moves on to
 * committing that entry. An error arrives as a TaskResult: a TaskFailure goes to the owner's
 * handleOperation with the request, and any other TaskResult goes straight to the owner's
 * callback.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskResult;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyResult;

class CopyResultHandler extends Callback<CopyResult, Object> {

  final SingleFileCopy owner;
  final FileEntryInfo request;

  CopyResultHandler(SingleFileCopy owner, FileEntryInfo request) {
    this.owner = owner;
    this.request = request;
  }

  public void onCopyResult(CopyResult response) {
    owner.commit(request);
  }

  public void onCopyFailure(TaskResult result) {
    if (!(result instanceof TaskFailure)) {
      owner.callback.onFailure(result);
    } else {
      owner.handleOperation(request, (TaskFailure) result);
    }
  }

  @Override
  public void handle(CopyResult response) {
    onCopyResult(response);
  }

  @Override
  public void onError(Object error) {
    onCopyFailure((TaskResult) error);
  }

}
