/*
 * Runs a task that asks the replica operations handler to send a request carrying this device's
 * class for the given file. It passes itself along as the task and wraps its callback in a
 * DeviceClassCallback that receives the reply.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;

class ReplicaSetTask extends AbstractReplicaTask {
  final ReplicationStage owner;
  final ReplicaOperations handler;
  final ReplicationFileRef fileHandle;
  final ReplicatedFile fileState;
  final long objectNumber;

  ReplicaSetTask(ReplicationStage owner, String contextLabel, Callback parent,
      ReplicaOperations handler, ReplicationFileRef fileHandle, ReplicatedFile fileState, long objectNumber) {
    super(contextLabel, parent);
    this.owner = owner;
    this.handler = handler;
    this.fileHandle = fileHandle;
    this.fileState = fileState;
    this.objectNumber = objectNumber;
  }

  @Override
  public void run() {
    // The parent callback is read once here and handed on to the DeviceClassCallback together with
    // this task.
    final Callback parent = getCallback();
    handler.sendDeviceClassRequest(owner.device.getDeviceClass(), fileHandle,
        new DeviceClassCallback(this, parent), this);
  }

}
