/*
 * Registers and deregisters a service with the directory registry. registerWithEndpoint can first
 * clear the service's other locations, then doRegister uses resolveAddresses to pick a primary
 * address and build an endpoint list. That list, an HTTP status endpoint and an optional extra
 * transport go into one RegisterServiceRequest. Address selection prefers configured addresses,
 * falls back to scanning local interfaces, and ranks them by the default gateway's subnet.
 * Registration and deregistration failures are logged rather than thrown, apart from socket errors
 * during address detection.
 */
package com.peldavik.registry.service;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.net.DefaultGateway;
import com.peldavik.net.Subnet;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.rdma.RdmaState;
import com.peldavik.rdma.RdmaSupport;
import com.peldavik.rpc.RetryOptions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServiceRegistrar {

    private static final String VIRTUAL_INTERFACE_SUFFIX = ":qb";
    /**
     * Bounds the wait in deregister, with a default of three seconds, and is echoed in the log
     * message when that wait fails.
     */
    private static TimeConstant deregisterTimeout =
        new TimeConstant("service.shutdownDeregisterTimeout", 3L, TimeUnit.SECONDS);

    public static void register(DIRREGISTRYServiceClient registryServiceClient,
            AbstractConfig serviceConfig, boolean deregisterOtherLocations, String token) {
        // Same as registerWithEndpoint with no extra transport, so the request carries no
        // additional service address.
        ServiceRegistrar.registerWithEndpoint(registryServiceClient, serviceConfig, null, deregisterOtherLocations, token);
    }

    public static void registerWithEndpoint(DIRREGISTRYServiceClient registryServiceClient,
                                            AbstractConfig serviceConfig, DIRDATAMODEL.NetworkEndpoint additionalTransport,
                                            boolean deregisterOtherLocations, String token) {
        // Clearing the other locations happens before doRegister sends the new registration; the
        // response of that call is not inspected.
        if (deregisterOtherLocations) {
            ServiceRegistrar.deregisterAllLocations(registryServiceClient, serviceConfig.getUUID().toString());
        }

        ServiceRegistrar.doRegister(registryServiceClient, serviceConfig,
                serviceConfig.getUUID().toString(),
                serviceConfig.getPublicIpOrBindAddresses(),
                serviceConfig.getRpcPort(),
                serviceConfig.getHttpAddress(),
                serviceConfig.getHttpPort(), token, additionalTransport);
    }

    /**
     * Throws IllegalStateException only when interface enumeration fails; an RPC failure during
     * registration is only logged.
     */
    private static void doRegister(DIRREGISTRYServiceClient registryServiceClient,
            AbstractConfig serviceConfig, String uuid, List<InetAddress> publicIpOrBindAddresses,
            int rpcPort, InetAddress httpAddr, int httpPort, String token,
            DIRDATAMODEL.NetworkEndpoint additionalTransport) {
        Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class, "Trying to register "
                + "this service (uuid %s, rpc port %d [%s], http port %d [%s])",
                uuid, rpcPort, publicIpOrBindAddresses == null
                        ? "auto-detect IP addresses"
                        : Joiner.on(",").join(publicIpOrBindAddresses),
                httpPort, httpAddr == null ? "all interfaces" : httpAddr);

        List<DIRDATAMODEL.NetworkEndpoint> detectedNetworkEndpoints = new ArrayList<>();
        InetAddress defaultGatewayAddress;
        try {
            // Passes no preferred addresses, so the primary comes from the configured list or from
            // the gateway-based detection alone.
            defaultGatewayAddress = ServiceRegistrar.resolveAddresses(publicIpOrBindAddresses, null,
                    uuid, rpcPort, detectedNetworkEndpoints);
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }

        Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class, "Registering this service (%s) "
                + "with endpoints %s and HTTP status server port %d", uuid,
            Lists.transform(detectedNetworkEndpoints, new EndpointFormatter()),
                httpPort);

        // With no configured HTTP address, the status server advertises the primary address that
        // resolveAddresses returned, on the HTTP port.
        DIRDATAMODEL.NetworkEndpoint statusServer = ServiceRegistrar.createEndpoint(
                httpAddr == null ? defaultGatewayAddress : httpAddr, httpPort,
                DIRDATAMODEL.NetworkEndpoint.Protocol.HTTP);

        // get(0) is safe because resolveAddresses always adds the primary endpoint first; the full
        // list, including that primary, is also sent as the other addresses.
        DIRREGISTRY.RegisterServiceRequest.Builder reqB = DIRREGISTRY.RegisterServiceRequest.newBuilder()
                .setServiceUuid(uuid)
                .setDefaultGatewayAddress(detectedNetworkEndpoints.get(0))
                .addAllOtherAddress(detectedNetworkEndpoints)
                .setRdmaEnabled( (RdmaSupport.getState() == RdmaState.INITIALIZED) )
                .setStatusServer(statusServer);
        if (token != null) {
            reqB.setStatusServerToken(token);
        }

        // An extra transport that has no IP is given the primary address, so only its port and
        // protocol need to come from the caller.
        if (additionalTransport != null) {
            if (!additionalTransport.hasIpAddress()) {
                additionalTransport = additionalTransport.toBuilder()
                    .setIpAddress(defaultGatewayAddress.getHostAddress()).build();
            }
            reqB.setAdditionalServiceAddress(additionalTransport);
        }
        DIRREGISTRY.RegisterServiceRequest req = reqB.build();
        // The response is read from the control. An IOException is logged together with the
        // request text and not rethrown, so the caller returns normally after a failed
        // registration.
        try {
            RpcControl control = RpcControl.create(DIRREGISTRY.RegisterServiceResponse.getDefaultInstance());
            registryServiceClient.registerService(req, control);
            control.getResponse();
            Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class, "Service registration successfully completed");
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, ServiceRegistrar.class, "Service registration unsuccessful %s: %s (request: %s)",
                    uuid, e.getMessage(), TextFormat.shortDebugString(req));
        }
    }

    /**
     * Asks the registry to drop this service, marking it no longer available. The control is set
     * to retry once per target, and the wait is limited to deregisterTimeout.
     */
    public static void deregister(DIRREGISTRYServiceClient registryServiceClient, AbstractConfig serviceConfig) {
        RpcControl control = RpcControl.create(DIRREGISTRY.DeregisterServiceResponse.getDefaultInstance());
        control.setRetryOptions(RetryOptions.forBehavior(RetryOptions.RetryBehavior.ONCE_PER_TARGET));
        registryServiceClient.deregisterService(
                DIRREGISTRY.DeregisterServiceRequest.newBuilder()
                        .setServiceUuid(serviceConfig.getUUID().toString())
                        .setDeregisterAvailableService(true)
                        .build(),
                control);
        try {
            // Waits at most deregisterTimeout milliseconds; a PBRPCException, timeout included, is
            // logged at info level and swallowed.
            control.getResponse(deregisterTimeout.getInMs());
        } catch (PBRPCException e) {
            Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                    "Could not deregister service within %d millis (%s)",
                    deregisterTimeout.getInMs(), e);
        }
    }

    /**
     * Choose address for registration and fill list of network interface addresses.
     *
     * @param publicIpOrBindAddresses if it holds exactly one address, that address is used
     *                                and no local network interfaces are scanned.
     * @param preferredInterfaceAddresses local addresses that may override the detected primary address
     * @param entries output list that receives the endpoints, primary address first
     */
    public static InetAddress resolveAddresses(List<InetAddress> publicIpOrBindAddresses,
            List<InetAddress> preferredInterfaceAddresses,
            String uuid,
            int port,
            List<DIRDATAMODEL.NetworkEndpoint> entries) throws SocketException {
        // The assertion is checked only when assertions are enabled; with them off, an empty list
        // passes through to the interface-scanning branch.
        assert (publicIpOrBindAddresses == null  || !publicIpOrBindAddresses.isEmpty()) :
            "publicIpOrBindAddresses must not be empty if set";
        if (publicIpOrBindAddresses != null && publicIpOrBindAddresses.size() == 1) {
            InetAddress primaryAddress = publicIpOrBindAddresses.get(0);
            Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                    "%s will register IP address %s from the service configuration file",
                    uuid, primaryAddress);
            assert entries.isEmpty() : "Output parameter";
            entries.add(ServiceRegistrar.createEndpoint(primaryAddress, port,
                    DIRDATAMODEL.NetworkEndpoint.Protocol.PLAIN));
            return primaryAddress;
        } else {
            // The gateway address is only used to choose among interface addresses;
            // findPrimaryAddress also copes with a null gateway.
            InetAddress primaryAddress = DefaultGateway.getDefaultGateway();
            List<InterfaceAddress> addresses = collectInterfaceAddresses(
                    NetworkInterface.getNetworkInterfaces());
            // Several configured addresses are registered as given; without them, every address
            // found by collectInterfaceAddresses is registered.
            InetAddress[] addrsToRegister =
                    (publicIpOrBindAddresses != null &&
                            !publicIpOrBindAddresses.isEmpty())
                    ? publicIpOrBindAddresses.toArray(new InetAddress[publicIpOrBindAddresses.size()])
                    : toAddressArray(addresses);

            // An empty address set would leave no fallback primary address for the null case
            // further down, so it fails here.
            Preconditions.checkState(addrsToRegister.length > 0,
                    "Cannot detect any network interfaces. "+
                    "Please add a public_ip override to the service config file.");
            InetAddress detectedPrimaryAddress = findPrimaryAddress(primaryAddress, addresses);
            if (publicIpOrBindAddresses != null && !publicIpOrBindAddresses.isEmpty()) {
                if (publicIpOrBindAddresses.contains(detectedPrimaryAddress)) {
                    primaryAddress = detectedPrimaryAddress;
                } else {
                    primaryAddress = null;
                }
            } else {
                primaryAddress = detectedPrimaryAddress;
            }

            // This second scan goes over all local interface addresses without the loopback or
            // link-local filtering. A preferred address found there replaces the primary, even one
            // that was chosen from the configured list.
            if (preferredInterfaceAddresses != null && !preferredInterfaceAddresses.isEmpty()) {
                boolean interfaceFound = false;
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        interfaces.hasMoreElements();) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (preferredInterfaceAddresses.contains(address)) {
                            if (address.equals(primaryAddress)) {
                                Logging.logMessage(Logging.LEVEL_DEBUG, null, "Detected preferred ip and primary ip are identical: %s", primaryAddress);
                            } else {
                                primaryAddress = address;
                                Logging.logMessage(Logging.LEVEL_DEBUG, null, "Detected preferred ip address overriding primary ip: %s", primaryAddress);
                                // isAnyLocalAddress tests for the wildcard address, so this debug
                                // warning fires only when a wildcard address was listed as
                                // preferred.
                                if (address.isAnyLocalAddress()) {
                                    Logging.logMessage(Logging.LEVEL_DEBUG, null, "WARNING: Announcing local address/localhost as primary interface (%s). Please check your configuration.", primaryAddress);
                                }
                            }
                            interfaceFound = true;
                            break;
                        }
                    }
                }

                if (!interfaceFound) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, null, "WARNING: None of the local interfaces has an ip address that was specified in the list of preferred interfaces (%s). Please check your configuration.", preferredInterfaceAddresses);
                }
            }

            // The primary is null when the detected address was outside the configured list, or
            // when no interface address matched and no preferred one overrode it. The checkState
            // above guarantees that element 0 exists.
            if (primaryAddress == null) {
                primaryAddress = addrsToRegister[0];
                Logging.logMessage(Logging.LEVEL_DEBUG, null,
                        "Cannot retrieve default gateway address, using first interface as primary address: %s. If this is not the correct address, please add a public_ip override to the service config file.", primaryAddress);
            }

            // The primary is checked even when it is absent from addrsToRegister, as happens with
            // a preferred-address override.
            if (primaryAddress.isLoopbackAddress()) {
                warnLoopbackAddress(uuid, primaryAddress);
            }

            // The output list must arrive empty, because callers read its element 0 as the
            // primary.
            assert entries.isEmpty() : "Output parameter";
            entries.add(ServiceRegistrar.createEndpoint(primaryAddress, port,
                    DIRDATAMODEL.NetworkEndpoint.Protocol.PLAIN));
            // Each remaining address is added once, after the primary; for example, addresses [A,
            // B] with primary B give entries [B, A]. Every registered address is also checked for
            // loopback.
            for (InetAddress addr : addrsToRegister) {
                if (!addr.equals(primaryAddress)) {
                    entries.add(ServiceRegistrar.createEndpoint(addr, port,
                        DIRDATAMODEL.NetworkEndpoint.Protocol.PLAIN));
                }
                if (addr.isLoopbackAddress()) {
                    warnLoopbackAddress(uuid, addr);
                }
            }
            return primaryAddress;
        }
    }

    /**
     * Logs at error level and then calls ProcessExit.exit, so code after warnLoopbackAddress in
     * resolveAddresses runs only if that call returns.
     */
    private static void warnLoopbackAddress(String uuid, InetAddress addr) {
        Logging.logMessage(Logging.LEVEL_ERROR, ServiceRegistrar.class,
            "%s is about to announce a loopback address to the registry (%s). "+
            "Likely this will not work. Check your /etc/hosts for correct "+
            "hostname resolution.", uuid, addr);
        ProcessExit.exit(10);
    }

    /**
     * Keeps only the InetAddress of each entry and drops the prefix length, in the list's order.
     */
    private static InetAddress[] toAddressArray(List<InterfaceAddress> iaddrs) {
        InetAddress[] result = new InetAddress[iaddrs.size()];
        int i = 0;
        for (InterfaceAddress iAddr : iaddrs) {
            result[i++] = iAddr.getAddress();
        }
        return result;
    }

    /**
     * Sent without an RpcControl, and its return value is ignored, so success is not checked here.
     */
    private static void deregisterAllLocations(DIRREGISTRYServiceClient registryServiceClient, String uuid) {
        registryServiceClient.deregisterAllLocations(DIRREGISTRY.DeregisterAllLocationsRequest.newBuilder()
                .setServiceUuid(uuid)
                .build());
    }

    /**
     * Builds the candidate list in enumeration order, which later makes the first match in
     * findPrimaryAddress and the first fallback address depend on interface order.
     */
    static List<InterfaceAddress> collectInterfaceAddresses(Enumeration<NetworkInterface> networkInterfaces) {
        List<InterfaceAddress> addresses = Lists.newLinkedList();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            for (InterfaceAddress ifAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress inetAddress = ifAddress.getAddress();
                // Wildcard, loopback and link-local addresses are never candidates, so the
                // detected list can end up empty on a host that has only those.
                if (inetAddress.isAnyLocalAddress() ||
                        inetAddress.isLoopbackAddress() ||
                        inetAddress.isLinkLocalAddress()) {
                    continue;
                }
                addresses.add(ifAddress);
                Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class, "Found interface %s %s/%d",
                        networkInterface.getName(), ifAddress.getAddress(),
                        ifAddress.getNetworkPrefixLength());
            }
            // check and remove virtual interfaces we may be part of
            Enumeration<NetworkInterface> subInterfaces = networkInterface.getSubInterfaces();
            // Sub-interfaces whose name ends in VIRTUAL_INTERFACE_SUFFIX have their addresses
            // removed from the list built so far. Removal matches by InterfaceAddress equality,
            // and an address not in the list is simply ignored.
            while (subInterfaces.hasMoreElements()) {
                NetworkInterface subInterface = subInterfaces.nextElement();
                if (!subInterface.getName().endsWith(VIRTUAL_INTERFACE_SUFFIX)) {
                    continue;
                }
                for (InterfaceAddress ifAddress : subInterface.getInterfaceAddresses()) {
                    addresses.remove(ifAddress);
                    Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                        "Skipping interface %s %s/%d because it seems to be a virtual interface for NFS HA",
                        networkInterface.getName(), ifAddress.getAddress(), ifAddress.getNetworkPrefixLength());
                }
            }
        }
        return addresses;
    }

    static InetAddress findPrimaryAddress(InetAddress defaultGateway, List<InterfaceAddress> addresses) {
        for (InterfaceAddress ifAddress : addresses) {
            Subnet subnet = new Subnet(ifAddress);
            if (defaultGateway == null || subnet.contains(defaultGateway)) {
                Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                        "Detected primary ip on routed interface: %s", ifAddress.getAddress());
                return ifAddress.getAddress();
            }
        }
        return null;
    }

    public static DIRDATAMODEL.NetworkEndpoint createEndpoint(InetAddress address, int port,
            DIRDATAMODEL.NetworkEndpoint.Protocol protocol) {
        // remove stuff behind % in case the address is IPv6 and includes an interface suffix
        // to determine the interface scope
        String ipText = address.getHostAddress().replaceAll("%.*", "");
        // For example, a host address of fe80::1%eth0 is stored as fe80::1, while IPv4 text passes
        // through unchanged.
        return DIRDATAMODEL.NetworkEndpoint.newBuilder()
                .setIpAddress(ipText)
                .setPort(port)
                .setProtocol(protocol)
                .build();
    }
}
