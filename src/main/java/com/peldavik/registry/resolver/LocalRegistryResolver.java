/*
 * Resolves service and device targets through a TargetResolverService injected by setDatabase.
 * Until that call, service lookups return null and device and endpoint lookups throw an error.
 * Resolved network endpoints are converted into RPC Endpoints carrying the target id, socket
 * address, encryption flag, transport type and QoS values. A conversion that yields no endpoints
 * is reported as null.
 */
package com.peldavik.registry.resolver;

import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RESOLVER.ConnectionType;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.certificate.TargetResolverService;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.NetworkQos;
import com.peldavik.rpc.TransportType;
import com.peldavik.rpc.resolver.ResolverTargets;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * Resolves targets through the local resolver database.
 */
public class LocalRegistryResolver implements ResolverTargets {

    /**
     * Stays null until setDatabase is called; every lookup checks it first.
     */
    private TargetResolverService database;

    @Override
    public List resolveService(String targetId) {
        if (database == null) {
            // not yet initialized
            return null;
        }
        // The local host is passed as both the requesting and the client address. A lookup error
        // or an unresolvable local host also returns null, so callers cannot tell it apart from
        // "not initialized".
        try {
            return toEndpointList(targetId, database.resolveEndpoints(targetId, false,
                    null, InetAddress.getLocalHost(), InetAddress.getLocalHost() /* client address */));
        } catch (ErrorResponseException | UnknownHostException e) {
            return null;
        }
    }

    @Override
    public List resolveDevice(String targetId)
            throws ErrorResponseException {
        if (database == null) {
            // Unlike resolveService, this method throws here instead of returning null.
            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Local resolver database backend not initialized yet");
        }
        try {
            final RESOLVER.NetworkEndpoint endpoint = database
                    .resolveDeviceEndpoint(targetId, InetAddress.getLocalHost(),
                            InetAddress.getLocalHost());
            // A missing device endpoint returns null, just as an empty conversion does in
            // toEndpointList.
            if (endpoint == null) {
                return null;
            }
            return toEndpointList(targetId, Collections.singletonList(endpoint));
        }
        catch (UnknownHostException e) {
            // Only the failure of getLocalHost is wrapped here; ErrorResponseException from the
            // database propagates unchanged.
            throw new ErrorResponseException(e);
        }
    }

    public List getEndpoints(String deviceId)
            throws ErrorResponseException {
        if (database == null) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                                             "Local resolver database backend not initialized yet");
        }

        // Returns the database's list as is, without converting it to RPC endpoints.
        return database.listDeviceEndpoints(deviceId);
    }

    private static TransportType toRpcConnectionType(RESOLVER.ConnectionType connectionType) {
        // A null connection type makes the enum switch throw NullPointerException; any constant
        // other than TCP or RDMA falls through to the assert and the exception.
        switch (connectionType) {
        case TCP:
            return TransportType.TCP;
        case RDMA:
            return TransportType.RDMA;
        }
        assert false;
        throw new UnsupportedOperationException("Unsupported connection type: " +
                connectionType.toString());
    }

    /**
     * Iterables.transform is lazy, but newArrayList copies at once, so any conversion exception
     * surfaces here. For example, two endpoints give two Endpoints, and zero give null.
     */
    private List toEndpointList(final String targetId, final List endpoints) {
        final List resultList =
                Lists.newArrayList(Iterables.transform(endpoints, new RpcTargetConverter(targetId)));

        return resultList.isEmpty() ? null : resultList;
    }

    public void setDatabase(TargetResolverService database) {
        this.database = database;
    }

    /** The RPC endpoint of a resolved network endpoint of the target. */
    private static class RpcTargetConverter implements Function<RESOLVER.NetworkEndpoint, Endpoint> {
        private final String targetId;

        RpcTargetConverter(String targetId) {
            this.targetId = targetId;
        }

        @Override
        public Endpoint apply(RESOLVER.NetworkEndpoint endpoint) {
            RESOLVER.QosSettings qos = endpoint.getQosSettings();
            // The IP string and port form the socket address. The three QoS values are copied in
            // order: traffic class, service level, DSCP.
            return new Endpoint(targetId, new InetSocketAddress(endpoint.getIp(), endpoint.getPort()),
                    endpoint.getEncryptTraffic(), toRpcConnectionType(endpoint.getConnectionType()),
                    new NetworkQos(qos.getIbTrafficClass(), qos.getIbServiceLevel(), qos.getRoceDscp()));
        }
    }
}
