package com.peldavik.flease;

import com.google.protobuf.ByteString;

/**
 * Keeps the view (replica set version and its source) of each cell outside flease: the proposer
 * reads the view id before it proposes, and a cell that learned a newer view writes it back.
 */
public interface CellStore
  {
  /** Answers the view id known for the cell, 0 if none. */
  int getViewId(ByteString cellId);

  /**
   * Told that the cell learned a view id newer than the one stored, from the given member. A store
   * that cannot take views from flease ignores it.
   */
  default void setView(ByteString cellId, int viewId, Membership view) {
    }
  }
