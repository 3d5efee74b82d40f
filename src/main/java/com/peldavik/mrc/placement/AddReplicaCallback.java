/*
 * Handles the storage device's reply to an AddReplica request sent by
 * ReplicaOperations.addReplica. A readable response goes to the caller as a ConditionResult with
 * no condition. An RPC error is logged and routed through the owner's onLookupFailure.
 */
package com.peldavik.mrc.placement;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.rpc.LocalStorageTarget;

/**
 * Answer of the storage device to an AddReplica request: the response goes to the caller as a
 * ConditionResult without correction; a failure takes the shared lookup-failure path.
 */
class AddReplicaCallback implements ResponseCallback {
  final ReplicaOperations owner;
  final String globalFileId;
  final Callback callback;
  final VolumeId volumeId;
  final LocalStorageTarget localStorageTarget;

  AddReplicaCallback(ReplicaOperations owner, String globalFileId, Callback callback,
      VolumeId volumeId, LocalStorageTarget localStorageTarget) {
    this.owner = owner;
    this.globalFileId = globalFileId;
    this.callback = callback;
    this.volumeId = volumeId;
    this.localStorageTarget = localStorageTarget;
  }

  @Override
  public void handleResponse(RpcControl control) {
    try {
      // getResponse throws PBRPCException when the call failed, so reaching onSuccess means the
      // device answered.
      callback.onSuccess(new ConditionResult(null, control.getResponse()));
    } catch (PBRPCException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Adding a replica of %s failed: %s", globalFileId,
          e.getErrorResponse());
      // volumeId and localStorageTarget are kept for this path: onLookupFailure answers
      // VOLUME_DELETED for known-deleted volumes, asks the registry on target-missing or not-found
      // errors, and otherwise passes the error to the callback.
      owner.onLookupFailure(volumeId, e.getErrorResponse(), localStorageTarget, callback);
    }
  }
}
