/*
 * Turns a start-task RPC result into one listener call. On success it reports this client's target
 * id. For a volume target while volume RPC targets are off, it reports the remote address instead,
 * falling back to the target id when that is empty. On failure of an ERASE_VOLUME task with an
 * ignorable error, it first removes the volume record, then reports the error, with unreachable
 * errors rewritten as ENTITY_NOT_FOUND.
 */
package com.peldavik.registry.database.maintenance.client;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

class StartTaskCallback implements ResponseCallback {
  final RpcControl control;
  final Callback<String, ErrorResponse> responseListener;
  final MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor;
  final RpcTaskClient owner;

  StartTaskCallback(RpcTaskClient owner, RpcControl control, Callback<String, ErrorResponse> responseListener,
      MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor) {
    this.owner = owner;
    this.control = control;
    this.responseListener = responseListener;
    this.taskDescriptor = taskDescriptor;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    try {
      // The response itself is not needed; the call is made only so that a failed RPC throws
      // PBRPCException.
      rpcControl.getResponse();
      // Unless volume RPC targets are enabled, volume targets report the remote address that accepted the task
      if (!RpcTaskClient.volumeRpcTargetEnabled.get()
          && RpcTargets.hasTargetType(owner.targetId, TargetType.VOLUME)) {
        // Read from the control stored at construction.
        String s = control.describeRemoteAddress();
        responseListener.onSuccess(Strings.isNullOrEmpty(s) ? owner.targetId : s);
      } else {
        responseListener.onSuccess(owner.targetId);
      }
    } catch (PBRPCException e) {
      if (taskDescriptor.getTaskType() == MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUME
          && RpcTaskClient.ignorableErrors.contains(e.getErrorType())) {
        try {
          // Only the first restricted volume is used, so the descriptor must carry at least one
          // restrictToVolumes entry. A failed delete is handled here and does not change which
          // error is reported below.
          owner.volumeRegistry.removeVolumeRecord(taskDescriptor.getRestrictToVolumesBytes(0));
        } catch (ErrorResponseException deleteFailure) {
          // A delete that fails because the registry is unreachable is not logged; any other
          // delete failure is logged as an error.
          if (!ErrorClassifier.isUnreachable(deleteFailure.getErrorResponse())) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                "Failed to delete volume after incomplete ERASE_VOLUME task for volume %s, because %s",
                taskDescriptor.getRestrictToVolumes(0), deleteFailure);
          }
        }
      }
      // The original error is still reported after any record removal above; only its form changes
      // when it counts as unreachable.
      if (ErrorClassifier.isUnreachable(e.getErrorResponse())) {
        // Report the unreachable target as ENTITY_NOT_FOUND
        RPC.RPCHeader.ErrorResponse errorResponse =
            ErrorResponses.getErrorResponse(
                RPC.ErrorType.ENTITY_NOT_FOUND, "RPC target '%s' was unreachable (got: %s / %s)", owner.targetId,
                e.getErrorResponse().getErrorType(), e.getErrorResponse().getErrorMessage());
        // Checks that the rewritten response is no longer classified as unreachable.
        assert !ErrorClassifier.isUnreachable(errorResponse);
        responseListener.onFailure(errorResponse);
      } else {
        responseListener.onFailure(e.getErrorResponse());
      }
    }
  }
}
