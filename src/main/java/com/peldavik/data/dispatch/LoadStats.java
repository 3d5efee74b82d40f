package com.peldavik.data.dispatch;

/**
 * Object loading figures of one file, shown on the file's status overview.
 */
public interface LoadStats {

  /**
   * Bytes of object data received for this file.
   */
  long getBytesReceived();

  long getObjectsLoaded();

  /** Objects being loaded right now. */
  int getLoadingObjectCount();

  /** Requests waiting for loaded objects. */
  int getPendingRequestCount();
}
