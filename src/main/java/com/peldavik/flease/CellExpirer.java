package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;

import java.util.function.BiFunction;

/**
 * Closes the proposer of a cell and drops its acceptor state if that has expired; the cell is
 * removed when nothing is left.
 */
class CellExpirer
  implements BiFunction<ByteString, FleaseCell, FleaseCell>
  {
  final CellManager manager;

  CellExpirer(CellManager manager) {
    this.manager = manager;
    }

  @Override
  public FleaseCell apply(ByteString cellId, FleaseCell cell) {
    // A cell left empty by closing the proposer is dropped without checking expiry.
    if (cell.closeProposer()) {
      return null;
      }
    // Expiry is judged on the manager's adjusted clock, not raw local time.
    return cell.expireAcceptor(manager.adjustClock(Clock.currentTimeMillis())) ? null : cell;
    }
  }
