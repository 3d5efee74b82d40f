package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.function.BiFunction;

/** Closes the proposer of a cell; the cell is removed when no acceptor state is left. */
class CellCloser
  implements BiFunction<ByteString, FleaseCell, FleaseCell>
  {
  @Override
  public FleaseCell apply(ByteString cellId, FleaseCell cell) {
    // closeProposer reports true when nothing is left; null then drops the cell.
    return cell.closeProposer() ? null : cell;
    }
  }
