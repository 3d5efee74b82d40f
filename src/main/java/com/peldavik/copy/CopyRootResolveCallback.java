/*
 * Receives the resolved metadata of the copy destination root, then either starts the copy on the
 * task or fails it. Resolution errors go to the task's error handler, labelled with this step.
 * handle and onError cast their untyped arguments and forward them to the typed handlers.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.RPC;

class CopyRootResolveCallback extends Callback {
  final CopyFilesTask2 task;

  CopyRootResolveCallback(CopyFilesTask2 task) {
    this.task = task;
  }

  /**
   * The copy root must be a directory. Any other file type fails the task before any copy work
   * starts.
   */
  public void handleSuccess(InodeMetadata metadata) {
    if (metadata.getFileType() == FileType.DIRECTORY) {
      task.startCopy(metadata);
    } else {
      // The failure message names the destination key, decoded as UTF-8.
      task.fail("Invalid argument: " + task.destinationKey.toStringUtf8() + " is not a directory");
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    task.handleError("Resolving copy root path", error);
  }

  @Override
  public void handle(Object result) {
    handleSuccess((InodeMetadata) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
