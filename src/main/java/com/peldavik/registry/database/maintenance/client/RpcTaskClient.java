/*
 * Sends maintenance requests to a remote service without blocking. Each method builds the protobuf
 * request and creates an RpcControl from the expected response type's default instance. It then
 * attaches a callback to run on the executor and issues the call. The method returns at once, and
 * the listener is called later from StartTaskCallback, QueryTaskCallback or StopTaskCallback,
 * which read this client's targetId, volumeRegistry and the two static settings.
 */
package com.peldavik.registry.database.maintenance.client;

import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MAINTENANCE.QueryTaskRequest;
import com.peldavik.proto.MAINTENANCE.QueryTaskResponse;
import com.peldavik.proto.MAINTENANCE.StartTaskRequest;
import com.peldavik.proto.MAINTENANCE.StartTaskResponse;
import com.peldavik.proto.MAINTENANCE.StopTaskRequest;
import com.peldavik.proto.MAINTENANCE.StopTaskResponse;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.MAINTENANCEServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.certificate.VolumeRegistryService;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Executor;

/**
 * This implementation of {@link MaintenanceTaskService} sends task requests to a remote
 * {@link MAINTENANCEServiceClient maintenance service}.
 */
class RpcTaskClient implements MaintenanceTaskService {
  /**
   * Error types after which StartTaskCallback removes the volume record when an ERASE_VOLUME start
   * fails; the set is unmodifiable.
   */
  static final Collection<RPC.ErrorType> ignorableErrors = Collections.unmodifiableSet(
      EnumSet.of(RPC.ErrorType.UNKNOWN_RPC_TARGET, RPC.ErrorType.ENTITY_NOT_FOUND));

  /**
   * Off by default. While off, StartTaskCallback reports the remote address instead of the target
   * id for volume targets.
   */
  static final BooleanConstant volumeRpcTargetEnabled =
      new BooleanConstant("maintenance.volumeRpcTargetEnabled", false);
  private final MAINTENANCEServiceClient serviceClient;
  /**
   * Null when the three-argument constructor is used, as the factory does for targets that are
   * neither registry nor volume; only StartTaskCallback's ERASE_VOLUME failure path reads it.
   */
  final VolumeRegistryService volumeRegistry;
  final String targetId;
  private final Executor executor;

  /**
   * Used for targets that need no volume registry.
   */
  RpcTaskClient(String targetId, MAINTENANCEServiceClient client, Executor executor) {
    this(targetId, client, null, executor);
  }

  RpcTaskClient(String targetId, MAINTENANCEServiceClient serviceClient, VolumeRegistryService volumeRegistry,
      Executor executor) {
    this.targetId = targetId;
    this.serviceClient = serviceClient;
    this.volumeRegistry = volumeRegistry;
    this.executor = executor;
  }

  @Override
  public void startTask(MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor, ByteString continuationCursor,
      MAINTENANCEDATAMODEL.TaskProgress continuationProgress, Callback<String, RPC.RPCHeader.ErrorResponse> responseListener) {
    MAINTENANCE.StartTaskRequest request = MAINTENANCE.StartTaskRequest.newBuilder()
        .setTaskDescriptor(taskDescriptor)
        .setContinuationCursor(continuationCursor).setContinuationProgress(continuationProgress).build();
    // The default instance tells the control which response type to expect; StartTaskCallback
    // later casts nothing but still calls getResponse to detect failure.
    RpcControl control = RpcControl.create(MAINTENANCE.StartTaskResponse.getDefaultInstance());
    // The same control is passed to the callback so it can describe the remote address that
    // answered. The listener is attached before the request is sent.
    control.setExecutorListener(executor, new StartTaskCallback(this, control, responseListener, taskDescriptor));
    serviceClient.startTask(request, control);
  }

  @Override
  public void queryTask(Collection<String> taskIds,
      Callback<Collection<MAINTENANCEDATAMODEL.TaskState>, RPC.RPCHeader.ErrorResponse> responseListener) {
    MAINTENANCE.QueryTaskRequest request = MAINTENANCE.QueryTaskRequest.newBuilder()
        .addAllTaskId(taskIds)
        .build();
    RpcControl control = RpcControl.create(MAINTENANCE.QueryTaskResponse.getDefaultInstance());
    // QueryTaskCallback casts the reply to QueryTaskResponse, which matches the type given to the
    // control above.
    control.setExecutorListener(executor, new QueryTaskCallback(this, responseListener));
    serviceClient.queryTask(request, control);
  }

  @Override
  public void stopTask(String taskId, Callback<MAINTENANCEDATAMODEL.TaskState, RPC.RPCHeader.ErrorResponse> responseListener) {
    MAINTENANCE.StopTaskRequest request = MAINTENANCE.StopTaskRequest.newBuilder().setTaskId(taskId).build();
    RpcControl control = RpcControl.create(MAINTENANCE.StopTaskResponse.getDefaultInstance());
    // StopTaskCallback turns ENTITY_NOT_FOUND into a null state rather than a failure.
    control.setExecutorListener(executor, new StopTaskCallback(this, responseListener));
    serviceClient.stopTask(request, control);
  }
}
