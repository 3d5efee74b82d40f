package com.peldavik.mrc.placement;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.MRCMANAGEMENT;

/**
 * Answer of the storage device to a ForgetOrphanedFile request: the descriptor of the forgotten file
 * goes to the caller as a ConditionResult without correction (its replicas are deleted next); a
 * failure takes the shared lookup-failure path.
 */
class ForgetFileCallback implements ResponseCallback {
  final ReplicaOperations owner;
  final Callback callback;
  final VolumeId volumeId;
  final LocalStorageTarget localStorageTarget;

  ForgetFileCallback(ReplicaOperations owner, Callback callback, VolumeId volumeId,
      LocalStorageTarget localStorageTarget) {
    this.owner = owner;
    this.callback = callback;
    this.volumeId = volumeId;
    this.localStorageTarget = localStorageTarget;
  }

  @Override
  public void handleResponse(RpcControl control) {
    try {
      MRCMANAGEMENT.ForgetOrphanedFileResponse response =
          (MRCMANAGEMENT.ForgetOrphanedFileResponse) control.getResponse();
      // No correction; the response is the forgotten file's storage descriptor.
      callback.onSuccess(new ConditionResult(null, response.getFileStorageDescriptor()));
    } catch (PBRPCException e) {
      // getResponse throws on an error answer. The original callback then gets the lookup-failure
      // outcome instead of the descriptor.
      owner.onLookupFailure(volumeId, e.getErrorResponse(), localStorageTarget, callback);
    }
  }
}
