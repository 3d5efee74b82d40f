/*
 * Second step for an orphaned file: the chunk list returned by forgetOrphanedFile is passed to the
 * chunk fetch dispatcher with the enforcer's drain mode flag, and UnknownVolumeCallback reports
 * the outcome.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FetchState;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

/**
 * Receives the list for an orphaned file and hands it to the chunk fetch
 * dispatcher.
 */
class PlacementListCallback extends Callback {

  final FilePlacementEnforcer enforcer;

  PlacementListCallback(FilePlacementEnforcer enforcer) {
    this.enforcer = enforcer;
  }

  public void onPlacementList(List chunkList) {
    // Each list gets a new FetchState, so no fetch state is shared between files.
    FetchState fetchState = new FetchState();
    enforcer.placementService.fetchChunks(
        chunkList,
        enforcer.skipDeleteForDrainMode,
        fetchState,
        new UnknownVolumeCallback(this));
  }

  public void reportError(RPC.RPCHeader.ErrorResponse errorResponse) {
    // The error goes straight to the task's callback, without checking or setting the reported
    // flag.
    enforcer.callback.onFailure(errorResponse);
  }

  @Override
  public void handle(Object response) {
    onPlacementList((List) response);
  }

  @Override
  public void onError(Object errorResponse) {
    reportError((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
