package com.peldavik.data.dispatch;

/**
 * Accounts the objects a device is asked to load: acquired when a load request is accepted,
 * released when an object is done or the request ends without it.
 */
public interface ObjectHandle {
  /**
   * Every acquired count must later be matched by releases of the same total.
   */
  void onAcquired(int objectCount);

  void onReleased(int objectCount);
}
