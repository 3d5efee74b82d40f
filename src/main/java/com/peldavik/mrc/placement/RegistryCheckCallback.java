package com.peldavik.mrc.placement;

import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCMANAGEMENT.Condition;
import com.peldavik.proto.RPC;

class RegistryCheckCallback extends Callback<Boolean, RPC.RPCHeader.ErrorResponse> {

  final VolumeId volumeId;
  final Callback callback;
  final ReplicaOperations owner;

  RegistryCheckCallback(ReplicaOperations owner, VolumeId volumeId, Callback callback) {
    super();
    this.owner = owner;
    this.volumeId = volumeId;
    this.callback = callback;
  }

  @Override
  public void handle(final Boolean isDeleted) {
    // Unboxing throws if the registry ever passes a null Boolean.
    if (isDeleted) {
      // the registry agrees, so remember this volume as deleted
      owner.deletedVolumes.add(volumeId);
    }
    // A registry answer of "not deleted" yields VOLUME_UNKNOWN, not success, because the device
    // still did not know the volume.
    callback.onSuccess(
        new ConditionResult(isDeleted ? Condition.VOLUME_DELETED : Condition.VOLUME_UNKNOWN, null));
  }

  @Override
  public void onError(final RPC.RPCHeader.ErrorResponse errorResponse) {
    // ENTITY_NOT_FOUND from the registry also maps to VOLUME_UNKNOWN and leaves deletedVolumes
    // unchanged, so a later request will check again.
    if (errorResponse.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
      // as the registry does not know everything either, just ignore this issue
      callback.onSuccess(new ConditionResult(Condition.VOLUME_UNKNOWN, null));
    } else {
      // better log all unknown error types
      Logging.logMessage(
          4, this, "Registry not responsive because %s", errorResponse);
      // let someone with more context handle the error
      callback.onFailure(errorResponse);
    }
  }
}
