/*
 * Runs on the object loader thread after a load failed. It returns a cached load's token, counts
 * unrecoverable errors, and completes the requests that the tracker's onObjectFailed hands back.
 * It then asks for the file's tracker to be dropped.
 */
package com.peldavik.data.dispatch;

import com.peldavik.proto.RPC;

/**
 * A load that failed on every source: the requests waiting for its object fail.
 */
class ErrorTask implements CompletionTask {
  final ObjectLoaderImpl owner;
  final LoadRequest load;
  final RPC.RPCHeader.ErrorResponse error;

  ErrorTask(ObjectLoaderImpl owner, LoadRequest load, RPC.RPCHeader.ErrorResponse error) {
    this.owner = owner;
    this.load = load;
    this.error = error;
  }

  @Override
  public void run() {
    CompletionTask.releaseToken(owner, load);
    FileObjectTracker tracker = owner.findFileLoad(load);
    // The token goes back even when the file's tracker is gone.
    if (tracker == null) {
      return;
    }
    if (ObjectLoader.isUnrecoverable(error)) {
      ObjectLoaderImpl.unrecoverableObjectsMetric.increment();
    }
    CompletionTask.completeRequests(owner, tracker.onObjectFailed(load, error));
    owner.cancelFileLoad(load.getTargetDeviceId(), load.getFileId());
  }
}
