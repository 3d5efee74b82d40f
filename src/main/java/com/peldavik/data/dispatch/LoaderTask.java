package com.peldavik.data.dispatch;

/**
 * Work queued to the object loader thread, which runs it there.
 */
interface LoaderTask {
  /**
   * Runs on the loader thread once it has been enqueued there.
   */
  void run();
}
