package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.cell.CellState;

/** Told on the flease thread about the lease of each cell and about cells that failed. */
public interface LeaseStatusListener
  {
  /** The lease of the cell changed; {@link Lease#NONE} when no lease is valid. */
  void onLeaseChange(ByteString cellId, Lease lease);

  /** The proposer of the cell gave up. */
  void onCellChange(ByteString cellId, CellState state);
  }
