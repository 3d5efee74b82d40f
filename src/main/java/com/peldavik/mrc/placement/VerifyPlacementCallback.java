/*
 * Turns the device's VerifyPlacement answer for a batch of stripes into FileEntry objects for the
 * caller's callback. Success and failure share the stripes and callback held here. On a
 * PBRPCException, the error goes to owner.onLookupFailure.
 */
package com.peldavik.mrc.placement;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.FileStripe;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Answer of the storage device to a VerifyPlacement request: one result per stripe of the batch,
 * in request order, each becoming a FileEntry. A failure takes the shared lookup-failure path,
 * whose single condition PlacementResultCallback expands to every stripe.
 */
class VerifyPlacementCallback implements ResponseCallback {
  final ReplicaOperations owner;
  /**
   * The stripes in request order. Result i of the response belongs to stripes.get(i).
   */
  final List<FileStripe> stripes;
  final Callback callback;
  final VolumeId volumeId;
  final LocalStorageTarget localStorageDevice;

  VerifyPlacementCallback(ReplicaOperations owner, List<FileStripe> stripes, Callback callback,
      VolumeId volumeId, LocalStorageTarget localStorageDevice) {
    this.owner = owner;
    this.stripes = stripes;
    this.callback = callback;
    this.volumeId = volumeId;
    this.localStorageDevice = localStorageDevice;
  }

  @Override
  public void handleResponse(RpcControl control) {
    try {
      MRCMANAGEMENT.VerifyPlacementResponse response =
          (MRCMANAGEMENT.VerifyPlacementResponse) control.getResponse();
      // This check runs only with assertions enabled. Otherwise the loop relies on the counts
      // matching.
      assert response.getResultCount() == stripes.size() : response;
      Collection<FileEntry> entries = new ArrayList<>(stripes.size());
      for (int i = 0; i < stripes.size(); i++) {
        MRCMANAGEMENT.VerifyPlacementResult result = response.getResult(i);
        // A result without a descriptor gives the FileEntry null, not the protobuf default
        // instance that getFileStorageDescriptor would return.
        entries.add(new FileEntry(stripes.get(i),
            result.hasFileStorageDescriptor() ? result.getFileStorageDescriptor() : null,
            result.getCondition(), result.getErrorCode(), result.getCorrectionTargetList(),
            result.getCorrectionScheduled(), result.getReportOnly()));
      }
      callback.onSuccess(entries);
    } catch (PBRPCException e) {
      // The caller's callback is not passed directly. The wrapper is built from this object, which
      // carries both the stripes and the callback.
      owner.onLookupFailure(volumeId, e.getErrorResponse(), localStorageDevice,
          new PlacementResultCallback(this));
    }
  }
}
