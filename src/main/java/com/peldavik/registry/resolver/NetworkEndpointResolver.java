package com.peldavik.registry.resolver;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RESOLVER;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.net.Subnet;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.registry.configuration.NetworkSettings;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.util.AclPrinter;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Selects service endpoints based on the configured preferred networks.
 * <ul>
 *   <li>If preferred networks are configured, this class will resolve endpoints located in the
 *      same preferred network as the given addresses first. Otherwise it randomly picks one of
 *      the endpoints within the preferred networks.</li>
 *   <li>If no matching endpoint is found this way, this class will prefer endpoints located on
 *       the same interface as the client address (given the Java library call doesn't return an
 *       exception). Otherwise this class will return the first advertised endpoint.</li>
 * </ul>
 */
public class NetworkEndpointResolver {
    /**
     * Package-private so code in this package can read the count of filters that left nothing.
     */
    final static Counter3 NO_ENDPOINT_FILTER_METRIC = new Counter3(
            "/registry/resolver/no_endpoint_after_applying_service_filter_rules",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of times a configured service network filter returned an empty list of" +
            " endpoints");
    private final static Counter3 FALLBACK_FIRST_ENDPOINT_METRIC = new Counter3(
            "/registry/resolver/select_fallback_to_first_endpoint", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the endpoint selection fell back to the first endpoint");
    private final NetworkSettings registryConfig;

    private NetworkInterfaceLookup interfaceLookup;

    public NetworkEndpointResolver(NetworkSettings registryConfig) {
        this.registryConfig = registryConfig;
        this.interfaceLookup = new LocalNetworkInterfaces();
    }

    /**
     * Replaces the default lookup of the host's real interfaces, so callers can supply their own
     * NetworkInterfaceLookup.
     */
    public void setInterfaceLookup(NetworkInterfaceLookup interfaceLookup) {
        this.interfaceLookup = interfaceLookup;
    }

    /**
     * Checks if a given list of endpoints is filtered by the configured service network settings.
     * @param endpoints the endpoints to filter, must not be null
     * @return the given endpoints if no network filter setting is configured or if the resulting
     * filtered list would be empty. Otherwise the filtered list is returned.
     * @see {@link #applyServiceFilter(List)}
     */
    public List<RESOLVER.NetworkEndpoint> filterEndpoints(List<RESOLVER.NetworkEndpoint> endpoints) {
        final List<RESOLVER.NetworkEndpoint> result = applyServiceFilter(endpoints);
        // An empty input gives an empty result without counting or logging; only a non-empty list
        // filtered down to nothing falls back to the unfiltered list.
        if (!endpoints.isEmpty() && result.isEmpty()) {
            NO_ENDPOINT_FILTER_METRIC.increment();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Ignoring network filter because no service endpoint matches filter rule; " +
                            "returning all service endpoints: %s",
                    AclPrinter.format(endpoints));
            return endpoints;
        } else {
            return result;
        }
    }

    /**
     * Filters given endpoints by the configured service network. If no service network settings are
     * configured, all endpoints are returned.
     * @param endpoints non-null list of endpoints
     * @return filtered list of service endpoints
     */
    List<RESOLVER.NetworkEndpoint> applyServiceFilter(List<RESOLVER.NetworkEndpoint> endpoints) {
        // Always uses the service networks, even when the caller is a client.
        final List<Subnet> preferredNetworks = registryConfig.getServiceNetworks();

        if (!preferredNetworks.isEmpty()) {
            return filterByNetworks(endpoints, preferredNetworks);
        } else {
            return endpoints;
        }
    }

