/*
 * Sends Flease messages to peer devices over the ping transport by one of two routes. send wraps
 * the message in a FleaseRequest that carries the local and target ids. It then tries to read the
 * target's qualified id as a direct address; if that yields one, the request goes straight out.
 * Otherwise the id is handed to the TargetResolver together with a FleaseSendCallback, which
 * finishes or counts the send once resolution completes. The static counters, latency metric and
 * header are shared with that callback.
 */
package com.peldavik.flease2;

import com.peldavik.db.replication.DeviceId;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.Membership;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.PingTransport;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DBFLEASE;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetResolver;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Sends flease messages to other devices. */
public class RemoteReplicaClient implements MessageSender {

  /**
   * The counters are static, so every instance in the process adds to the same metrics. Each add
   * is labelled target=<qualified id>.
   */
  static final Counter2 notRegisteredErrors =
      new Counter2(
          "/db/flease/resolve_target_not_registered",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Flease send RPC target is currently not registered");

  static final Counter2 doesNotExistErrors =
      new Counter2(
          "/db/flease/resolve_target_does_not_exist",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Flease send RPC target does not exist (or is deleted or decommisssioned)");

  static final Counter2 sendFailures =
      new Counter2(
          "/db/flease/send_failed", Metrics.MetricDescription.Unit.NO_UNIT, "Flease send error");

  static final Counter2 resolveFailures =
      new Counter2(
          "/db/flease/resolve_failed",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Flease send resolve error");

  /**
   * Started in send just before resolution and stopped by FleaseSendCallback.handle.
   */
  static final LatencyHistogramMetric resolveLatency =
      new LatencyHistogramMetric(
          "/db/flease/resolve_latency",
          "Duration of resolving the target of a flease message",
          LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

  /**
   * A single prebuilt header is reused for every request, so the call id is 1 for all messages.
   */
  static final RPC.RPCHeader rpcHeader =
      RPC.RPCHeader.newBuilder()
          .setCallId(1)
          .setMessageType(RPC.MessageType.RPC_REQUEST)
          .setRequestHeader(
              RPC.RPCHeader.RequestHeader.newBuilder()
                  .setInterfaceId(101000)
                  .setProcId(1))
          .build();

  private final DeviceId localDevice;
  /**
   * Package-private so that FleaseSendCallback can send on it after resolution.
   */
  final PingTransport rpcClient;
  private final TargetResolver resolver;

  public RemoteReplicaClient(
      DeviceId localDevice, PingTransport rpcClient, TargetResolver resolver) {
    this.localDevice = localDevice;
    this.rpcClient = rpcClient;
    this.resolver = resolver;
  }

  public void send(Message2 message, DeviceId target) {
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "%s -> %s: %s", localDevice, target, message);
    }
    DeviceId targetDevice = target;
    final DBFLEASE.FleaseRequest request =
            DBFLEASE.FleaseRequest.newBuilder()
                    .setSenderUuid(localDevice.toString())
                    .setMessage(message.toProto())
                    .setTargetDevice(targetDevice.toString())
                    .build();

    // A non-null address takes the direct route; a null result sends the request through the
    // resolver.
    InetSocketAddress address = null;
    try {
      address = RpcTargets.parseDirectAddress(targetDevice.getQualifiedId());
    } catch (ErrorResponseException ex) {
      // A malformed direct target is counted under send_failed, not resolve_failed. The message is
      // then dropped without trying the resolver.
      sendFailures.add("target=" + targetDevice.getQualifiedId(), 1.0);
      Logging.logError(
          Logging.LEVEL_WARN,
          this,
          "Sending Flease message failed; unresolvable direct target: " + targetDevice,
          ex);
      return;
    }
    if (address != null) {
      try {
        // The direct route skips both the resolver and the resolve-latency timer.
        rpcClient.send(rpcHeader, request, address);
      } catch (IOException ex) {
        Logging.logError(this, "Sending Flease message via UDP failed", ex);
      }
      return;
    }

    MetricTimer timer = resolveLatency.startTimer();
    FleaseSendCallback callback =
        new FleaseSendCallback(this, timer, targetDevice, request, message);
    // Returns without waiting; the callback handles success or failure.
    resolver.resolve(targetDevice.getQualifiedId(), callback);
  }

  /**
   * The membership is cast to DeviceId, so any other Membership implementation throws
   * ClassCastException here.
   */
  @Override
  public void sendMessage(Message2 message, Membership membership) {
    send(message, (DeviceId) membership);
  }
}
