package com.peldavik.mrc.placement;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.MRCMANAGEMENT;

/**
 * Answer of the storage device to a GetSuitableStorageDevice request. A response without a device
 * id means no suitable device exists and is passed on as a ConditionResult without response.
 */
class SuitableDeviceCallback implements ResponseCallback {
  final ReplicaOperations owner;
  final Callback callback;
  final VolumeId volumeId;
  final LocalStorageTarget localStorageTarget;

  SuitableDeviceCallback(ReplicaOperations owner, Callback callback, VolumeId volumeId,
      LocalStorageTarget localStorageTarget) {
    this.owner = owner;
    this.callback = callback;
    this.volumeId = volumeId;
    this.localStorageTarget = localStorageTarget;
  }

  @Override
  public void handleResponse(RpcControl control) {
    try {
      MRCMANAGEMENT.GetSuitableStorageDeviceResponse response =
          (MRCMANAGEMENT.GetSuitableStorageDeviceResponse) control.getResponse();
      // A device id of 0 or below means no suitable device exists. Callers then get a null
      // response, and no correction either.
      callback.onSuccess(new ConditionResult(null, response.getDeviceId() > 0 ? response : null));
    } catch (PBRPCException e) {
      // Error answers take the same path as the other replica operations, with the original
      // callback.
      owner.onLookupFailure(volumeId, e.getErrorResponse(), localStorageTarget, callback);
    }
  }
}
