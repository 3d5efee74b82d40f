package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.function.Function;

/** Makes the empty cell for a cell id. */
class CellFactory
  implements Function<ByteString, FleaseCell>
  {
  @Override
  public FleaseCell apply(ByteString cellId) {
    // A new cell per call; no state is shared between cell ids.
    return new FleaseCell(cellId);
    }
  }
