/*
 * Passes a stop-task RPC result to the listener. On success it gives the returned task state, and
 * when the remote side reports ENTITY_NOT_FOUND it gives null, since the task is unknown there.
 * Every other error goes to onFailure with its ErrorResponse.
 */
package com.peldavik.registry.database.maintenance.client;

import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MAINTENANCE.StopTaskResponse;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.RPC.ErrorType;

class StopTaskCallback implements ResponseCallback {
  final Callback<MAINTENANCEDATAMODEL.TaskState, RPC.RPCHeader.ErrorResponse> listener;
  final RpcTaskClient owner;

  StopTaskCallback(RpcTaskClient owner,
      Callback<MAINTENANCEDATAMODEL.TaskState, RPC.RPCHeader.ErrorResponse> listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    try {
      MAINTENANCE.StopTaskResponse response = (MAINTENANCE.StopTaskResponse) rpcControl.getResponse();
      listener.onSuccess(response.getTaskState());
    } catch (PBRPCException e) {
      // Matches RegistryTaskClient.stopTask, so local and remote targets report an unknown task in
      // the same way.
      if (e.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
        listener.onSuccess(null);
      } else {
        listener.onFailure(e.getErrorResponse());
      }
    }
  }
}
