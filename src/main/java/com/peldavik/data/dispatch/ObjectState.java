package com.peldavik.data.dispatch;

/**
 * Progress of one object within a {@link PendingRequest}.
 */
enum ObjectState {
  /** Not yet handed out for loading. */
  PENDING,
  /** A load of the object is running. */
  IN_FLIGHT,
  /** Loaded, or no longer needed. */
  DONE
}
