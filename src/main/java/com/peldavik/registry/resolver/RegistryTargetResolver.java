package com.peldavik.registry.resolver;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RESOLVER;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.net.Resolver;
import com.peldavik.rpc.resolver.ResolverConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fallback resolver for registry RPC targets. This is only able to resolve a device id located
 * on the local device or the local service id.
 */
public class RegistryTargetResolver {

    /** Converts a resolved address to a network endpoint. */
    private static final Function ENDPOINT_CONVERTER = new AddressToEndpoint();

    private final String serviceId;

    /**
     * Built once in the constructor; every resolve call filters this same list again against the
     * current service networks.
     */
    private final List registryEndpoints;

    private final NetworkEndpointResolver endpointFilter;

    private final DeviceManager deviceManager;

    public RegistryTargetResolver(DeviceManager deviceManager, String serviceId,
            NetworkEndpointResolver endpointFilter, int configuredPort,
            List configured, List preferred) throws SocketException {
        this.deviceManager = deviceManager;
        this.serviceId = serviceId;
        this.endpointFilter = endpointFilter;
        if (preferred != null && !preferred.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Using registry IP addresses from host.cfg/srv record as preferred addresses (%s)", preferred);
        }

        final ArrayList addresses = new ArrayList();
        // Fills addresses in place; the result is then mapped to endpoints with the configured
        // port.
        ServiceRegistrar.resolveAddresses(configured, preferred, serviceId, configuredPort,
                addresses);

        registryEndpoints = new ArrayList();
        // Lists.transform returns a lazy view, so it is copied into the list here and the
        // converter runs only once.
        registryEndpoints.addAll(Lists.transform(addresses, ENDPOINT_CONVERTER));
        Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                "Registry RPC target fallback resolver uses Registry endpoints %s with %s",
                    Lists.transform(registryEndpoints, new EndpointFormatter()),
                    endpointFilter);
    }

    /**
     * Resolves a device id located on the local device to the registry endpoints.
     * @param deviceIdStr the device ID to resolve
     * @return the filtered registry endpoints, or null if the device is not known locally
     */
    public List resolveLocalDevice(String deviceIdStr) {
        // Throws NumberFormatException for an id that is not numeric; it is not caught here.
        final long deviceId = Long.parseLong(deviceIdStr);
        if (deviceManager.isDeviceKnown(deviceId)) {
            final List result = endpointFilter.filterEndpoints(registryEndpoints);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Successfully resolved local device id %d to %s", deviceId, result);
            }
            return result;
        }
        return null;
    }

    /**
     * Resolves to the registry endpoints only for this registry's own service id; any other id
     * gives null.
     */
    public List resolveLocalService(String serviceIdStr) {
        if (serviceId.equals(serviceIdStr)) {
            final List result = endpointFilter.filterEndpoints(registryEndpoints);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Successfully resolved local service id %s to %s", serviceId, result.toString());
            }
            return result;
        }
        return null;
    }

    /**
     * Selects one of the known endpoints, with knowledge about local information as well as
     * physical and logical network hierarchy.
     * @param allEndpoints non-null list of endpoints to choose from
     * @param ipAddress IP address of the client to select an endpoint up-to-date address family
     *                  and local placement of network interfaces
     * @return a single advertised network endpoint, or null if none fits the address family
     */
    public RESOLVER.NetworkEndpoint resolveEndpoint(final List allEndpoints,
            final InetAddress ipAddress) {
        // No service address is passed and the service networks apply, so selection depends only
        // on the client address.
        return endpointFilter.resolveEndpoint(allEndpoints, null, ipAddress, false);
    }

    /**
     * Parse @param targets and return IP addresses each as one endpoint candidate.
     *
     * @return list of IP addresses.
     */
    public static List resolveTargetAddresses(String[] targets,
            String contextString) {
        final List candidates = Lists.newArrayList();
        // A single target without a colon is treated as a name to look up through the resolver;
        // otherwise each entry is a host with an optional port after a colon.
        if (targets.length != 1 || targets[0].contains(":")) {
            for (String address : targets) {
                // A literal IPv6 address is taken from inside brackets, or kept whole when it is
                // bare; other hosts are cut at their single colon.
                if (address.startsWith("[") && address.indexOf("]") > 0) {
                    address = address.substring(1, address.indexOf("]"));
                } else if (address.contains(":") && address.indexOf(":") == address.lastIndexOf(":")) {
                    address = address.substring(0, address.indexOf(":"));
                }
                try {
                    candidates.add(InetAddress.getByName(address));
                } catch (UnknownHostException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, RegistryTargetResolver.class,
                            "Cannot resolve registry target address '%s', please check your configuration!", address);
                }
            }
        } else {
            final List<InetSocketAddress> unresolved = ResolverConfig.resolveRegistry(targets[0],
                    contextString, 7, Resolver.getInstance());
            for (final InetSocketAddress target : unresolved) {
                candidates.add(target.getAddress());
            }
        }
        return candidates;
    }

    /**
     * Creates a network endpoint object from a given IP address and port.
     */
    private static RESOLVER.NetworkEndpoint toEndpoint(final InetAddress ip, final int port) {
        // Scoped IPv6 addresses such as link-local ones carry a %zone suffix, which would not
        // parse back through getIp.
        assert !ip.getHostAddress().contains("%") : ip.getHostAddress();
        return RESOLVER.NetworkEndpoint.newBuilder().setIp(ip.getHostAddress()).setPort(port)
                .setEncryptTraffic(false).build();
    }

    /** The registry endpoint of a detected address, on the same port. */
    private static class AddressToEndpoint
            implements Function<DIRDATAMODEL.NetworkEndpoint, RESOLVER.NetworkEndpoint> {
        @Override
        public RESOLVER.NetworkEndpoint apply(DIRDATAMODEL.NetworkEndpoint endpoint) {
            try {
                return toEndpoint(InetAddress.getByName(endpoint.getIpAddress()), endpoint.getPort());
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** "ip:port" of an endpoint, for the log. */
    private static class EndpointFormatter implements Function<RESOLVER.NetworkEndpoint, String> {
        @Override
        public String apply(RESOLVER.NetworkEndpoint endpoint) {
            return endpoint.getIp() + ":" + endpoint.getPort();
        }
    }
}
