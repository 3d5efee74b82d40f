/*
 * Builds the same protobuf requests as the RPC path and hands them straight to the
 * StatusComponentWrapper on the caller's thread. Each listener is therefore called before the
 * method returns. IllegalArgumentException becomes an invalid-arguments response, and
 * ErrorResponseException passes its own response on.
 */
package com.peldavik.registry.database.maintenance.client;

import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.proto.MAINTENANCE.QueryTaskRequest;
import com.peldavik.proto.MAINTENANCE.StartTaskRequest;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;

/**
 * Implementation of {@link MaintenanceTaskService} which forwards calls to a local instance of {@link
 * StatusComponentWrapper}.
 */
class RegistryTaskClient implements MaintenanceTaskService {
  private final StatusComponentWrapper statusComponent;
  private final String targetId;

  RegistryTaskClient(String targetId, StatusComponentWrapper statusComponent) {
    this.targetId = targetId;
    this.statusComponent = statusComponent;
  }

  @Override
  public void startTask(MAINTENANCEDATAMODEL.TaskDescriptor descriptor, ByteString cursor,
      MAINTENANCEDATAMODEL.TaskProgress progress, Callback<String, RPC.RPCHeader.ErrorResponse> responseListener) {
    MAINTENANCE.StartTaskRequest request = MAINTENANCE.StartTaskRequest.newBuilder()
        .setTaskDescriptor(descriptor)
        .setContinuationCursor(cursor).setContinuationProgress(progress).build();
    try {
      statusComponent.startTask(request);
      // Success reports this client's own target id, since the task runs on this target.
      responseListener.onSuccess(targetId);
    } catch (IllegalArgumentException e) {
      // An argument error from the status component is reported through the listener as an
      // invalid-arguments response, not thrown.
      responseListener.onFailure(ErrorResponses.invalidArguments(e.getMessage()));
    } catch (ErrorResponseException e) {
      responseListener.onFailure(e.getErrorResponse());
    }
  }

  @Override
  public void queryTask(Collection<String> taskIds, Callback<Collection<MAINTENANCEDATAMODEL.TaskState>, RPC.RPCHeader.ErrorResponse> responseListener) {
    MAINTENANCE.QueryTaskRequest request = MAINTENANCE.QueryTaskRequest.newBuilder()
        .addAllTaskId(taskIds)
        .build();
    // No exceptions are caught here, so anything thrown by queryTask reaches the caller rather
    // than the listener.
    responseListener.onSuccess(statusComponent.queryTask(request));
  }

  @Override
  public void stopTask(String taskId, Callback<MAINTENANCEDATAMODEL.TaskState, RPC.RPCHeader.ErrorResponse> responseListener) {
    // Checked only when assertions are enabled.
    assert !Strings.isNullOrEmpty(taskId): "Invalid task id.";
    try {
      responseListener.onSuccess(statusComponent.stopTask(taskId));
    } catch (ErrorResponseException e) {
      // ENTITY_NOT_FOUND is treated as success with a null state, as the interface's stopTask
      // contract describes; any other error type goes to onFailure.
      if (e.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
        // Task is unknown -> nothing left to stop
        responseListener.onSuccess(null);
      } else {
        responseListener.onFailure(e.getErrorResponse());
      }
    }
  }
}
