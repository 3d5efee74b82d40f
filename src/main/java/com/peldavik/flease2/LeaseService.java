/*
 * Turns an incoming Flease request into a Message2 and queues it on the FleaseService sink. The
 * sender and target id strings in the request become replica objects through the ReplicaFactory. A
 * request with no sender id is logged at warning level and dropped.
 */
package com.peldavik.flease2;

import com.google.protobuf.TextFormat;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBFLEASE;

/** Receives lease rpc requests from the network. */
public class LeaseService {
  private final DeviceId device;
  private final ReplicaFactory deviceRegistry;
  private final FleaseService sink;

  public LeaseService(DeviceId device, ReplicaFactory deviceRegistry, FleaseService sink) {
    this.device = device;
    this.deviceRegistry = deviceRegistry;
    this.sink = sink;
  }

  public void handleRequest(DBFLEASE.FleaseRequest request) {
    // Checked first, so no replica objects are created for a message that cannot be attributed to
    // a sender.
    if (!request.hasSenderUuid()) {
      Logging.logMessage(
          4,
          this,
          "(d:%s) Flease message with missing sender device id: %s",
          device,
          TextFormat.shortDebugString(request));
      return;
    }

    Message2 message =
        new Message2(
            request.getMessage(),
            deviceRegistry.createReplica(request.getSenderUuid()),
            deviceRegistry.createReplica(request.getTargetDevice()));

    // Enqueueing is the only hand-off; no reply is built or sent from here.
    sink.enqueueMessage(message);
  }
}
