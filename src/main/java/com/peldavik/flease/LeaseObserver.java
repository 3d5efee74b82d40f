package com.peldavik.flease;

import com.google.protobuf.ByteString;

/** Provides callbacks for lifecycle events on cells. */
public interface LeaseObserver
  {
  /**
   * State value with no special meaning.
   */
  final static int DEFAULT_STATE = 0;
  
  /**
   * Callback invoked if a cell's lease changes.
   *
   * @param cellId key of the cell whose lease has changed.
   */
  void onLeaseChange(ByteString cellId, int state, Membership owner);

  /** Answers the state of the given cell. */
  public int getState(ByteString cellId);
  }
