package com.peldavik.registry.database.maintenance.client;

import com.peldavik.proto.RPC;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;

import java.util.Collection;

/**
 * Client used to start, query and stop maintenance tasks on an RPC target. Results are reported asynchronously to
 * the given callbacks.
 */
public interface MaintenanceTaskService {
  /**
   * Starts a task on the RPC target. The listener is informed with the id of the target that accepted the task, or
   * with the failure.
   */
  void startTask(MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor, ByteString continuationCursor,
      MAINTENANCEDATAMODEL.TaskProgress continuationProgress, Callback<String, RPC.RPCHeader.ErrorResponse> responseListener);

  /**
   * Queries the given tasks on the RPC target.
   */
  void queryTask(Collection<String> taskIds, Callback<Collection<MAINTENANCEDATAMODEL.TaskState>, RPC.RPCHeader.ErrorResponse> responseListener);

  /**
   * Stops a specific task on the RPC target. The listener will get informed with the last known task state,
   * received from the RPC target. It will be {@code null} if the given taskId was unknown to the RPC target.
   */
  void stopTask(String taskId, Callback<MAINTENANCEDATAMODEL.TaskState, RPC.RPCHeader.ErrorResponse> responseListener);
}
