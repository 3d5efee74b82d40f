/*
 * Serves local target-resolution RPCs by mapping a target string of the form type:uuid to a
 * network endpoint. The endpoint is chosen with RegistryTargetResolver, using the local address of
 * the caller's connection. Only device and service targets are resolved, and each resolves to a
 * single endpoint. Requests made on behalf of a client, or carrying a client IP, are refused.
 * Single requests fail as a whole, while batch requests skip the targets they cannot resolve.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.LOCALONLYRESOLVERServiceSkeleton;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchRequest;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse.Builder;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse.ResolvedTarget;
import com.peldavik.proto.RESOLVER.ResolveTargetRequest;
import com.peldavik.proto.RESOLVER.ResolveTargetResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.resolver.RegistryTargetResolver;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

public class TargetResolver extends LOCALONLYRESOLVERServiceSkeleton {
    /**
     * Records the latency of every single-target resolve, whether it succeeds or fails.
     */
    private static final LatencyHistogramMetric resolveLatencyMetric =
        new LatencyHistogramMetric("/dir/dir_device_resolver/resolve/latency",
                    "total latency of resolve target operations",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    private final RegistryTargetResolver targetRegistry;

    public TargetResolver(RegistryTargetResolver targetRegistry) {
        this.targetRegistry = targetRegistry;
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException from the checks and from
     * resolveEndpoints leave this method without a throws clause.
     */
    @Override
    @SneakyThrows
    public void resolveTarget(RESOLVER.ResolveTargetRequest request, RpcContext ctx) {
        BucketedTimer t = resolveLatencyMetric.startTimer();
        try {
            ErrorResponses.checkArgument(RpcTargets.isValidTarget(request.getTarget()),
                        "malformed target: %s, must be <type>:<uuid>", request.getTarget());

            ErrorResponses.checkArgument(!request.getResolveForClient(),
                                         "Unexpected request 'for client' %s", request);
            ErrorResponses.checkArgument(request.getClientIpBytes().isEmpty(),
                                         "IP delegation not supported in this interface: %s",
                                         request);

            // The local address of the connection the request came in on is passed along, and
            // RegistryTargetResolver picks the endpoint with it.
            List<RESOLVER.NetworkEndpoint> endpoints = resolveEndpoints(request.getTarget(),
                                                               ctx.getClientIdentity().getLocalAddress().getAddress());
            ctx.sendResponse(RESOLVER.ResolveTargetResponse
                             .newBuilder()
                             .addAllAddress(endpoints)
                             .build(), null);
        } finally {
            // Stopped in finally, so rejected and failed requests are still timed.
            t.stop();
        }
    }

    @Override
    public void resolveTargetBatch(RESOLVER.ResolveTargetBatchRequest request, RpcContext ctx) {

        // These request-wide checks come before the loop, so a request that breaks them fails as a
        // whole and gets no partial response.
        ErrorResponses.checkArgument(!request.getResolveForClient(),
                                     "Unexpected request 'for client' %s", request);
        ErrorResponses.checkArgument(request.getClientIpBytes().isEmpty(),
                                     "IP delegation not supported in this interface: %s",
                                     request);

        RESOLVER.ResolveTargetBatchResponse.Builder builder = RESOLVER.ResolveTargetBatchResponse
            .newBuilder();
        for (String target: request.getTargetList()) {
            // A target that fails with an ErrorResponseException is logged and left out, so the
            // response lists only the targets that resolved, and may be empty.
            try {
                ErrorResponses.checkArgument(RpcTargets.isValidTarget(target),
                                             "malformed target: %s, must be <type>:<uuid>",
                                             target);
                List<RESOLVER.NetworkEndpoint> endpoints = resolveEndpoints(target,
                                                                   ctx.getClientIdentity().getLocalAddress().getAddress());
                    builder.addResolvedTarget(RESOLVER.ResolveTargetBatchResponse.ResolvedTarget
                                              .newBuilder()
                                              .setTarget(target)
                                              .addAllEndpoints(endpoints));
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN,  this, "could not resolve target %s: %s", target, e.getMessage());
            }
        }
        ctx.sendResponse(builder.build(), null);
    }

    /**
     * Chooses the lookup from the target's type and returns a one-element list. An unknown prefix
     * or type raises INVALID_ARGUMENTS, and a target with no local match raises NO_LOCAL_ENTITY.
     */
    private List<RESOLVER.NetworkEndpoint> resolveEndpoints(String target, InetAddress addr)
            throws ErrorResponseException {
        String strippedTarget = RpcTargets.stripTargetPrefix(target);
        ErrorResponses.checkArgument(strippedTarget != null,
                                     "Unknown RPC target: %s",
                                     target);

        // The device check parses the full target and is tried before the service check, while the
        // lookups use the target with its prefix removed.
        if (DeviceTarget.parse(target) != null) {
            RESOLVER.NetworkEndpoint ep = targetRegistry.resolveEndpoint(targetRegistry
                                                                .resolveLocalDevice(strippedTarget),
                                                                addr);
            // A null endpoint means the device is not held locally. It is reported as
            // NO_LOCAL_ENTITY rather than as a bad argument.
            if (ep == null) {
                throw new ErrorResponseException(RPC.ErrorType.NO_LOCAL_ENTITY,
                                                 "Not a local device: %s", target);
            }
            return Collections.singletonList(ep);
        } else if (RpcTargets.hasTargetType(target, TargetType.SERVICE)) {
            RESOLVER.NetworkEndpoint ep = targetRegistry.resolveEndpoint(targetRegistry.
                                                                resolveLocalService(strippedTarget),
                                                                addr);
            if (ep == null) {
                throw new ErrorResponseException(RPC.ErrorType.NO_LOCAL_ENTITY,
                                                 "Not a local service: %s", target);
            }
            return Collections.singletonList(ep);
        } else {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Unknown target type: %s", target);
        }
    }
}
