/*
 * Finishes a Flease send whose target address first had to be resolved. The resolver calls either
 * handle with the target's endpoint list or onError with an RPC error response. handle stops the
 * resolve-latency timer and then sends the prebuilt request to the first endpoint through the
 * sender's transport. Each failure outcome adds one to a static counter of RemoteReplicaClient,
 * labelled with the target's qualified id.
 */
package com.peldavik.flease2;

import com.peldavik.db.replication.DeviceId;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DBFLEASE;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.Endpoint;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the state captured at send time so the outcome can be handled once resolution completes.
 * The raw List type means each endpoint has to be cast to Endpoint when it is used.
 */
class FleaseSendCallback extends Callback<List, RPC.RPCHeader.ErrorResponse> {

  final RemoteReplicaClient sender;
  final MetricTimer timer;
  final DeviceId targetDevice;
  final DBFLEASE.FleaseRequest request;
  final Message2 message;

  FleaseSendCallback(RemoteReplicaClient sender, MetricTimer timer, DeviceId targetDevice,
                     DBFLEASE.FleaseRequest request, Message2 message) {
    this.sender = sender;
    this.timer = timer;
    this.targetDevice = targetDevice;
    this.request = request;
    this.message = message;
  }

  @Override
  public void handle(List endpoints) {
    // The timer is stopped before the result is checked, so resolve latency is recorded for null,
    // empty and usable lists alike.
    timer.stop();
    // A null list and an empty list are counted separately: null goes to does-not-exist and empty
    // goes to not-registered. In both cases nothing is sent.
    if (endpoints == null) {
      RemoteReplicaClient.doesNotExistErrors.add("target=" + targetDevice.getQualifiedId(), 1.0);
      Logging.logMessage(
          7,
          this,
          "Flease message target %s is inaccessible",
          targetDevice);
      return;
    } else if (endpoints.isEmpty()) {
      RemoteReplicaClient.notRegisteredErrors.add("target=" + targetDevice.getQualifiedId(), 1.0);
      Logging.logMessage(
          7,
          this,
          "Flease message target %s has an empty list of endpoints",
          targetDevice);
      return;
    }
    try {
      // Only the first endpoint is used and the rest of the list is ignored. The shared header and
      // the request built in RemoteReplicaClient.send go out unchanged.
      sender.rpcClient.send(RemoteReplicaClient.rpcHeader, request, ((Endpoint) endpoints.get(0)).getAddress());
    } catch (IOException ex) {
      RemoteReplicaClient.sendFailures.add("target=" + targetDevice.getQualifiedId(), 1.0);
      Logging.logError(this, "Sending Flease message via UDP failed", ex);
    }
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse response) {
    // The failure is counted as a resolve failure. The log carries the cell id and view id of the
    // original message so the dropped send can be traced.
    RemoteReplicaClient.resolveFailures.add("target=" + targetDevice.getQualifiedId(), 1.0);
    Logging.logMessage(
        4,
        this,
        "RPC target '%s' for Flease message in cell %s view %s could not be resolved: %s",
        targetDevice.getQualifiedId(),
        message.getCellIdBytes(),
        message.getViewId(),
        response);
  }
}
