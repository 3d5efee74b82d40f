/*
 * Sends one request to every endpoint that a list of targets resolves to. The send method asks the
 * resolver for each target and gives all of them one ResolveAndSendCallback, which counts the
 * answers. Once all have arrived, that callback sends the request to each endpoint. A
 * ResponseAggregator then passes on the first success, or an error built by the RpcErrorHandler
 * after every endpoint has failed. The targets, the client and the handler are package-visible so
 * that the callback can read them.
 */
package com.peldavik.rpc;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC;

import java.util.Collection;
import java.util.List;

/** RPC stub that sends requests to multiple targets. */
public class MultiTargetSender implements RpcChannel {
  final List targets;
  final RpcClientSpi client;
  private final TargetResolver resolver;
  final RpcErrorHandler responseHandler;

  private MultiTargetSender(
      List targets,
      RpcClientSpi client,
      TargetResolver resolver,
      RpcErrorHandler responseHandler) {
    // Rejects bad targets with IllegalArgumentException before any state is stored.
    Preconditions.checkArgument(
        RpcTargets.areValidTargets(targets), "Invalid RPC targets %s", targets);
    this.targets = targets;
    this.client = client;
    this.resolver = resolver;
    this.responseHandler = responseHandler;
  }

  /**
   * Package-level shortcut that uses DefaultErrorHandler to merge errors.
   */
  static RpcChannel create(
      List targets, RpcClientSpi client, TargetResolver resolver) {
    return create(targets, client, resolver, defaultHandler());
  }

  public static RpcChannel create(
      List targets,
      RpcClientSpi client,
      TargetResolver resolver,
      RpcErrorHandler responseHandler) {
    return new MultiTargetSender(targets, client, resolver, responseHandler);
  }

  /**
   * Waits for the targets from {@link #targets} to be resolved and sends the request to each
   * resolved target.
   */
  @Override
  public void send(
      int serviceId,
      int methodId,
      Message request,
      List rpcRetryStates,
      RpcControl control,
      Long deadlineNs,
      int priority) {
    // Retry states are not supported on this channel; only a null list is expected.
    assert (rpcRetryStates == null);
    // The pending count equals the number of listed targets, so the callback finishes only after
    // each resolve call has answered once, with endpoints or an error.
    ResolveAndSendCallback callback =
        new ResolveAndSendCallback(
            this, targets.size(), control, serviceId, methodId, request, deadlineNs, priority);
    // Resolutions may complete on other threads in any order; CountingCallback synchronizes its
    // counting.
    for (String target : (List<String>) targets) {
      resolver.resolve(target, callback);
    }
  }

  /**
   * Example: targets [a, b] with errors "x" and null give "all registry servers [a, b] responded
   * with errors (x|?)".
   */
  static String buildErrorMessage(Collection targets, Collection errors) {
    return "all registry servers "
        + targets
        + " responded with errors ("
        + Joiner.on("|").useForNull("?").join(errors)
        + ")";
  }

  private static RpcErrorHandler defaultHandler() {
    return new DefaultErrorHandler();
  }

  /** Passes on the last error response, its message naming all targets and all their errors. */
  private static final class DefaultErrorHandler implements RpcErrorHandler {
    @Override
    public RPC.RPCHeader mergeErrors(Collection targets, Collection messages, Collection headers) {
      // Headers are never empty here because ResponseAggregator adds a header before it calls
      // mergeErrors. The last header's call id and type are kept, and only its error message is
      // replaced.
      RPC.RPCHeader last = (RPC.RPCHeader) Iterables.getLast(headers);
      return last.toBuilder()
          .setErrorResponse(last.getErrorResponse().toBuilder()
              .setErrorMessage(buildErrorMessage(targets, messages)))
          .build();
    }
  }

  @Override
  public String toString() {
    return targets.toString();
  }
}