    /**
     * Resolves a list of service endpoints to a single target endpoint. Depending on the
     * configuration this call will return an endpoint within the configured networks or resolve
     * an endpoint located on the same interface of the client address if the Java lib call works.
     * @param allEndpoints non-null list of endpoints to select the target endpoint from
     * @param forServiceAddress address of the requesting service, can be null
     * @param orClientAddress address of the client, used for the address family and the local
     *                        interface lookup
     * @param connectFromClient if true the method applies the configured client filter setting
     *                          otherwise the configured service filter setting
     * @return null if {@code allEndpoints} is null or endpoints cannot be used for address family
     * of client address, otherwise the selected endpoint
     */
    public RESOLVER.NetworkEndpoint resolveEndpoint(final List<RESOLVER.NetworkEndpoint> allEndpoints, final InetAddress forServiceAddress,
            final InetAddress orClientAddress, final boolean connectFromClient) {
        if (allEndpoints == null) {
            // caller takes care of error handling
            return null;
        }

        return selectEndpoint(allEndpoints, forServiceAddress, orClientAddress, connectFromClient);
    }

    RESOLVER.NetworkEndpoint selectEndpoint(final List<RESOLVER.NetworkEndpoint> allEndpoints, final InetAddress forServiceAddress,
            final InetAddress orClientAddress, final boolean connectFromClient) {
        // Everything below sees only endpoints whose address length matches the client's, so the
        // fallback get(0) always has at least one element.
        final List<RESOLVER.NetworkEndpoint> endpoints = filterByAddressFamily(allEndpoints, orClientAddress);
        if (endpoints == null) {
            // caller takes care of error handling
            return null;
        }

        // filter endpoints based on configured networks
        final List<Subnet> preferredNetworks = connectFromClient ?
            registryConfig.getClientNetworks() : registryConfig.getServiceNetworks();
        // The settings must return an empty list rather than null when no networks are configured.
        assert preferredNetworks != null;

        if (!preferredNetworks.isEmpty()) {

            // Order of preference: the network holding the service address, then the network
            // holding the client address, then any endpoint in a preferred network.
            if (forServiceAddress != null) {
                Subnet addressForSubnet = null;
                // Only the first configured subnet that contains the address is tried, even if
                // later subnets would also match.
                for (Subnet net : preferredNetworks) {
                    if (net.contains(forServiceAddress)) {
                        addressForSubnet = net;
                        break;
                    }
                }
                if (addressForSubnet != null) {
                    final RESOLVER.NetworkEndpoint e = findEndpointOnInterface(endpoints, addressForSubnet);
                    if (e != null) {
                        // we found an endpoint which is located in the same network as @param forServiceAddress
                        return e;
                    }
                }

            }

            Subnet orClientSubnet = null;
            for (Subnet net : preferredNetworks) {
                if (net.contains(orClientAddress)) {
                    orClientSubnet = net;
                    break;
                }
            }
            if (orClientSubnet != null) {
                final RESOLVER.NetworkEndpoint e = findEndpointOnInterface(endpoints, orClientSubnet);
                if (e != null) {
                    // we found an endpoint which is located in the same network as @param orClient
                    return e;
                }
            }

            // pick a random address within the preferred networks
            final List<RESOLVER.NetworkEndpoint> matching = filterByNetworks(endpoints, preferredNetworks);
            if (!matching.isEmpty()) {
                return pickRandomEndpoint(matching);
            }
        }

        // Reached when no networks are configured or none matched. It tries subnets of the local
        // interface that carries orClientAddress.
        try {
            // is there a local endpoint we can connect through?
            final Subnet[] localInterfaceEndpoints = interfaceLookup.getInterfaceEndpoints(orClientAddress);
            for (Subnet net : localInterfaceEndpoints) {
                RESOLVER.NetworkEndpoint localEndpoint = findEndpointOnInterface(endpoints, net);
                if (localEndpoint != null) {
                    return localEndpoint;
                }
            }
        } catch (SocketException e) {
            // ignore and fall back to the first endpoint
        }

        // fall back to the first endpoint
        FALLBACK_FIRST_ENDPOINT_METRIC.increment();
        // Also reached when the lookup throws SocketException, so the result is the first
        // address-family match and not necessarily the first advertised endpoint.
        return endpoints.get(0);
    }

