/*
 * RpcChannel that sends each request through a new RetryingRpcRequest and gives that request hooks
 * into its target list. The targets are owned by a ResolvingTarget built on the TargetResolver.
 * Through the package-private methods the request can resolve them with a trace callback, redirect
 * them or drop failed endpoints.
 */
package com.peldavik.rpc;

import com.google.common.base.Preconditions;
import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.net.InetSocketAddress;
import java.util.List;

class RetryingChannel implements RpcChannel {
  private final RpcClientSpi rpcClient;
  private final RetryOptions retryOptions;
  private final ResolvingTarget targets;
  private final RetryTracker rpcMonitor;

  RetryingChannel(
      List targetNames,
      RpcClientSpi rpcClient,
      TargetResolver targetResolver,
      RetryOptions.RetryBehavior behaviour,
      RetryTracker rpcMonitor) {
    // Fails with IllegalArgumentException for a null or empty list, or for any entry that
    // RpcTargets.isValidTarget rejects.
    Preconditions.checkArgument(RpcTargets.areValidTargets(targetNames), "Invalid RPC targets: %s", targetNames);
    this.rpcClient = rpcClient;
    this.retryOptions = RetryOptions.forBehavior(behaviour);
    this.rpcMonitor = rpcMonitor;
    this.targets = new ResolvingTarget(targetNames, targetResolver);
  }

  @Override
  public void send(
      int callIndex,
      int callTotal,
      Message request,
      List requestBuffer,
      RpcControl control,
      Long availabilityQueuePosition,
      int initialConfigHash) {
    // This channel takes no availability queue position; the null is still passed on to the
    // request.
    assert availabilityQueuePosition == null;
    RetryOptions retryOpts;
    retryOpts = this.retryOptions;
    // Retry options set on the call's control override those derived from the channel's behaviour.
    RetryOptions channelRetryOpts = control.getRetryOptions();
    if (channelRetryOpts != null) {
      retryOpts = channelRetryOpts;
    }

    // A fresh RetryPolicy is made for each send, so requests never share a policy object.
    new RetryingRpcRequest(
            this,
            callIndex,
            callTotal,
            request,
            requestBuffer,
            ExecutionContext.currentPriority(),
            availabilityQueuePosition,
            initialConfigHash,
            control,
            new RetryPolicy(retryOpts),
            this.rpcMonitor)
        .retryNow();
  }

  RpcClientSpi getRpcClient() {
    return this.rpcClient;
  }

  void setTraceContext(Callback actionTrace) {
    this.targets.resolve(actionTrace);
  }

  String describeTarget() {
    return this.targets.currentTarget();
  }

  void updateRpcTarget(String rpcTarget) {
    this.targets.redirect(rpcTarget);
  }

  void markTargetError(InetSocketAddress iface, String failedRpcTarget) {
    this.targets.removeEndpoint(iface, failedRpcTarget);
  }

  int getTargetCount() {
    return this.targets.getEndpointCount();
  }

  @Override
  public String toString() {
    return describeTarget();
  }
}
