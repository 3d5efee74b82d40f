/*
 * Wraps an RPC request so that sending it hands the prepared RpcControl to a caller-supplied
 * consumer instead of dispatching it here. All request details go to AbstractRpcRequest except the
 * client, the delegation switch and the consumer. When allowed, send first attaches the client's
 * copy-location delegation credentials.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.Message;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.TrackedOperation;

import java.util.function.Consumer;

class ConsumingRpcRequest extends AbstractRpcRequest {
  final MrcMetadataClient client;
  final boolean skipDelegation;
  /**
   * A raw Consumer that receives the RpcControl in send.
   */
  final Consumer consumer;

  ConsumingRpcRequest(
      MrcMetadataClient client,
      String service,
      long serviceVersion,
      int operation,
      VolumeId volumeId,
      DeviceInfo deviceInfo,
      String targetUuid,
      MaintenanceTaskExecutor executorService,
      ResponseCallback responseCallback,
      Message message,
      LocalStorageTarget storageTarget,
      TrackedOperation trackedOperation,
      boolean skipDelegation,
      Consumer consumer) {
    super(
        service,
        serviceVersion,
        operation,
        volumeId,
        deviceInfo,
        targetUuid,
        executorService,
        responseCallback,
        message,
        storageTarget,
        trackedOperation);
    this.client = client;
    this.skipDelegation = skipDelegation;
    this.consumer = consumer;
  }

  @Override
  protected void send(RpcControl control) {
    // Credentials are set only when skipDelegation is false, the copy location reports having
    // them, and the getter returns non-null. Otherwise the control goes out without them.
    if (!skipDelegation
        && client.copyLocation.hasDelegationCredentials()
        && client.copyLocation.getDelegationCredentials() != null) {
      control.setDelegationCredentials(client.copyLocation.getDelegationCredentials());
    }
    // The consumer performs the actual dispatch, and it always runs after any credentials have
    // been set.
    consumer.accept(control);
  }
}
