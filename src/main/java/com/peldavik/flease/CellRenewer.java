package com.peldavik.flease;

import com.peldavik.flease.cell.FleaseProposerCell;
import com.peldavik.flease.cell.Scheduler;

import java.util.function.UnaryOperator;

/**
 * Stops a cell that is dropped from renewing its lease: its proposer is closed and the scheduler
 * told, so the lease held runs out at its timeout.
 */
class CellRenewer
  implements UnaryOperator<FleaseCell>
  {
  final CellManager manager;
  final Scheduler scheduler;

  CellRenewer(CellManager manager, Scheduler scheduler) {
    this.manager = manager;
    this.scheduler = scheduler;
    }

  @Override
  public FleaseCell apply(FleaseCell cell) {
    // The proposer may already be gone; only a live one is handed to the scheduler, but
    // closeProposer runs in either case.
    FleaseProposerCell proposer = cell.getProposer();
    if (proposer != null) {
      scheduler.close(proposer);
      }
    cell.closeProposer();
    return cell;
    }
  }
