package com.peldavik.data.dispatch;

/**
 * The object handle of a device without a local writer: it accounts nothing.
 */
class NoopHandle implements ObjectHandle {
  /**
   * Nothing is counted, so nothing has to be released.
   */
  @Override
  public void onAcquired(int objectCount) {
  }

  @Override
  public void onReleased(int objectCount) {
  }
}
