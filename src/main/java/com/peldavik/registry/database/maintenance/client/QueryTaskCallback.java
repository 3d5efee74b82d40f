/*
 * Passes a query-task RPC result to the listener: the task list from the response on success, or
 * the exception's ErrorResponse on failure.
 */
package com.peldavik.registry.database.maintenance.client;

import com.peldavik.proto.RPC;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MAINTENANCE.QueryTaskResponse;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;

import java.util.Collection;

class QueryTaskCallback implements ResponseCallback {
  final Callback<Collection<MAINTENANCEDATAMODEL.TaskState>, RPC.RPCHeader.ErrorResponse> listener;
  final RpcTaskClient owner;

  QueryTaskCallback(RpcTaskClient owner,
      Callback<Collection<MAINTENANCEDATAMODEL.TaskState>, RPC.RPCHeader.ErrorResponse> listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public void handleResponse(RpcControl rpcControl) {
    try {
      // getResponse throws PBRPCException when the call failed. The cast matches the
      // QueryTaskResponse default instance that RpcTaskClient.queryTask gives to the control.
      MAINTENANCE.QueryTaskResponse response = (MAINTENANCE.QueryTaskResponse) rpcControl.getResponse();
      listener.onSuccess(response.getTaskList());
    } catch (PBRPCException e) {
      listener.onFailure(e.getErrorResponse());
    }
  }
}
