package com.peldavik.flease;

import java.util.function.UnaryOperator;

/** Closes the proposer of a cell that is dropped. */
class CellDiscarder
  implements UnaryOperator<FleaseCell>
  {
  @Override
  public FleaseCell apply(FleaseCell cell) {
    // Whatever closeProposer reports, the same cell is returned.
    cell.closeProposer();
    return cell;
    }
  }
