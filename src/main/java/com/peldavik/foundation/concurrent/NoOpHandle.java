/*
 * Cancellable with an empty cancel, handed out when there is nothing left to cancel.
 */
package com.peldavik.foundation.concurrent;

class NoOpHandle implements Cancellable {
  @Override
  public void cancel() {
  }
}
