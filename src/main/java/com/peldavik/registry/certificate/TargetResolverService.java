/*
 * Answers resolve RPCs by turning a target string into the network endpoints where it can be
 * reached. resolveTarget handles one target and resolveTargetBatch many; both first work out the
 * client address with resolveClientAddress and then call resolveEndpoints, which tries device,
 * volume, service and registry forms in that order and passes the parsed target to a helper for
 * that kind. Every helper queries the one shared EndpointResolver; device, volume and service
 * helpers also let it pick endpoints through selectEndpoint, while cluster and registry targets
 * return its lists unfiltered. A target that does not exist is answered with a NO_ENTITY result
 * rather than an error.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.rpc.RpcPreconditions.checkArgument;
import static com.peldavik.rpc.RpcTargets.hasTargetType;
import static com.peldavik.rpc.RpcTargets.isValidTarget;

import com.google.common.net.InetAddresses;
import com.peldavik.common.target.ClusterTargets;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.REGISTRYRESOLVERServiceSkeleton;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchRequest;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse.Builder;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse.ResolvedTarget;
import com.peldavik.proto.RESOLVER.ResolveTargetRequest;
import com.peldavik.proto.RESOLVER.ResolveTargetResponse;
import com.peldavik.proto.RESOLVER.ResolveTargetResult;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.StatusPageProvider;
import com.peldavik.registry.resolver.EndpointResolver;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.TargetType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/** Resolves RPC targets to network endpoints. */
public class TargetResolverService extends REGISTRYRESOLVERServiceSkeleton
    implements StatusPageProvider {
  /**
   * The only state of the service; every lookup, endpoint choice and the status page go through
   * it.
   */
  private final EndpointResolver endpointDirectory;

  /**
   * Initializes the server.
   *
   * @param endpointDirectory looks up the endpoints of devices, volumes and services
   */
  public TargetResolverService(EndpointResolver endpointDirectory) {
    this.endpointDirectory = endpointDirectory;
  }

  @Override
  public void resolveTarget(
      RESOLVER.ResolveTargetRequest request, RpcContext context)
      throws ErrorResponseException {
    // Started before validation and stopped in the finally block, so malformed and failed requests
    // are counted in the latency histogram too.
    BucketedTimer timer = RESOLVE_LATENCY_METRIC.startTimer();

    try {
      checkArgument(isValidTarget(request.getTarget()),
          "malformed target: %s, must be <type>:<uuid>", request.getTarget());

      // The result is the parsed client_ip, the caller's own address when resolving for a client
      // without client_ip, or null when not resolving for a client.
      final InetAddress forClient = resolveClientAddress(request.getClientIp(),
          request.getResolveForClient(), context.getClientIdentity().getClientAddress().getAddress());

      List<RESOLVER.NetworkEndpoint> addresses;
      try {
        // The local address the request arrived on is passed as the gateway host, the remote
        // address as the sender.
        addresses = resolveEndpoints(request.getTarget(), request.getResolveForClient(),
            forClient, context.getClientIdentity().getLocalAddress().getAddress(), context.getClientIdentity().getClientAddress().getAddress());
        context.sendResponse(RESOLVER.ResolveTargetResponse.newBuilder().addAllAddress(addresses).build(), null);
      } catch (ErrorResponseException ex) {
        // Only ENTITY_NOT_FOUND becomes a reply, using the shared NO_ENTITY_RESPONSE; any other
        // error type propagates out of the method without a response being sent here.
        switch (ex.getErrorType()) {
          case ENTITY_NOT_FOUND:
            context.sendResponse(NO_ENTITY_RESPONSE, null);
            break;
          default:
            throw ex;
        }
      }
    } finally {
      timer.stop();
    }
  }

  @Override
  @SneakyThrows
  public void resolveTargetBatch(
      RESOLVER.ResolveTargetBatchRequest request, RpcContext context) {
    List<RESOLVER.NetworkEndpoint> addresses;
    // Computed once for the whole batch; an unparsable client_ip fails the entire request before
    // any target is looked up.
    final InetAddress forClient = resolveClientAddress(request.getClientIp(),
        request.getResolveForClient(), context.getClientIdentity().getClientAddress().getAddress());

    RESOLVER.ResolveTargetBatchResponse.Builder response
        = RESOLVER.ResolveTargetBatchResponse.newBuilder();
    // Targets are resolved one by one and appended in request order; a target whose error is only
    // logged gets no entry at all, so for targets a, b, c with b failing that way the response
    // lists a and c.
    for (String target : request.getTargetList()) {
      try {
        checkArgument(isValidTarget(target),
            "malformed target: %s, must be <type>:<uuid>", target);
        addresses = resolveEndpoints(target, request.getResolveForClient(),
            forClient, context.getClientIdentity().getLocalAddress().getAddress(), context.getClientIdentity().getClientAddress().getAddress());
        response.addResolvedTarget(
            RESOLVER.ResolveTargetBatchResponse.ResolvedTarget.newBuilder()
                .setTarget(target)
                .addAllEndpoints(addresses));
      } catch (ErrorResponseException ex) {
        switch (ex.getErrorType()) {
          case ENTITY_NOT_FOUND:
            response.addResolvedTarget(
                RESOLVER.ResolveTargetBatchResponse.ResolvedTarget.newBuilder()
                    .setTarget(target).setResult(RESOLVER.ResolveTargetResult.NO_ENTITY));
            break;
          // These error types abort the whole batch: results already collected are dropped and no
          // response is sent from here.
          case REDIRECT:
          case RETRY_OTHER_IMMEDIATELY:
            throw ex;
          case UNKNOWN_RPC_TARGET:
            throw ex;
          // Includes INVALID_ARGUMENTS, which resolveEndpoints raises for an unknown target type,
          // so such a target is skipped here but fails resolveTarget outright.
          default:
            // Ignore other errors for this target so that we can return some
            // results for this request.
            logMessage(LEVEL_WARN, this, "could not resolve target %s: %s", target,
                ex);
            break;
        }
      }
    }

    context.sendResponse(response.build(), null);
  }

  /**
   * Resolves the address of a device and returns a network endpoint structure that can be used
   * to send messages to the target, or null if no endpoint was found.
   */
  public RESOLVER.NetworkEndpoint resolveDeviceEndpoint(String deviceUuid,
      InetAddress forClient, InetAddress sender) {
    // The caller must pass a device target; the assert only enforces this when assertions are
    // enabled.
    final DeviceTarget target = DeviceTarget.parse(deviceUuid);
    assert target != null && target.getType() == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE : deviceUuid;

    final List<RESOLVER.NetworkEndpoint> addrs =
        endpointDirectory.resolveDevice(target.getDeviceId(), sender);

    // Picks a single endpoint from the device's list; a null result is logged and returned to the
    // caller unchanged.
    final RESOLVER.NetworkEndpoint addr =
        endpointDirectory.selectEndpoint(addrs, null, forClient, false);
    if (addr == null) {
      logMessage(LEVEL_INFO, this,
          "No endpoints found for Registry Device id %s (requested target: %s,"
              + " sender: %s).", target, deviceUuid, sender);
    }

    return addr;
  }

  /**
   * Returns all endpoints of a device as seen from the loopback address.
   */
  public List<RESOLVER.NetworkEndpoint> listDeviceEndpoints(String deviceUuid) {
    final DeviceTarget target = DeviceTarget.parse(deviceUuid);
    assert target != null && target.getType() == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE : deviceUuid;

    // Unlike resolveDeviceEndpoint, no endpoint is selected: every endpoint the directory returns
    // for the device is passed back.
    return endpointDirectory.resolveDevice(target.getDeviceId(), InetAddress.getLoopbackAddress());
  }

  /**
   * Resolves a target identifier into a list of network endpoints.
   *
   * @param target the target id to resolve, in the form "<type>:<uuid>".
   * @param resolveForClient if true, resolve an endpoint where a client may send a request to.
   * @param forClient address of the client to resolve for, may be null.
   * @param gatewayHost local address on which the request was received.
   * @param sender address of host where the request originates.
   * @return list of network endpoints where the 'target' may be reachable.
   * @throws ErrorResponseException if the target type is unknown
   */
  public List<RESOLVER.NetworkEndpoint> resolveEndpoints(String target,
      boolean resolveForClient, InetAddress forClient,
      InetAddress gatewayHost, InetAddress sender) throws ErrorResponseException {
    // The first parser that accepts the string decides the kind, so a string accepted as a device
    // target never reaches the volume, service or registry checks.
    final DeviceTarget deviceTarget = DeviceTarget.parse(target);
    if (deviceTarget != null) {
      return resolveDeviceTarget(target, resolveForClient, forClient, gatewayHost,
          sender, deviceTarget);
    }

    final VolumeId volumeTarget = VolumeId.parse(target);
    if (volumeTarget != null) {
      return resolveVolumeTarget(
          target, resolveForClient, forClient, gatewayHost, sender, volumeTarget);
    }

    final ServerContext service = ServerContext.parse(target);
    if (service != null) {
      return resolveServiceTarget(target, resolveForClient, forClient, gatewayHost,
          sender, service);
    }

    // Registry targets are recognised by their type alone, without parsing; the helper then tells
    // cluster targets from plain registry targets.
    if (hasTargetType(target, TargetType.REGISTRY)) {
      return resolveClusterOrRegistryTarget(target, resolveForClient, forClient,
          gatewayHost, sender);
    }

    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "Unknown RPC target type: " + target);
  }

  /**
   * Resolve device id to IP.
   */
  private List<RESOLVER.NetworkEndpoint> resolveDeviceTarget(String target, boolean resolveForClient,
      InetAddress forClient, InetAddress gatewayHost, InetAddress sender, DeviceTarget deviceTarget) {
    // The parsed device type is passed along, so the lookup is for a device of that type rather
    // than any device with the id.
    List<RESOLVER.NetworkEndpoint> addr = endpointDirectory.resolveDeviceOfType(
        deviceTarget.getDeviceId(), deviceTarget.getType(), sender);

    final RESOLVER.NetworkEndpoint selectedEndpoint =
        endpointDirectory.selectEndpoint(addr, forClient, gatewayHost, resolveForClient);
    if (selectedEndpoint == null) {
      logMessage(LEVEL_DEBUG, this,
          "No endpoints found for device id '%s' (requested target: %s, sender: %s, "
              + "client: %s)", deviceTarget, target, sender, resolveForClient);
    }
    // The list holds at most one endpoint; both variants are immutable, so callers must not add to
    // it.
    return selectedEndpoint == null
        ? Collections.emptyList()
        : Collections.singletonList(selectedEndpoint);
  }

  /** Find all devices for the volume and retrieve one endpoint for each device */
  private List<RESOLVER.NetworkEndpoint> resolveVolumeTarget(String target, boolean resolveForClient,
      InetAddress forClient, InetAddress gateway, InetAddress sender, VolumeId volumeTarget)
      throws ErrorResponseException {
    // One inner list per device of the volume; each yields at most one selected endpoint, so a
    // volume on three devices where one has nothing selectable resolves to two endpoints.
    List<List<RESOLVER.NetworkEndpoint>> addrs =
        endpointDirectory.resolveVolume(volumeTarget.toString(), sender);
    List<RESOLVER.NetworkEndpoint> result = new ArrayList<>(addrs.size());
    for (List<RESOLVER.NetworkEndpoint> addr : addrs) {
      RESOLVER.NetworkEndpoint endpointForVolume =
          endpointDirectory.selectEndpoint(addr, forClient, gateway, resolveForClient);
      if (endpointForVolume != null) {
        result.add(endpointForVolume);
      }
    }
    if (result.isEmpty()) {
      logMessage(LEVEL_DEBUG, this,
          "No endpoints found for volume uuid '%s' (requested target: %s, sender: %s, client: %s)",
          volumeTarget, target, sender, resolveForClient);
    }
    return result;
  }

  /** Resolve service URN to IP and port */
  private List<RESOLVER.NetworkEndpoint> resolveServiceTarget(String target, boolean resolveForClient,
      InetAddress forClient, InetAddress gateway, InetAddress sender, ServerContext service)
      throws ErrorResponseException {
    // The parsed service is looked up by its string form, and at most one endpoint is selected
    // from the result.
    List<RESOLVER.NetworkEndpoint> addr = endpointDirectory.resolveServiceUuid(service.toString(), sender);
    final RESOLVER.NetworkEndpoint selectedNetworkEndpoint = endpointDirectory
        .selectEndpoint(addr, forClient, gateway, resolveForClient);
    if (selectedNetworkEndpoint == null) {
      logMessage(LEVEL_DEBUG, this,
          "No endpoints found for service uuid '%s' (requested target: %s, sender: %s, for client: %s)",
          service, target, sender, resolveForClient);
    }
    return selectedNetworkEndpoint == null
        ? Collections.emptyList()
        : Collections.singletonList(selectedNetworkEndpoint);
  }

  private List<RESOLVER.NetworkEndpoint> resolveClusterOrRegistryTarget(String target, boolean resolveForClient,
                                                      InetAddress forClient, InetAddress gateway, InetAddress sender)
          throws ErrorResponseException {
    // A non-null value means the target names a cluster; that lookup is keyed on the client
    // address rather than the sender, and all endpoints it returns are passed on without
    // selection.
    final String clusterUuid = ClusterTargets.clusterUuid(target);
    if (clusterUuid != null) {
      assert (!clusterUuid.isEmpty());
      List<RESOLVER.NetworkEndpoint> addr =
              endpointDirectory.resolveExternalLocation(clusterUuid.toString(), forClient);
      if (addr.isEmpty()) {
        logMessage(LEVEL_WARN, this,
                "No endpoints found for cluster uuid target (requested target: %s, sender: %s, for client: %s)",
                target, sender, resolveForClient);
      }
      return addr;
    }

    // Without a cluster uuid the target means the registry itself, and the directory returns
    // endpoints for all of its replicas.
    List<RESOLVER.NetworkEndpoint> addr =
            endpointDirectory.resolveAllRegistryReplicas(forClient, gateway, resolveForClient, sender);
    if (addr.isEmpty()) {
      logMessage(LEVEL_WARN, this,
              "No endpoints found for registry target (requested target: %s, sender: %s, for client: %s)",
              target, sender, resolveForClient);
    }
    return addr;
  }

  @Override
  public String renderHtml() {
    return endpointDirectory.renderHtml();
  }

  static InetAddress resolveClientAddress(String clientIp, boolean resolveForClient, InetAddress sourceIp) {
    final InetAddress clientAddress;
    if (!clientIp.isEmpty()) {
      // Parse it and fail if this is an invalid address.
      assert (resolveForClient);
      // InetAddresses.forString only parses IP literals, with no DNS lookup, and throws
      // IllegalArgumentException for any other text.
      clientAddress = InetAddresses.forString(clientIp);
    } else if (resolveForClient) {
      clientAddress = sourceIp;
    } else  {
      clientAddress = null;
    }
    return clientAddress;
  }

  /**
   * Built once and reused for every missing-entity reply in resolveTarget.
   */
  private static final RESOLVER.ResolveTargetResponse NO_ENTITY_RESPONSE =
      RESOLVER.ResolveTargetResponse.newBuilder()
          .setResult(RESOLVER.ResolveTargetResult.NO_ENTITY).build();

  /**
   * Shared by all instances; records resolveTarget durations against microsecond bucket bounds.
   */
  private static final LatencyHistogramMetric RESOLVE_LATENCY_METRIC =
      new LatencyHistogramMetric("/dir/uuid_resolver/resolve/latency",
          "total latency of resolve target operations",
          LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
}
