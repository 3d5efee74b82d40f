package com.peldavik.f.deletion;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Records a cleaned-up file in the task progress and passes its file id on to the delegate.
 */
class CleanupCallback extends Callback<Void, ErrorResponse> {
  /**
   * Expects the task progress to be a FileSizeStore; the cast in onResult fails otherwise.
   */
  final VolumeFileCleaner owner;
  final Callback<Long, ErrorResponse> delegate;
  final FileIdIndexRecord file;

  CleanupCallback(VolumeFileCleaner owner, Callback<Long, ErrorResponse> delegate, FileIdIndexRecord file) {
    this.owner = owner;
    this.delegate = delegate;
    this.file = file;
  }

  @Override
  public void handle(Void result) {
    ((FileSizeStore) owner.taskDescriptor.getProgressTracker()).addProcessedFile(0);
    delegate.onSuccess(file.getFileId());
  }

  @Override
  public void onError(ErrorResponse error) {
    // Failures skip progress accounting and go straight to the delegate.
    delegate.onFailure(error);
  }
}
