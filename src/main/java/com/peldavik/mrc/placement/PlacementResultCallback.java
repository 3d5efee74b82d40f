/*
 * Turns the single ConditionResult of a placement check into the per-stripe result the owning
 * VerifyPlacementCallback's caller expects, or passes an error response on to that same caller's
 * onFailure.
 */
package com.peldavik.mrc.placement;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;

class PlacementResultCallback extends Callback<ConditionResult, RPC.RPCHeader.ErrorResponse> {
  final VerifyPlacementCallback owner;

  PlacementResultCallback(VerifyPlacementCallback owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void handle(final ConditionResult result) {
    Collection<FileEntry> placementCandidates = new ArrayList();
    // Every stripe held by the owner gets the same correction, because one ConditionResult covers
    // the whole batch. For example, four stripes yield four FileEntry objects.
    for (final FileStripe entry : owner.stripes) {
      placementCandidates.add(new FileEntry(entry, result.getCorrection()));
    }
    owner.callback.onSuccess(placementCandidates);
  }

  @Override
  public void onError(final RPC.RPCHeader.ErrorResponse errorResponse) {
    // pass errors on to the caller
    owner.callback.onFailure(errorResponse);
  }
}