    /**
     * Finds a network endpoint that belongs to the given subnet entry
     *
     * @param endpoints list of endpoints to match
     * @param preferredNet subnet entry to compare to
     * @return matching network endpoint or null
     */
    private static RESOLVER.NetworkEndpoint findEndpointOnInterface(final List<RESOLVER.NetworkEndpoint> endpoints,
            final Subnet preferredNet) {
        for (final RESOLVER.NetworkEndpoint endpoint : endpoints) {
            final InetAddress addr;
            try {
                // getIp may hold a hostname, so this can do a name lookup for each endpoint.
                addr = InetAddress.getByName(endpoint.getIp());
            } catch (UnknownHostException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, NetworkEndpointResolver.class,
                        "Skipping invalid address %s: %s", endpoint.getIp(), e);
                continue;
            }
            if (preferredNet.contains(addr))
                return endpoint;
        }

        return null;
    }

    /**
     * Filter endpoints. An endpoint is kept if and only if
     * there exists at least one network entry for which the address of that
     * endpoint is a member (i.e. some subnet from the list of networks contains
     * the address).
     *
     * @param endpoints a list of endpoints.
     * @param networks a list of subnets.
     * @return A copy of the endpoints that match at least one network.
     */
    private static List<RESOLVER.NetworkEndpoint> filterByNetworks(final List<RESOLVER.NetworkEndpoint> endpoints,
            final List<Subnet> networks) {
        // The set drops endpoints that match several networks, or that appear more than once in
        // the input.
        Set<RESOLVER.NetworkEndpoint> set = new HashSet<>();
        for (final RESOLVER.NetworkEndpoint endpoint : endpoints) {
            final InetAddress endpointIp;
            try {
                endpointIp = InetAddress.getByName(endpoint.getIp());
            } catch (UnknownHostException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, NetworkEndpointResolver.class,
                            "Invalid address %s: %s.", endpoint.getIp(), e);
                continue;
            }
            for (final Subnet net : networks) {
                if (net.contains(endpointIp) == true) {
                    set.add(endpoint);
                    // no break here: we want all endpoints that match one of the networks!
                }
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Filter endpoints by IP address family.
     *
     * @param endpoints list of network endpoints
     * @param client IP address
     * @return list of endpoints with matching address family, null if no endpoint matches
     */
    private static List<RESOLVER.NetworkEndpoint> filterByAddressFamily(final List<RESOLVER.NetworkEndpoint> endpoints, InetAddress client) {
        final List<RESOLVER.NetworkEndpoint> result = new ArrayList<>();
        for (final RESOLVER.NetworkEndpoint endpoint : endpoints) {
            // check if address family matches client
            final InetAddress endpointIp;
            try {
                endpointIp = InetAddress.getByName(endpoint.getIp());
            } catch (UnknownHostException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, NetworkEndpointResolver.class,
                        "Invalid address %s: %s", endpoint.getIp(), e);
                continue;
            }
            if (client.getAddress().length == endpointIp.getAddress().length)
                result.add(endpoint);
        }

        // no endpoint matched: all are IPv4 and client uses IPv6, for example
        if (result.isEmpty())
            return null;
        return result;
    }

    private static RESOLVER.NetworkEndpoint pickRandomEndpoint(List<RESOLVER.NetworkEndpoint> addresses) {
        if (addresses.isEmpty()) {
            return null;
        } else {
            // Math.random() is below 1.0, so the index stays under size; for example, size 3 and
            // 0.99 gives index 2.
            return addresses.get((int) (Math.random() * addresses.size()));
        }
    }

    public String describeConfiguration() {
        final StringBuilder result = new StringBuilder();
        result.append("<h3>System Configuration - Network</h3>\n");

        // Raw Map.of with four arguments; a null network list is printed as the string "null"
        // rather than failing.
        final Map config = Map.of("Preferred client networks",
            String.valueOf(registryConfig.getClientNetworks()), "Preferred service networks",
            String.valueOf(registryConfig.getServiceNetworks()));
        result.append(HtmlTable.formatMap(config, false));
        return result.toString();
    }

    @Override
    public String toString() {
        return "filter for requests from services " + registryConfig.getServiceNetworks()
                + ", for requests from clients" + registryConfig.getClientNetworks();
    }
}
