/*
 * Runs as a task of the replication stage. It first lets the device reject the work, then looks up
 * the file by its lease key. Only a replica in WAIT_FOR_LEASE that gets a non-empty lease has its
 * handler swapped. The handle from the lookup is closed in the finally block. A second replication
 * reference is acquired and handed on to the reset or to the device class request.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.flease.Lease;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;

/**
 * Handles a lease change of a file's flease cell. A replica waiting for the lease becomes primary
 * when the lease went to this device (and runs the primary reset), else backup of the holder; on
 * a replica that is already open the new lease is only recorded.
 */
class ReplicaStatusTask extends AbstractReplicaTask {
  final ReplicationStage owner;
  final String fileId;
  final ByteString leaseKey;
  final Lease lease;

  ReplicaStatusTask(ReplicationStage owner, String contextLabel, Callback parent, String fileId,
                    ByteString leaseKey, Lease lease) {
    super(contextLabel, parent);
    this.owner = owner;
    this.fileId = fileId;
    this.leaseKey = leaseKey;
    this.lease = lease;
  }

  @Override
  public void run() {
    // A true result ends the task here; the callback was already handed to rejectIfUnavailable, so
    // it is not answered again.
    if (owner.device.rejectIfUnavailable(getCallback())) {
      return;
    }
    ReplicationFileRef ref = owner.leaseRegistry.getFileHandle(leaseKey);
    // A lease change for a file with no registered handle is not an error: the task succeeds with
    // null.
    if (ref == null) {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "ignoring lease change for unknown file (f:%s)", fileId);
      }
      getCallback().onSuccess(null);
      return;
    }
    try {
      ReplicatedFile file = ref.getFile();
      ReplicaRole role = file.getOperationsHandler().getReplicaState();
      // Any other role, or an empty lease, only records the lease on the file; the handler and
      // role stay as they are.
      if (role != ReplicaRole.WAIT_FOR_LEASE || lease.isEmpty()) {
        file.setListener(lease);
        getCallback().onSuccess(null);
        return;
      }
      DeviceTarget local = file.getDeviceTarget();
      // The local device is recognized by comparing the lease holder with the string form of this
      // device's config.
      boolean isLocal = lease.getHolder().equals(owner.device.getConfig().toString());
      ReplicaOperations state = owner.states.createState(isLocal ? ReplicaRole.PRIMARY : ReplicaRole.BACKUP);
      // When setHandler returns false, nothing else changes and the task still succeeds, with no
      // reset and no request.
      if (file.setHandler(role, state)) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "lease change (f:%s d:%s state:%s->%s)", fileId, local, role,
                           state.getReplicaState());
        file.setListener(lease);
        // For a remote holder, a target is built from the holder string, using the local target's
        // device type.
        file.setPrimaryDevice(isLocal ? local : new DeviceTarget(lease.getHolder(), local.getType()));
        // closed by the reset / device class request callback
        ReplicationFileRef fileRef = file.acquireReplicationRef(false);
        // A null reference leaves the role change in place, but neither a reset nor a request is
        // sent.
        if (fileRef != null) {
          if (isLocal) {
            owner.resetFile(fileRef, state);
          } else {
            // A new backup asks for the device class through its new state; ClosingCallback closes
            // fileRef once the answer arrives.
            state.sendDeviceClassRequest(owner.device.getDeviceClass(), fileRef,
                                         new ClosingCallback(fileRef), this);
          }
        }
      }
      getCallback().onSuccess(null);
    } catch (ErrorResponseException e) {
      getCallback().onFailure(e.getErrorResponse());
    } finally {
      // Runs on every path after a successful lookup, including the error path, so the registry
      // handle is always released.
      ref.close();
    }
  }
}
