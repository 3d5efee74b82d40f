package com.peldavik.data.dispatch;

/**
 * Drops the file's load tracker once the file is closed, unless requests still wait on it.
 */
class FileCloseTask implements LoaderTask {
  final ObjectLoaderImpl owner;
  final long deviceId;
  final String fileId;

  FileCloseTask(ObjectLoaderImpl owner, long deviceId, String fileId) {
    this.owner = owner;
    this.deviceId = deviceId;
    this.fileId = fileId;
  }

  @Override
  public void run() {
    // Queued as a loader task like the completion tasks, so it runs on the same thread as they do.
    owner.cancelFileLoad(deviceId, fileId);
  }
}
