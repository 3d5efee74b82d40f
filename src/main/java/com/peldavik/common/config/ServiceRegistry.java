package com.peldavik.common.config;

import com.google.common.base.Joiner;
import com.google.common.net.HostAndPort;
import com.peldavik.common.ConfigLoader;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.NetworkUtils;
import com.peldavik.net.Resolver;
import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where a service finds the registry: the addresses configured in the "registry" setting
 * (host or host:port), or, when none are configured, the SRV records of the service's DNS domain.
 */
public class ServiceRegistry {
    /** SRV name prefix of the registry services of a domain. */
    static final String REGISTRY_SRV_PREFIX = "_peldavik._tcp.";

    private ServiceRegistry() {
    }

    /** Logs the registry addresses the service was configured with; an invalid one is a warning. */
    public static void initialize(AbstractConfig config) {
        // Never null when read through the key: an unset or blank setting gives an empty array.
        String[] registryServices = config.getRegistryServices();
        try {
            // An invalid entry is only logged here; resolveRegistryAddresses rejects it once the
            // addresses are used.
            validateRegistryList(Arrays.asList(registryServices));
            Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistry.class, "Configured registry services: %s",
                    registryServices.length == 0 ? "(from DNS)" : Joiner.on(",").join(registryServices));
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, ServiceRegistry.class, "%s", e.getMessage());
        }
    }

    /**
     * The registry addresses as host:port, the default registry port added where none is given.
     * Without configured addresses the SRV records of hostName's domain are used.
     */
    public static String[] resolveRegistryAddresses(String hostName, String[] registryServices)
            throws ErrorResponseException {
        List<String> addresses = new ArrayList<>();
        // Configured addresses always win; DNS is asked only when the list is null or empty.
        if (registryServices != null && registryServices.length > 0) {
            validateRegistryList(Arrays.asList(registryServices));
            for (String registry : registryServices) {
                // "reg1" gains the default registry port, "reg1:7000" keeps its own port, and an
                // IPv6 host comes back in brackets.
                HostAndPort hostAndPort = HostAndPort.fromString(registry.trim())
                        .withDefaultPort(ConfigLoader.defaultRpcPort("registry"));
                addresses.add(hostAndPort.toString());
            }
            return addresses.toArray(new String[0]);
        }
        // The domain is everything after the first dot: "node1.example.org" looks up
        // "_peldavik._tcp.example.org".
        int dot = hostName == null ? -1 : hostName.indexOf('.');
        if (dot < 0) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "No registry configured and host name '%s' has no domain to look it up in DNS",
                    hostName);
        }
        String qname = REGISTRY_SRV_PREFIX + hostName.substring(dot + 1);
        for (InetSocketAddress address : NetworkUtils.resolveSrvAddresses(qname, Resolver.getInstance())) {
            addresses.add(HostAndPort.fromParts(address.getHostString(), address.getPort()).toString());
        }
        if (addresses.isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "No registry configured and no SRV record %s found", qname);
        }
        return addresses.toArray(new String[0]);
    }

    /** Each entry must be host or host:port with a valid port. */
    public static void validateRegistryList(List<String> registryServices) throws ErrorResponseException {
        for (String registry : registryServices) {
            try {
                HostAndPort hostAndPort = HostAndPort.fromString(registry.trim());
                // HostAndPort accepts "" and ":80" with an empty host, so those are rejected here.
                if (hostAndPort.getHost().isEmpty()) {
                    throw new IllegalArgumentException("no host");
                }
            } catch (IllegalArgumentException e) {
                // Stops at the first bad entry; a port out of range fails in fromString and is
                // reported the same way.
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Invalid registry address '%s': %s", registry, e.getMessage());
            }
        }
    }
}
