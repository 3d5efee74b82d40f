package com.peldavik.data.dispatch;

import java.util.Collection;

/**
 * After a truncate, the objects beyond the file's new last object need no loading: the requests
 * waiting for them are completed.
 */
class FileVersionUpdateTask implements LoaderTask {
  final ObjectLoaderImpl owner;
  final long deviceId;
  final String fileId;
  final long lastObjectNumber;

  FileVersionUpdateTask(ObjectLoaderImpl owner, long deviceId, String fileId,
      long lastObjectNumber) {
    this.owner = owner;
    this.deviceId = deviceId;
    this.fileId = fileId;
    this.lastObjectNumber = lastObjectNumber;
  }

  @Override
  public void run() {
    FileObjectTracker tracker = owner.getFileLoad(deviceId, fileId);
    // Nothing is loading for this file, so no request needs completing.
    if (tracker == null) {
      return;
    }
    // The tracker decides which waiting requests the new last object number finishes.
    Collection<PendingRequest> finished = tracker.completeUpTo(lastObjectNumber);
    CompletionTask.completeRequests(owner, finished);
    // Tried only after those requests are answered, so they no longer hold the file load.
    owner.cancelFileLoad(deviceId, fileId);
  }
}
